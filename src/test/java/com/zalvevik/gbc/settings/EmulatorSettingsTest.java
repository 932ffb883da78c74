/*
 * Tests the settings screen. open starts EmulatorSettings on the page named by the initialPage
 * extra, and page finds that page among the child fragments of the header fragment in
 * settings_container. The tests check the screen size link to the layout editor, back navigation
 * across the sliding pane, how volume is stored, and the BIOS file checks.
 */
package com.zalvevik.gbc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceHeaderFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.zalvevik.gbc.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmulatorSettingsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static EmulatorSettings open(Class<?> page) {
		Intent intent = new Intent().putExtra("initialPage", page.getName());
		return Robolectric.buildActivity(EmulatorSettings.class, intent).setup().get();
	}

	static <T extends Fragment> T page(EmulatorSettings activity, Class<T> type) {
		// Pages are child fragments of the fragment in settings_container, next to the header
		// list; a page that is not shown fails the test.
		Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
		for (Fragment fragment : main.getChildFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError(type + " is not shown");
	}

	@Test
	public void headersAndInitialPageOpenAndBackClosesThePageFirst() {
		EmulatorSettings activity = open(EmulatorSettings.VideoFragment.class);
		page(activity, EmulatorSettings.HeaderFragment.class);
		Intent editor = page(activity, EmulatorSettings.VideoFragment.class)
				.findPreference("screenSize").getIntent();
		assertEquals(LayoutEditor.class.getName(), editor.getComponent().getClassName());
		// The screen size item opens LayoutEditor for the profile named Default.
		assertEquals("Default", editor.getStringExtra("profile-name"));

		SlidingPaneLayout pane = ((PreferenceHeaderFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.settings_container)).getSlidingPaneLayout();
		// The first back closes only the open page pane; the activity keeps running.
		activity.getOnBackPressedDispatcher().onBackPressed();
		// The pane slides closed over the next frames; nothing draws them here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pane.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pane.isOpen());
		assertFalse(activity.isFinishing());
		// With the pane closed, the second back finishes the activity.
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void volumeIsStoredAsTheIntTheEmulatorReads() {
		EmulatorSettings activity = open(EmulatorSettings.AudioFragment.class);
		SeekBarPreference volume = page(activity, EmulatorSettings.AudioFragment.class)
				.findPreference("soundVolume");
		volume.setValue(40);
		// The value must come back through getInt; a stored string or float would make getInt
		// throw ClassCastException.
		assertEquals(40, PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt("soundVolume", 100));
	}

	@Test
	public void biosOfTheWrongSizeIsRefused() throws Exception {
		EmulatorSettings activity = open(EmulatorSettings.AdvancedFragment.class);
		PreferenceFragmentCompat advanced = page(activity, EmulatorSettings.AdvancedFragment.class);
		File wrong = folder.newFile("gbc_bios.bin");
		Files.write(wrong.toPath(), new byte[256]);
		// Request code 2 is handled as the GBC BIOS pick. The 256-byte file is refused there:
		// nothing is stored and the summary shows the load error.
		advanced.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wrong)));
		assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("gbcBiosUri", null));
		assertEquals(activity.getString(R.string.toast_load_bios_file_error),
				advanced.findPreference("gbcBiosUri").getSummary());

		// Request code 1 is the GB BIOS pick. The same file is accepted there, stored as its uri
		// string and summarized by its file name.
		advanced.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wrong)));
		assertEquals(Uri.fromFile(wrong).toString(),
				PreferenceManager.getDefaultSharedPreferences(activity).getString("gbBiosUri", null));
		assertEquals("gbc_bios.bin", advanced.findPreference("gbBiosUri").getSummary());
	}
}
