/*
 * Builds a preference screen with one entry per input bit in BITS, titled by the matching entry of
 * key_mapping_names, whose summary shows the bit's current key. Tapping an entry opens a dialog:
 * the next key release other than Back becomes that bit's key code, and Clear stores 0. The codes
 * live in the profile's own preferences file, opened in onCreatePreferences before any entry is
 * shown or stored.
 */
package com.zalvevik.gbc.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.zalvevik.gbc.R;

/**
 * One entry per console key and app action of the on-screen controls; pressing a key while its
 * dialog shows maps that key to the entry in the profile named by "profile-name".
 */
public class KeyMappingsFragment extends PreferenceFragmentCompat {
    /** The input bits, in the order of R.array.key_mapping_names. */
    public static final int[] BITS = {1, 2, 4, 8, 16, 32, 64, 128, 0x1000, 0x2000,
            0x10000, 0x20000, 0x40000, 0x80000, 0x100000};

    /**
     * The profile's mappings file: the key is the bit as a decimal string, the value a key code.
     */
    private SharedPreferences mappings;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = requireContext();
        mappings = KeyProfilesActivity.getKeyMappings(context,
                requireArguments().getString("profile-name"));
        String[] names = getResources().getStringArray(R.array.key_mapping_names);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        for (int i = 0; i < BITS.length; i++) {
            int bit = BITS[i];
            Preference preference = new Preference(context);
            // The key is the bit in decimal, the same string that store writes into mappings.
            preference.setKey(String.valueOf(bit));
            // Not persistent, so the framework writes nothing to the default preferences; store
            // writes to mappings instead.
            preference.setPersistent(false);
            preference.setTitle(names[i]);
            preference.setOnPreferenceClickListener(p -> askForKey(p, bit));
            screen.addPreference(preference);
            showKey(preference, bit);
        }
        setPreferenceScreen(screen);
    }

    private void showKey(Preference preference, int bit) {
        int keyCode = KeyProfilesActivity.getKeyCode(mappings, bit);
        // 0 means no key, for example after Clear, or for bit 0x1000 when nothing is stored and no
        // gamepad default exists.
        preference.setSummary(keyCode == 0 ? getString(R.string.key_unmapped)
                : KeyEvent.keyCodeToString(keyCode));
    }

    private boolean askForKey(Preference preference, int bit) {
        new AlertDialog.Builder(requireContext())
                .setTitle(preference.getTitle())
                .setMessage(R.string.key_press_prompt)
                .setNeutralButton(R.string.key_clear, (d, which) -> store(preference, bit, 0))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnKeyListener((dialog, keyCode, event) -> {
                    // Only a key's release maps it, and the press's down event is left to the
                    // dialog; Back passes through, so it still closes the dialog without mapping.
                    if ((event.getAction() != KeyEvent.ACTION_UP) || (keyCode == KeyEvent.KEYCODE_BACK)) {
                        return false;
                    }
                    store(preference, bit, keyCode);
                    dialog.dismiss();
                    return true;
                })
                .show();
        return true;
    }

    void store(Preference preference, int bit, int keyCode) {
        // Clear stores 0 rather than removing the value: a missing value reads as -1, which would
        // bring back the gamepad default from getKeyCode.
        mappings.edit().putInt(String.valueOf(bit), keyCode).apply();
        showKey(preference, bit);
    }
}
