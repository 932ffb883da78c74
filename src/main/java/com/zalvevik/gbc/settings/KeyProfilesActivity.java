package com.zalvevik.gbc.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import app.storage.AppStorage;

import java.io.File;

/**
 * Key mapping profiles, listed in keyprofiles.xml in the data directory. Each profile's mappings
 * are kept in its own preferences file: the key is the input bit as a decimal string, the value
 * the Android key code that presses it.
 */
public class KeyProfilesActivity extends ProfilesActivity {
  public KeyProfilesActivity() {
    super(new File(AppStorage.getDataDirectory(), "keyprofiles.xml"));
  }

  /** Returns "Default" until a profile has been saved under "keyProfile". */
  public static String getKeyProfile(SharedPreferences prefs) {
    return prefs.getString("keyProfile", "Default");
  }

  public static SharedPreferences getKeyMappings(Context context, String profileName) {
    return context.getSharedPreferences(mappingsName(profileName), Context.MODE_PRIVATE);
  }

  /**
   * The key code mapped to an input bit, or for an unmapped console key, the gamepad's own key;
   * 0 when nothing presses it.
   */
  public static int getKeyCode(SharedPreferences mappings, int bit) {
    // -1 marks an unset entry. A stored 0 is returned as is, so a cleared key stays unmapped
    // instead of falling back to a default.
    int keyCode = mappings.getInt(String.valueOf(bit), -1);
    if (keyCode >= 0) {
      return keyCode;
    }
    // Bits 1 to 128 have gamepad defaults. Higher bits, such as 0x1000, have none and give 0 until
    // mapped.
    switch (bit) {
      case 1: return KeyEvent.KEYCODE_DPAD_RIGHT;
      case 2: return KeyEvent.KEYCODE_DPAD_LEFT;
      case 4: return KeyEvent.KEYCODE_DPAD_UP;
      case 8: return KeyEvent.KEYCODE_DPAD_DOWN;
      case 16: return KeyEvent.KEYCODE_BUTTON_A;
      case 32: return KeyEvent.KEYCODE_BUTTON_B;
      case 64: return KeyEvent.KEYCODE_BUTTON_SELECT;
      case 128: return KeyEvent.KEYCODE_BUTTON_START;
      default: return 0;
    }
  }

  public static Intent createDefaultIntent(Context context) {
    return createIntent(context,
        getKeyProfile(PreferenceManager.getDefaultSharedPreferences(context)));
  }

  public static Intent createIntent(Context context, String profileName) {
    return new Intent(context, KeyMappingsActivity.class).putExtra("profile-name", profileName);
  }

  /**
   * Encoding keeps any profile name usable as a file name. For example, "My/Pad" gives
   * "keymap_My%2FPad".
   */
  private static String mappingsName(String profileName) {
    return "keymap_" + Uri.encode(profileName);
  }

  @Override
  protected void deleteProfileLayouts(String profileName) {
    // Deleting the mappings file means a new profile with the same name starts with no stored
    // mappings.
    deleteSharedPreferences(mappingsName(profileName));
  }

  @Override
  protected void openProfile(String profileName) {
    startActivity(createIntent(this, profileName));
  }

  @Override
  protected String getCurrentProfile() {
    return getKeyProfile(PreferenceManager.getDefaultSharedPreferences(this));
  }

  @Override
  protected void saveCurrentProfile(String profile) {
    PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putString("keyProfile", profile).apply();
  }
}
