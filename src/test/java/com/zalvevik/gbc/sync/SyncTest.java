/*
 * Runs the app's sync adapter against an in-process HTTP server that answers like the Drive files
 * API, and checks which save files move each way, the download-only mode, the progress dialog, and
 * turning sync on and off. setUp points the "syncRootUrl" preference at the server, adds a Google
 * account so the shadowed token fetch succeeds, binds SyncClientService and enables sync through
 * SyncHelper. runSync then calls SyncService's binder as the system would and blocks until the
 * adapter reports it has finished. Each test seeds files on both sides with chosen modification
 * times, then inspects the server and the save directory.
 */
package com.zalvevik.gbc.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.zalvevik.gbc.settings.SyncStatusDialogActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import app.storage.AppStorage;
import cloud.DriveStandInServer;
import sync.SyncHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleAuthUtil.class)
public class SyncTest {
	private static final String AUTHORITY = "com.zalvevik.gbc.sync.provider";
	/**
	 * A fixed base time in epoch milliseconds keeps local and remote modification times exact.
	 * Adding 60_000, one minute, makes one copy newer than the other.
	 */
	private static final long T = 1_700_000_000_000L;

	private Application app;
	private DriveStandInServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new DriveStandInServer();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("syncRootUrl", server.getRootUrl()).apply();
		// The account must be of type "com.google" with this exact name, since the token shadow
		// only hands out tokens for such an account.
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		// The host binds SyncClientService for the app's components.
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, SyncClientService.class),
			Robolectric.setupService(SyncClientService.class).onBind(new Intent()));
		SyncHelper helper = new SyncHelper(app);
		helper.enable("player@example.com");
		// Idling the main looper lets the work that enable posts run before the helper is
		// released. syncHelperTurnsTheSyncAccountOnAndOff checks the outcome: the app's own
		// syncable account.
		shadowOf(Looper.getMainLooper()).idle();
		helper.release();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs a sync as the framework does: through SyncService's binder, as the system. */
	private void runSync(Bundle extras) throws Exception {
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
			Robolectric.setupService(SyncService.class).onBind(new Intent()));
		CountDownLatch finished = new CountDownLatch(1);
		// Makes the service see the system's uid as its caller, as when the framework's sync
		// manager calls it.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				finished.countDown();
			}
		}, AUTHORITY, SyncClientService.getAccount(), extras);
		// Only onFinished counts the latch down, so a sync that never finishes fails here after 30
		// seconds instead of hanging the run.
		assertTrue(finished.await(30, TimeUnit.SECONDS));
	}

	private static File save(String name, String content, long modified) throws Exception {
		File file = new File(AppStorage.getSaveDirectory(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// The time is set after writing, since the write itself stamps the current time.
		file.setLastModified(modified);
		return file;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void syncUploadsNewerLocalFileAndDownloadsRemoteOnlyFile() throws Exception {
		// The local Game.sav is a minute newer than the remote one, so it is uploaded and the
		// server takes its modified time. Game.ss1.png exists only remotely, so it is downloaded
		// and keeps T as its modified time.
		File battery = save("Game.sav", "local battery", T + 60_000);
		server.put("Game.sav", bytes("old battery"), T);
		server.put("Game.ss1.png", bytes("preview"), T);

		runSync(new Bundle());

		assertArrayEquals(bytes("local battery"), server.content("Game.sav"));
		assertEquals(battery.lastModified(), server.modifiedTime("Game.sav"));
		File preview = new File(AppStorage.getSaveDirectory(), "Game.ss1.png");
		assertArrayEquals(bytes("preview"), Files.readAllBytes(preview.toPath()));
		assertEquals(T, preview.lastModified());
	}

	@Test
	public void downloadOnlyLeavesTheCloudAsItIs() throws Exception {
		save("Game.sav", "local battery", T + 60_000);
		save("Game.ss2", "local state", T);
		server.put("Game.sav", bytes("old battery"), T);
		Bundle extras = new Bundle();
		extras.putBoolean("downloadOnly", true);

		// With downloadOnly set, the newer local battery save is not uploaded, and the local-only
		// Game.ss2 is never created on the server.
		runSync(extras);

		assertArrayEquals(bytes("old battery"), server.content("Game.sav"));
		assertNull(server.content("Game.ss2"));
	}

	private static CharSequence message(ActivityController<SyncStatusDialogActivity> controller) {
		// Assumes the status dialog is the first fragment in the activity's fragment manager.
		DialogFragment fragment = (DialogFragment) controller.get().getSupportFragmentManager()
			.getFragments().get(0);
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText();
	}

	@Test
	public void progressDialogShowsSkippedFileAndClosesOnCleanEnd() throws Exception {
		ActivityController<SyncStatusDialogActivity> clean =
			Robolectric.buildActivity(SyncStatusDialogActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		runSync(new Bundle());
		shadowOf(Looper.getMainLooper()).idle();
		// A sync with nothing skipped or failed makes the status activity finish itself once the
		// main looper handles the end of the sync.
		assertTrue(clean.get().isFinishing());

		// A folder where the save would go: the download cannot be written.
		new File(AppStorage.getSaveDirectory(), "Game.sav").mkdir();
		server.put("Game.sav", bytes("battery"), T);
		ActivityController<SyncStatusDialogActivity> skipped =
			Robolectric.buildActivity(SyncStatusDialogActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		runSync(new Bundle());
		// runOneTask handles only the first queued message, which shows the skipped file. The
		// following idle handles the rest, and the summary replaces that text.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Skipped: Game.sav", message(skipped).toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sync done; 1 files skipped, 0 failed.", message(skipped).toString());
	}

	@Test
	public void syncHelperTurnsTheSyncAccountOnAndOff() {
		Account account = SyncClientService.getAccount();
		// After setUp's enable, the app's own account exists and is syncable (1) for the provider
		// authority. disable removes the account and leaves getIsSyncable at 0.
		assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
		assertEquals(1, AccountManager.get(app).getAccountsByType("com.zalvevik.gbc").length);

		SyncHelper helper = new SyncHelper(app);
		helper.disable();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, ContentResolver.getIsSyncable(account, AUTHORITY));
		assertEquals(0, AccountManager.get(app).getAccountsByType("com.zalvevik.gbc").length);
	}
}
