package com.zalvevik.gbc.settings;

import androidx.activity.BackEventCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceHeaderFragmentCompat;

// Forwards onBackStackChanged() to the header fragment; the other callbacks use the interface's defaults
public final class PreferenceHeaderCallbacks implements FragmentManager.OnBackStackChangedListener {
    /**
     * Read only by onBackStackChanged().
     */
    public final PreferenceHeaderFragmentCompat fragment;

    public PreferenceHeaderCallbacks(PreferenceHeaderFragmentCompat fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBackStackChangeProgressed(BackEventCompat event) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeProgressed(event);
    }

    @Override
    public void onBackStackChangeStarted(Fragment target, boolean flag) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeStarted(target, flag);
    }

    @Override
    public void onBackStackChangeCancelled() {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeCancelled();
    }

    @Override
    public final void onBackStackChanged() {
        // The fragment is passed explicitly to the static p(); no other callback uses it.
        PreferenceHeaderFragmentCompat.p(fragment);
    }

    @Override
    public void onBackStackChangeCommitted(Fragment target, boolean flag) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeCommitted(target, flag);
    }
}
