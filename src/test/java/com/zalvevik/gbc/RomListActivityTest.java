/*
 * Drives the ROM list activity the way a user would: menu clicks, the document picker's result,
 * list item clicks and the context menu. Storing a picked file goes through the activity's
 * database executor. So await polls the list adapter while idling the main looper, and query runs
 * a Room call on that same executor to read what was stored. Files come from a temporary folder,
 * and their names are recorded in added so forget can delete their rows after each test, because
 * the database persists past it. The static helpers are also used by Start.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalvevik.gbc.db.RomDatabase;
import com.zalvevik.gbc.settings.EmulatorSettings;
import com.zalvevik.gbc.settings.ImportConfigDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RomListActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Names of the files this test created, for forget to remove from both tables.
	 */
	private final List<String> added = new ArrayList<>();

	static <T extends RomListActivity> T open(Class<T> type, Intent intent) {
		// setup drives the activity through create, start, resume and visible. Tests pass a null
		// intent for the plain launcher.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static ListView list(Activity activity) {
		// The list is the first child of the content view.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Adds a file as the user does: the add item, then the document picker's result. */
	static Uri pick(RomListActivity activity, Uri uri) {
		// Checks that the add item asks for ACTION_OPEN_DOCUMENT, then answers that same request
		// with RESULT_OK and the uri, as the picker would.
		shadowOf(activity).clickMenuItem(RomListActivity.MENU_ADD);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		return uri;
	}

	private Uri file(String name) throws Exception {
		File file = folder.newFile(name);
		added.add(name);
		// Each file holds 32 KB of zeros.
		Files.write(file.toPath(), new byte[0x8000]);
		return Uri.fromFile(file);
	}

	/** The list's position of the ROM once the database thread has listed it, or -1. */
	static int await(RomListActivity activity, String name, boolean listed) throws Exception {
		// Up to 500 rounds of 10 ms, about five seconds. Idling the main looper each round lets
		// results posted from the database thread reach the adapter before it is checked. With
		// listed false, the loop ends once the name is gone and returns that negative position.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			int position = activity.adapter.getPosition(name);
			if ((position >= 0) == listed) {
				return position;
			}
			Thread.sleep(10);
		}
		throw new AssertionError(name + (listed ? " not listed" : " still listed"));
	}

	/** Runs after every database call queued before it. */
	static <T> T query(RomListActivity activity, Callable<T> call) throws Exception {
		// get blocks until the call finishes; an exception thrown by the call comes back wrapped
		// in ExecutionException.
		return activity.database.submit(call).get();
	}

	@After
	public void forget() throws Exception {
		// The database outlives the test
		Executors.newSingleThreadExecutor().submit(() -> {
			RomDatabase db = RomDatabase.getInstance(RuntimeEnvironment.getApplication());
			for (String name : added) {
				db.romListDao().delete(name);
				db.romPatchDao().delete(RomListActivity.romKey(name));
			}
		}).get();
	}

	@Test
	public void pickedRomsAndPatchesLandInTheirTables() throws Exception {
		RomListActivity activity = open(RomListActivity.class, null);
		RomDatabase db = RomDatabase.getInstance(activity);
		Uri rom = pick(activity, file("Tables.gbc"));
		Uri patch = pick(activity, file("Tables.ips"));
		// A .txt file is neither a ROM nor a patch, so it is not stored and shows the unknown-file
		// toast.
		pick(activity, file("Tables.txt"));

		await(activity, "Tables.gbc", true);
		assertEquals(rom, query(activity, () -> db.romListDao().find("Tables.gbc")).uri);
		// The patch is found under the key romKey gives for the ROM's name, so Tables.ips pairs
		// with Tables.gbc.
		assertEquals(patch, query(activity, () -> db.romPatchDao().find(RomListActivity.romKey("Tables.gbc"))).uri);
		assertNull(query(activity, () -> db.romListDao().find("Tables.txt")));
		// Idling lets the toast posted to the main thread appear before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.rom_list_unknown_file), ShadowToast.getTextOfLatestToast());
		// Patches go to their own table and do not show in the list.
		assertEquals(-1, activity.adapter.getPosition("Tables.ips"));
	}

	@Test
	public void clickedRomOpensInTheEmulator() throws Exception {
		RomListActivity activity = open(RomListActivity.class, null);
		Uri rom = pick(activity, file("Click.gb"));
		int position = await(activity, "Click.gb", true);
		// The position serves as both index and id; the view argument may be null here.
		list(activity).performItemClick(null, position, position);

		Intent started = shadowOf(activity).getNextStartedActivity();
		// The click starts EmulatorActivity with ACTION_VIEW and the ROM's uri as data.
		assertEquals(EmulatorActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(rom, started.getData());
	}

	@Test
	public void contextMenuRemovesTheRom() throws Exception {
		RomListActivity activity = open(RomListActivity.class, null);
		pick(activity, file("Removed.gbc"));
		int position = await(activity, "Removed.gbc", true);
		ListView list = list(activity);
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible position.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		// The context menu appears as a platform AlertDialog whose list holds the menu items, with
		// Remove first.
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(activity.getString(R.string.rom_list_remove), menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		// Removal goes through the database thread, so the test waits for the row to leave the
		// list before checking the table.
		await(activity, "Removed.gbc", false);
		assertNull(query(activity, () -> RomDatabase.getInstance(activity).romListDao().find("Removed.gbc")));
	}

	@Test
	public void settingsItemOpensTheSettings() {
		RomListActivity activity = open(RomListActivity.class, null);
		shadowOf(activity).clickMenuItem(RomListActivity.MENU_SETTINGS);
		assertEquals(EmulatorSettings.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void importIsOfferedUntilDismissed() {
		RomListActivity activity = open(RomListActivity.class, null);
		// On a first start, the first fragment is the import offer.
		DialogFragment offered = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
		assertTrue(offered instanceof ImportConfigDialog);
		((AlertDialog) offered.requireDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The dismissal is remembered, so a new launcher shows no fragment at all.
		assertTrue(open(RomListActivity.class, null).getSupportFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void pickerReturnsTheChosenRom() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RomPickerActivity.class)
				.putExtra("title", "Second console");
		RomPickerActivity picker = open(RomPickerActivity.class, intent);
		// The title extra becomes the picker's title, and the picker does not offer the import.
		assertEquals("Second console", picker.getTitle().toString());
		assertTrue(picker.getSupportFragmentManager().getFragments().isEmpty());
		Uri rom = pick(picker, file("Second.gbc"));
		int position = await(picker, "Second.gbc", true);
		list(picker).performItemClick(null, position, position);

		// Choosing a ROM finishes the picker with RESULT_OK and the ROM's uri as the result.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(rom, shadowOf(picker).getResultIntent().getData());
	}
}
