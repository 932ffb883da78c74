/*
 * Drives the cheat editor against a live console. It adds a cheat code and checks its effect on
 * the rendered frame, then checks that a malformed code is refused with a toast. It then switches
 * the cheat off and checks that it stays stored for the ROM. Link's current console is the one the
 * activity edits, so it is set before the activity is built and cleared after each test.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheatsActivityTest {
	@After
	public void closeConsoles() {
		// Clearing the current console before closing them all leaves no console for the next
		// test's activity to pick up.
		Link.getInstance().currentConsole = null;
		Link.getInstance().closeAll();
	}

	/**
	 * Adds one cheat through the "new" dialog as a user would. Idling the main looper afterwards
	 * lets the dialog's result be handled before the caller checks the console or the list.
	 */
	private static void addCheat(CheatsActivity activity, String name, String code) {
		activity.findViewById(R.id.newButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.cheat_name)).setText(name);
		((EditText) dialog.findViewById(R.id.cheat_code)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aCheatChangesTheRunningConsolesRamAndABadCodeIsRefused() throws Exception {
		Console console = LinkTest.open("CHEATS", 0x00);
		// The console's cheat list is attached to the console here so that codes added through the
		// activity take effect on later frames.
		console.getCheats().attach(console);
		Link.getInstance().currentConsole = console;
		int[] screen = new int[160 * 144];
		console.setScreenBuffer(screen);
		console.runFrame();
		// The first pixel of a frame drawn before any cheat is the baseline the cheated frame must
		// differ from.
		int clear = screen[0];

		CheatsActivity activity = Robolectric.buildActivity(CheatsActivity.class).setup().get();
		addCheat(activity, "Darkest", "01FF00C0");
		console.runFrame();
		assertNotEquals(clear, screen[0]);

		// This code is two hex digits shorter than the valid one above, so it must be rejected,
		// leaving the list at one entry.
		addCheat(activity, "Bad", "01FF00");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cheat_invalid), ShadowToast.getTextOfLatestToast());
		ListView list = activity.findViewById(R.id.list);
		assertEquals(1, list.getCount());

		// Switched off, the code no longer writes; the RAM is cleared by a reset
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Turning the cheat off does not undo the bytes it already wrote, so a reset is needed
		// before the frame can match the baseline again.
		console.reset(false);
		console.runFrame();
		assertEquals(clear, screen[0]);
		// Kept for the ROM, switched off
		assertEquals(false, console.getCheats().getCheats().get(0).enabled);
	}
}
