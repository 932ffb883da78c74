/*
 * Profile list for screen layouts: the names live in layouts.xml in the app data directory, the
 * chosen profile sits in the default SharedPreferences under layoutProfile, and opening a profile
 * starts LayoutEditor with its name in the profile-name extra. Deleting a profile also deletes the
 * layout files saved for it.
 */
package com.zalvevik.gbc.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.storage.AppStorage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class LayoutsActivity extends ProfilesActivity {
  public LayoutsActivity() {
    super(new File(AppStorage.getDataDirectory(), "layouts.xml"));
  }

  public static String getLayoutProfile(SharedPreferences prefs) {
    return prefs.getString("layoutProfile", "Default");
  }

  public static Intent createDefaultIntent(Context context) {
    return createIntent(context, null);
  }

  public static Intent createIntent(Context context, String profileName) {
    // A null name stands for the profile saved in preferences, or Default if none is saved.
    if (profileName == null) {
      profileName = getLayoutProfile(PreferenceManager.getDefaultSharedPreferences(context));
    }
    return new Intent(context, LayoutEditor.class).putExtra("profile-name", profileName);
  }

  @Override
  protected void deleteProfileLayouts(String profileName) {
    // listFiles returns null when the directory can't be listed; each matching file is then
    // deleted and its result not checked.
    File[] files = AppStorage.getDataDirectory().listFiles(new LayoutFileFilter(profileName));
    if (files != null) {
      for (File file : files) {
        file.delete();
      }
    }
  }

  @Override
  protected void openProfile(String profileName) {
    startActivity(createIntent(this, profileName));
  }

  @Override
  protected String getCurrentProfile() {
    return getLayoutProfile(PreferenceManager.getDefaultSharedPreferences(this));
  }

  @Override
  protected void saveCurrentProfile(String profile) {
    PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putString("layoutProfile", profile).apply();
  }

  private static final class LayoutFileFilter implements FilenameFilter {
    private final String prefix;
    private final Pattern pattern = Pattern.compile("[0-9]+x[0-9]+(-kbopen)?\\.xml");

    public LayoutFileFilter(String profileName) {
      // Layout files start with the URL-encoded profile name plus a hyphen, so a profile My Pad
      // gives the prefix My%20Pad-.
      this.prefix = Uri.encode(profileName) + "-";
    }

    @Override
    public boolean accept(File dir, String name) {
      // The rest of the name must be WIDTHxHEIGHT.xml with an optional -kbopen, so for profile Foo
      // the file Foo-1080x1920.xml matches but Foo-bar-1080x1920.xml, which belongs to profile
      // Foo-bar, does not.
      return name.startsWith(prefix) && pattern.matcher(name.substring(prefix.length())).matches();
    }
  }
}
