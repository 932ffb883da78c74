/*
 * Checks that a key pressed in the mapping dialog is stored in the profile being edited. The
 * activity opens for profile Pad, preference 16 is clicked, and X is pressed and released in the
 * dialog. getKeyMappings then reports X for 16 in Pad, while Default keeps BUTTON_A.
 */
package com.zalvevik.gbc.settings;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.preference.PreferenceFragmentCompat;

import com.zalvevik.gbc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyMappingsFragmentTest {
	@Test
	public void pressedKeyIsStoredInTheProfile() {
		Intent intent = new Intent().putExtra("profile-name", "Pad");
		KeyMappingsActivity activity = Robolectric.buildActivity(KeyMappingsActivity.class, intent)
				.setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				activity.getSupportFragmentManager().findFragmentById(R.id.keymappings_container);
		fragment.findPreference("16").performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Both down and up are sent, as a real key press delivers them.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));

		assertEquals(KeyEvent.KEYCODE_X, KeyProfilesActivity.getKeyCode(
				KeyProfilesActivity.getKeyMappings(activity, "Pad"), 16));
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, KeyProfilesActivity.getKeyCode(
				KeyProfilesActivity.getKeyMappings(activity, "Default"), 16));
	}
}
