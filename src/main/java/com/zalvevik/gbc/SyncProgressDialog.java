/*
 * Shows a non-cancelable progress dialog that starts a manual sync and reports how it ends.
 * Creating the fragment binds to SyncClientService; once connected, it registers replyMessenger
 * for progress messages, and it unregisters and unbinds when destroyed. The first resume wires the
 * retry button and requests the sync. Messages then arrive through SyncHandler into
 * handleSyncMessage, which counts skipped and failed files, closes the dialog after a clean
 * finish, or offers a retry. The host activity hears of the dismissal when it implements
 * SyncDismissListener.
 */
package com.zalvevik.gbc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zalvevik.gbc.sync.SyncClientService;

import java.lang.ref.WeakReference;

public class SyncProgressDialog extends DialogFragment
	implements ServiceConnection {
	/**
	 * SyncHandler keeps only a weak reference, so a pending reply does not keep a destroyed
	 * fragment alive, and replies for a collected fragment are dropped.
	 */
	private final Messenger replyMessenger = new Messenger(new SyncHandler(this));

	private Messenger serviceMessenger;
	private SyncDismissListener dismissListener;

	/**
	 * These counts cover the whole dialog lifetime; requestSync does not reset them, so retries
	 * add to the earlier totals.
	 */
	private int skippedCount;
	private int failedCount;

	private boolean downloadOnly;
	private boolean syncStarted;

	private void onRetryClick(View button) {
		requestSync();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof SyncDismissListener) {
			dismissListener = (SyncDismissListener) context;
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// Back presses and outside touches are ignored. The negative button has no listener, so
		// pressing it only dismisses the dialog.
		setCancelable(false);

		Bundle args = getArguments();
		if (args != null) {
			downloadOnly = args.getBoolean("downloadOnly", false);
		}

		Context context = requireContext();
		context.bindService(
			new Intent(context, SyncClientService.class), this, Context.BIND_AUTO_CREATE
		);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle state) {
		return new AlertDialog.Builder(requireContext())
			.setTitle(R.string.sync_progress_title)
			.setMessage(R.string.sync_progress_running)
			.setNeutralButton(R.string.sync_progress_retry, null)
			.setNegativeButton(R.string.sync_progress_abort, null)
			.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (serviceMessenger != null) {
			// stop receiving progress updates
			Message message = Message.obtain(null, 5);
			message.replyTo = replyMessenger;
			try {
				serviceMessenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Unbinding comes after the unregister message, so that message goes out while the binding
		// still holds.
		requireContext().unbindService(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Cleared so that a dismissal after detach does not reach the old activity.
		dismissListener = null;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);

		if (dismissListener != null) {
			dismissListener.onDismissed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The buttons exist only once the dialog is shown, which has happened by resume. The flag
		// keeps later resumes from starting another sync.
		if (!syncStarted) {
			syncStarted = true;

			AlertDialog dialog = (AlertDialog) requireDialog();
			// Set on the button view rather than through the builder, so a click retries without
			// the dialog closing itself.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
				.setOnClickListener(this::onRetryClick);

			requestSync();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		serviceMessenger = new Messenger(service);

		// start receiving progress updates
		Message message = Message.obtain(null, 4);
		message.replyTo = replyMessenger;
		try {
			serviceMessenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		serviceMessenger = null;
	}

	void handleSyncMessage(Message message) {
		AlertDialog dialog = (AlertDialog) getDialog();
		// Messages that arrive after the dialog is gone are ignored.
		if (dialog == null) {
			return;
		}

		switch (message.what) {
			case 2:
				skippedCount++;
				dialog.setMessage(getString(R.string.sync_progress_skipped,
					message.getData().getString("file")));
				break;
			case 3:
				failedCount++;
				dialog.setMessage(getString(R.string.sync_progress_failed,
					message.getData().getString("file")));
				break;
			case 1:
				dialog.setMessage(getString(R.string.sync_progress_aborting));
				break;
			case 0:
				// sync ended, arg1 holds the outcome
				switch (message.arg1) {
					case 0:
						// A clean run closes the dialog, and state loss is allowed because the
						// message may arrive after state is saved. Otherwise both counts are
						// shown, for example 2 skipped and 1 failed, and the abort button is
						// relabelled OK.
						if (skippedCount == 0 && failedCount == 0) {
							dismissAllowingStateLoss();
						} else {
							dialog.setMessage(getString(R.string.sync_progress_incomplete,
								skippedCount, failedCount));
							dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
								.setText(android.R.string.ok);
						}
						break;
					// Any outcome other than 0 or 1 shows the retry hint and reveals the hidden
					// retry button.
					default:
						dialog.setMessage(getString(R.string.sync_progress_retry_hint));
						dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
							.setVisibility(View.VISIBLE);
						break;
					case 1:
						// Outcome 1 starts a new sync at once, with no user action.
						requestSync();
						break;
				}
				break;
		}
	}

	void requestSync() {
		AlertDialog dialog = (AlertDialog) requireDialog();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.sync_progress_abort);
		dialog.setMessage(getString(R.string.sync_progress_running));

		Bundle syncArgs = new Bundle();
		syncArgs.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		syncArgs.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		// Added only when set, so a normal sync carries no such key.
		if (downloadOnly) {
			syncArgs.putBoolean("downloadOnly", true);
		}

		ContentResolver.requestSync(
			SyncClientService.getAccount(),
			"com.zalvevik.gbc.sync.provider",
			syncArgs
		);
	}

	public interface SyncDismissListener {
		void onDismissed();
	}

	private static class SyncHandler extends Handler {
		private final WeakReference<SyncProgressDialog> owner;

		SyncHandler(SyncProgressDialog dialog) {
			owner = new WeakReference<>(dialog);
		}

		@Override
		public void handleMessage(Message message) {
			SyncProgressDialog dialog = owner.get();
			if (dialog != null) {
				dialog.handleSyncMessage(message);
			}
		}
	}
}
