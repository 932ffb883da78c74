package com.zalvevik.gbc.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalvevik.gbc.SyncProgressDialog;

// Shows the sync status dialog and finishes once it is dismissed
public class SyncStatusDialogActivity extends FragmentActivity
    implements SyncProgressDialog.SyncDismissListener {
  /**
   * Finishing here ends this activity, which shows nothing but the dialog.
   */
  @Override
  public void onDismissed() {
    finish();
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    new SyncProgressDialog().show(getSupportFragmentManager(), null);
  }
}
