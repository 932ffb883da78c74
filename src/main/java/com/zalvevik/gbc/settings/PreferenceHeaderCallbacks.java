package com.zalvevik.gbc.settings;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceHeaderFragmentCompat;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

// Gives back to the header fragment once no page is stacked in its detail pane; the other callbacks
// use the interface's defaults
public final class PreferenceHeaderCallbacks implements FragmentManager.OnBackStackChangedListener {
    /**
     * Read by onBackStackChanged() and closePane.
     */
    public final PreferenceHeaderFragmentCompat fragment;

    /**
     * Closes the open detail pane of a one-pane layout; with nothing to close, back leaves the
     * screen. Registered with the activity by the header fragment.
     */
    final OnBackPressedCallback closePane = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            SlidingPaneLayout pane = fragment.getSlidingPaneLayout();
            if (pane.isSlideable() && pane.isOpen()) {
                pane.closePane();
            } else {
                setEnabled(false);
                fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        }
    };

    public PreferenceHeaderCallbacks(PreferenceHeaderFragmentCompat fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBackStackChanged() {
        // A page stacked in the detail pane is popped by the fragment manager first.
        closePane.setEnabled(fragment.getChildFragmentManager().getBackStackEntryCount() == 0);
    }
}
