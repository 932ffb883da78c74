/*
 * Drives the layout profile screen under Robolectric: it opens the screen from the on-screen
 * controls settings page, adds a profile, refuses a duplicate and a blank name, then deletes the
 * profile the add made current. Each step is checked through started intents, toasts, the
 * layout-profile preference and files in the app's data directory. The steps must run in the
 * written order, because the delete is expected to remove the "Pad" profile selected by the add.
 */
package com.zalvevik.gbc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.zalvevik.gbc.R;

import app.storage.AppStorage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LayoutsActivityTest {
	@Test
	public void profilesAreAddedRefusedAndDeletedWithTheirLayouts() throws Exception {
		// The on-screen controls page opens the profile list.
		EmulatorSettings settings = EmulatorSettingsTest.open(EmulatorSettings.VKeypadFragment.class);
		EmulatorSettingsTest.page(settings, EmulatorSettings.VKeypadFragment.class).findPreference("layoutProfiles").performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(LayoutsActivity.class.getName(), intent.getComponent().getClassName());
		LayoutsActivity activity = Robolectric.buildActivity(LayoutsActivity.class, intent).setup().get();

		// The name is trimmed, so " Pad " is stored and passed on as "Pad". A successful add
		// starts another activity with that name in the "profile-name" extra and makes it the
		// current layout profile.
		assertTrue(activity.addProfile(" Pad "));
		assertEquals("Pad", shadowOf(activity).getNextStartedActivity().getStringExtra("profile-name"));
		assertEquals("Pad", LayoutsActivity.getLayoutProfile(PreferenceManager.getDefaultSharedPreferences(activity)));

		// A second add with the same trimmed name returns false with a toast. A name of only
		// spaces trims to empty and is refused with its own message.
		assertFalse(activity.addProfile("Pad"));
		assertEquals(activity.getString(R.string.msg_duplicate_layout), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.addProfile("  "));
		assertEquals(activity.getString(R.string.msg_empty_profile_name), ShadowToast.getTextOfLatestToast());

		// The layout file is named after the profile and a screen size. An empty file is enough,
		// since the test only checks that the delete removes it.
		File layout = new File(AppStorage.getDataDirectory(), "Pad-320x470.xml");
		Files.write(layout.toPath(), new byte[0]);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
		assertFalse(layout.exists());
		// After the delete the profile falls back to "Default", and layouts.xml is rewritten
		// without the removed profile.
		assertEquals("Default", LayoutsActivity.getLayoutProfile(PreferenceManager.getDefaultSharedPreferences(activity)));
		String saved = new String(Files.readAllBytes(new File(AppStorage.getDataDirectory(), "layouts.xml").toPath()), "UTF-8");
		assertTrue(saved.contains("Default"));
		assertFalse(saved.contains("Pad"));
	}
}
