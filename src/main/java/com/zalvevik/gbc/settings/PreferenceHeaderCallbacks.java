package com.zalvevik.gbc.settings;

import androidx.activity.b_2;
import androidx.fragment.app.J_2;
import androidx.fragment.app.K_2;
import androidx.fragment.app.q_2;

// Forwards d() to the header fragment; the other callbacks use the defaults in K_2
public final class PreferenceHeaderCallbacks implements J_2.m_2 {
    /**
     * Read only by d().
     */
    public final PreferenceHeaderFragmentCompat fragment;

    public PreferenceHeaderCallbacks(PreferenceHeaderFragmentCompat fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(b_2 event) {
        K_2.c(this, event);
    }

    @Override
    public void b(q_2 target, boolean flag) {
        K_2.b(this, target, flag);
    }

    @Override
    public void c() {
        K_2.a(this);
    }

    @Override
    public final void d() {
        // The fragment is passed explicitly to the static p(); no other callback uses it.
        PreferenceHeaderFragmentCompat.p(fragment);
    }

    @Override
    public void e(q_2 target, boolean flag) {
        K_2.d(this, target, flag);
    }
}
