/*
 * Checks the save slot list. hasSaves and slotFile locate slot files for a ROM name. open starts
 * the activity with romName and saveMode extras and returns its list, and the chosen slot comes
 * back as the saveSlot extra.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveSlotsActivityTest {
	private static ListView open(String romName, boolean saveMode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveSlotsActivity.class)
				.putExtra("romName", romName).putExtra("saveMode", saveMode);
		Activity activity = Robolectric.buildActivity(SaveSlotsActivity.class, intent).setup().get();
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void slotsAreListedAndTheChosenOneIsReturned() throws Exception {
		assertFalse(SaveSlotsActivity.hasSaves("Game.gb"));
		// Slots 0 and 3 are created as empty files, and their existence alone makes hasSaves true.
		assertTrue(SaveSlotsActivity.slotFile("Game.gb", 0).createNewFile());
		File slot3 = SaveSlotsActivity.slotFile("Game.gb", 3);
		assertTrue(slot3.createNewFile());
		assertTrue(SaveSlotsActivity.hasSaves("Game.gb"));

		ListView list = open("Game.gb", false);
		// In load mode only the two existing slots are listed, in slot order. So row 1 is slot 3,
		// and its date is not the empty-slot text.
		assertEquals(2, list.getCount());
		TextView date = list.getAdapter().getView(1, null, list).findViewById(R.id.slot_date);
		assertFalse(date.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.slot_empty)));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Activity activity = (Activity) list.getContext();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("saveSlot", -1));

		// In save mode all 10 slots are listed, whether or not a file exists.
		assertEquals(10, open("Game.gb", true).getCount());
	}
}
