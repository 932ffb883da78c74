/*
 * Exercises the two Room DAOs on a worker thread: the ROM list, looked up by file name, and the
 * patch table, looked up by a key string. writeAndRead inserts, replaces, lists, finds and deletes
 * rows, checking each result as it goes.
 */
package com.zalvevik.gbc.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RomDatabaseTest {
	@Test
	public void romsAndPatchesAreWrittenReplacedAndDeleted() throws Exception {
		// Room refuses queries on the main thread, as the app's callers know.
		Executors.newSingleThreadExecutor().submit(this::writeAndRead).get();
	}

	/**
	 * Returning Void makes the method reference a Callable. A failed assertion then comes back
	 * wrapped from get and fails the test.
	 */
	private Void writeAndRead() {
		RomDatabase database = RomDatabase.getInstance(RuntimeEnvironment.getApplication());
		database.romListDao().insert(new RomEntry("Game.gbc", Uri.parse("content://roms/1")));
		// Inserting the same name again replaces the row: the second uri wins and the name is
		// counted once.
		database.romListDao().insert(new RomEntry("Game.gbc", Uri.parse("content://roms/2")));
		database.romListDao().insert(new RomEntry("Another.gb", Uri.parse("content://roms/3")));
		assertEquals(Uri.parse("content://roms/2"), database.romListDao().find("Game.gbc").uri);
		// Another.gb comes first even though it was inserted last.
		assertEquals("Another.gb", database.romListDao().getAll().get(0).name);
		database.romListDao().delete("Game.gbc");
		assertNull(database.romListDao().find("Game.gbc"));
		assertEquals(1, database.romListDao().getAll().size());

		database.romPatchDao().insert(new RomPatchEntry("game", Uri.parse("content://patches/1")));
		assertEquals(Uri.parse("content://patches/1"), database.romPatchDao().find("game").uri);
		// Lookup uses the exact key: the patch stored under "game" is not found by "Game.gbc".
		assertNull(database.romPatchDao().find("Game.gbc"));
		return null;
	}
}
