/*
 * Shows the key mappings of one profile, whose name comes from the "profile-name" extra; it sets
 * the title and is passed on to KeyMappingsFragment.
 */
package com.zalvevik.gbc.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvevik.gbc.R;

public class KeyMappingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keymappings_activity);
        Intent intent = getIntent();
        String profileName = intent.getStringExtra("profile-name");
        setTitle(profileName);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            Bundle args = new Bundle(1);
            args.putString("profile-name", profileName);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.keymappings_container, KeyMappingsFragment.class, args)
                    .commit();
        }
    }
}
