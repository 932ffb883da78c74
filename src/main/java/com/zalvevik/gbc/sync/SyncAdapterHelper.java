/*
 * One helper per Context holds a single SyncAdapter, whose binder is handed to the system sync
 * framework. onPerformSync builds a Drive client, lists the app data folder and the local save
 * files, and for each name compares modification times to choose a download or an upload through
 * transfer. download(name) fetches a single file on a one-thread executor through the same
 * listRemote and transfer path. sendProgress forwards each event to every registered Messenger and
 * drops the ones that can no longer be reached.
 */
package com.zalvevik.gbc.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.storage.AppStorage;

/**
 * Holds the sync adapter, which copies the save files between the saves folder and the app data
 * folder of the user's Drive, and sends its progress to the registered messengers: 2 a skipped
 * file, 3 a failed file (both with "file"), 1 aborting, 0 the end with the outcome in arg1 (0 done,
 * 1 cancelled, 2 error).
 */
public class SyncAdapterHelper {

    /**
     * Replaced when asked for with a different Context, so the helper and its adapter belong to
     * the last Context given.
     */
    private static SyncAdapterHelper instance;

    private final Context context;
    private final SyncAdapter syncAdapter;
    /**
     * A copy-on-write list lets sendProgress remove a dead listener while iterating, and lets
     * registration run alongside sync threads.
     */
    private final List<Messenger> progressListeners = new CopyOnWriteArrayList<>();
    /**
     * A single thread runs requested downloads one at a time, in the order asked, away from the
     * caller's thread.
     */
    private final Executor downloads = Executors.newSingleThreadExecutor();

    private SyncAdapterHelper(Context context) {
        this.context = context;
        syncAdapter = new SyncAdapter(context);
    }

    public static synchronized SyncAdapterHelper getInstance(Context context) {
        // Compared by identity; an equal but different Context object also creates a new helper.
        if (instance == null || instance.context != context) {
            instance = new SyncAdapterHelper(context);
        }
        return instance;
    }

    /** Holds "account", the name of the Google account that the saves are synced with. */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("sync", Context.MODE_PRIVATE);
    }

    public static Account toAccount(String accountName) {
        // "com.google" is the account type of Google accounts on Android.
        return new Account(accountName, "com.google");
    }

    public static GoogleAccountCredential createCredential(Context context) {
        // Only the app data scope is requested, so the client reaches the app's hidden app data
        // folder and nothing else in the Drive.
        return GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton(DriveScopes.DRIVE_APPDATA));
    }

    public IBinder getSyncAdapterBinder() {
        return syncAdapter.getSyncAdapterBinder();
    }

    public void addProgressListener(Messenger listener) {
        if (listener != null) {
            progressListeners.add(listener);
        }
    }

    public void removeProgressListener(Messenger listener) {
        progressListeners.remove(listener);
    }

    /** Downloads that one file, replacing the local copy. */
    public void download(String name) {
        // transfer reports its own failures, so this catch covers opening the Drive, listing it,
        // or a name missing remotely, all reported as failed (3); the SyncResult here is thrown
        // away.
        downloads.execute(() -> {
            try {
                Drive drive = openDrive();
                File remote = listRemote(drive).get(name);
                if (remote == null) {
                    throw new FileNotFoundException(name);
                }
                transfer(drive, name, remote, true, new SyncResult());
            } catch (IOException e) {
                sendProgress(3, 0, name);
            }
        });
    }

    /** The root URL setting "syncRootUrl" points the client at another server than Google's; empty means none. */
    private Drive openDrive() {
        GoogleAccountCredential credential = createCredential(context);
        // The account name comes from the "sync" preferences; it is null when none was chosen.
        credential.setSelectedAccountName(getPreferences(context).getString("account", null));
        Drive.Builder builder = new Drive.Builder(new NetHttpTransport(),
                GsonFactory.getDefaultInstance(), credential).setApplicationName("gbc");
        String rootUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("syncRootUrl", null);
        // An empty value counts as unset, just like a missing one.
        if (!TextUtils.isEmpty(rootUrl)) {
            builder.setRootUrl(rootUrl);
        }
        return builder.build();
    }

    private static Map<String, File> listRemote(Drive drive) throws IOException {
        Map<String, File> files = new HashMap<>();
        String pageToken = null;
        do {
            // Asks only for the fields that transfer and the time comparison read, up to 1000
            // files per page.
            FileList list = drive.files().list().setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setPageSize(1000).setPageToken(pageToken).execute();
            for (File file : list.getFiles()) {
                // Files are keyed by name; a later file with the same name replaces an earlier
                // one.
                files.put(file.getName(), file);
            }
            // The loop ends once a page comes back without a next-page token.
            pageToken = list.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    /**
     * A local file that cannot be read or written is reported as skipped, any other error as
     * failed.
     */
    private void transfer(Drive drive, String name, File remote, boolean download,
            SyncResult syncResult) {
        // The local copy has the same name as the remote file, inside the save directory.
        java.io.File local = new java.io.File(AppStorage.getSaveDirectory(), name);
        try {
            if (download) {
                downloadFile(drive, remote, local);
            } else {
                uploadFile(drive, local, remote);
            }
        } catch (FileNotFoundException e) {
            syncResult.stats.numSkippedEntries++;
            sendProgress(2, 0, name);
        } catch (IOException e) {
            syncResult.stats.numIoExceptions++;
            sendProgress(3, 0, name);
        }
    }

    /** The file is written beside and moved in place, so a broken download leaves the save. */
    private void downloadFile(Drive drive, File remote, java.io.File local) throws IOException {
        // The temporary file is made in the cache directory, away from the saves.
        java.io.File part = java.io.File.createTempFile("sync", null, context.getCacheDir());
        try {
            try (OutputStream out = new FileOutputStream(part)) {
                drive.files().get(remote.getId()).executeMediaAndDownloadTo(out);
            }
            // The downloaded copy takes the remote time, so the next sync finds both times equal
            // and does not upload it back.
            part.setLastModified(remote.getModifiedTime().getValue());
            // A failed rename is reported as a skipped file, and the old save stays in place.
            if (!part.renameTo(local)) {
                throw new FileNotFoundException(local.getPath());
            }
        } finally {
            // After a successful rename the temporary path no longer exists, so this delete only
            // removes leftovers.
            part.delete();
        }
    }

    /** The remote copy takes the local modification time, so both sides then compare equal. */
    private static void uploadFile(Drive drive, java.io.File local, File remote)
            throws IOException {
        File metadata = new File().setModifiedTime(new DateTime(local.lastModified()));
        FileContent content = new FileContent("application/octet-stream", local);
        AbstractGoogleClientRequest<File> request;
        // With no remote copy, a new file is created under this name in appDataFolder; otherwise
        // the existing file's content and time are replaced by its id.
        if (remote == null) {
            metadata.setName(local.getName())
                    .setParents(Collections.singletonList("appDataFolder"));
            request = drive.files().create(metadata, content);
        } else {
            request = drive.files().update(remote.getId(), metadata, content);
        }
        // The file goes up in a single request rather than as a resumable upload in chunks.
        request.getMediaHttpUploader().setDirectUploadEnabled(true);
        request.execute();
    }

    private void sendProgress(int what, int outcome, String file) {
        for (Messenger listener : progressListeners) {
            // Each listener gets a fresh Message, because a Message that has been sent belongs to
            // its receiver.
            Message message = Message.obtain(null, what, outcome, 0);
            message.getData().putString("file", file);
            try {
                listener.send(message);
            } catch (RemoteException e) {
                // A listener whose process is gone is dropped, so later events skip it.
                progressListeners.remove(listener);
            }
        }
    }

    class SyncAdapter extends AbstractThreadedSyncAdapter {

        /**
         * Volatile, because onSyncCanceled runs on a different thread from the sync loop that
         * reads this flag.
         */
        private volatile boolean canceled;

        SyncAdapter(Context context) {
            super(context, true);
        }

        /**
         * Newer files win on either side; a file only on one side is copied to the other.
         * "downloadOnly" leaves the cloud copies as they are.
         */
        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            // Cleared at the start, so a cancel from an earlier run does not stop this one.
            canceled = false;
            boolean downloadOnly = extras.getBoolean("downloadOnly", false);
            int outcome = 0;
            try {
                Drive drive = openDrive();
                Map<String, File> remoteFiles = listRemote(drive);
                // The sorted union of both sides: remote {a.sav} and local {a.sav, b.sav} are
                // visited as a.sav, then b.sav.
                Set<String> names = new TreeSet<>(remoteFiles.keySet());
                for (java.io.File file : AppStorage.getSaveDirectory().listFiles()) {
                    if (file.isFile()) {
                        names.add(file.getName());
                    }
                }
                for (String name : names) {
                    // Checked only between files, so a transfer in progress finishes before the
                    // sync stops.
                    if (canceled) {
                        outcome = 1;
                        break;
                    }
                    File remote = remoteFiles.get(name);
                    java.io.File local = new java.io.File(AppStorage.getSaveDirectory(), name);
                    // A missing side counts as time 0, so a file found on one side only is the
                    // newer there: remote 0 against local 1000 uploads, and equal times copy
                    // nothing.
                    long remoteTime = remote == null ? 0 : remote.getModifiedTime().getValue();
                    long localTime = local.isFile() ? local.lastModified() : 0;
                    if (remoteTime > localTime) {
                        transfer(drive, name, remote, true, syncResult);
                    } else if (localTime > remoteTime && !downloadOnly) {
                        transfer(drive, name, remote, false, syncResult);
                    }
                }
            } catch (IOException e) {
                // Only a failure to open or list the Drive ends the sync with outcome 2; per-file
                // errors are counted in transfer and leave the outcome at 0.
                syncResult.stats.numIoExceptions++;
                outcome = 2;
            }
            // The end message (0) is sent on every path, carrying 0, 1 or 2 in arg1.
            sendProgress(0, outcome, null);
        }

        @Override
        public void onSyncCanceled() {
            canceled = true;
            // Aborting (1) is reported at once; the end message follows when the loop next checks
            // the flag.
            sendProgress(1, 0, null);
            super.onSyncCanceled();
        }
    }

}
