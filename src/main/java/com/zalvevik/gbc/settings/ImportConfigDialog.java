/*
 * Runs the prompt to import a configuration from a folder the user picks. The dialog starts with a
 * dismiss button and a folder-pick button; onResume hides OK and replaces the pick button's
 * listener so a click does not close the dialog. A picked tree URI becomes a ConfigImportTask that
 * runs on a single worker thread and reports messages and progress through LiveData observed here,
 * which rewrites the dialog's text and buttons. Any dismissal records the prompt as no longer
 * shown.
 */
package com.zalvevik.gbc.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.zalvevik.gbc.R;

import config.ConfigImportTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Lets the user pick a folder and imports the configuration found in it.
public class ImportConfigDialog extends DialogFragment {
    /**
     * Registered in a field initializer because result launchers must be registered before the
     * fragment is created.
     */
    private final ActivityResultLauncher<Intent> pickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onDocumentPicked);
    /**
     * Created on the first import, reused for any later one, and shut down in onDestroy.
     */
    private ExecutorService executor;
    /**
     * Ensures onResume sets up the buttons only once for this instance.
     */
    private boolean initialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back or an outside tap cannot close the dialog during an import.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener still dismisses on click. The neutral button's listener is replaced in
        // onResume so that picking a folder keeps the dialog open.
        return new AlertDialog.Builder(requireContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.label_import_config)
                .setMessage(R.string.prompt_import_config)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.prompt_import_config_dismiss_forever, null)
                .setNeutralButton(R.string.label_pick_export_folder, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Whether the user declines, confirms or finishes, "showImportConfig" is set to false so
        // the prompt is not shown again.
        prefs.edit().putBoolean("showImportConfig", false).apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An import still running finishes, then the worker thread ends.
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!initialized) {
            initialized = true;
            // The buttons exist only once the dialog is shown, so this setup happens in onResume
            // rather than in onCreateDialog.
            AlertDialog dialog = (AlertDialog) requireDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(this::pickDocumentTree);
        }
    }

    private void pickDocumentTree(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        pickerLauncher.launch(intent);
    }

    private void onDocumentPicked(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        Intent intent = result.getData();
        Uri uri = intent.getData();
        ConfigImportTask task = new ConfigImportTask(requireContext(), uri);
        AlertDialog dialog = (AlertDialog) requireDialog();
        // An invalid folder leaves the pick button in place so another folder can be chosen.
        if (!task.isValid()) {
            dialog.setMessage(getString(R.string.prompt_import_config_error));
            return;
        }
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
        // Replacing the listener removes the button's dismiss action, so it now cancels the
        // running task instead.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> cancelImport(task, v));

        MutableLiveData<CharSequence> messageData = new MutableLiveData<>();
        messageData.observe(this, dialog::setMessage);
        task.setMessageData(messageData);

        MutableLiveData<Integer> progressData = new MutableLiveData<>();
        // Each progress update rewrites the message, shows OK and hides the cancel button.
        progressData.observe(this, percentage -> showProgress(dialog, percentage));
        task.setProgressData(progressData);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }

    private void showProgress(AlertDialog dialog, Integer percentage) {
        dialog.setMessage(getString(R.string.prompt_import_config_progress, percentage));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }

    private static void cancelImport(ConfigImportTask task, View view) {
        task.cancel();
    }
}
