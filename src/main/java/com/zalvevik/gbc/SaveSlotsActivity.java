/*
 * Lists a ROM's state slots and returns the tapped one to the caller as the "saveSlot" extra. Each
 * slot is the file romName + ".ss" + slot in the save directory, and its preview is that path plus
 * ".png". In save mode slots 0 to 9 are all listed, whether or not they hold a state. In load mode
 * slots 0 to 10 are listed, but only those whose file exists.
 */
package com.zalvevik.gbc;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.storage.AppStorage;

/**
 * The state slots of a ROM ("romName") with their previews and dates: any slot in save mode
 * ("saveMode"), the used ones otherwise. The chosen slot is returned as "saveSlot".
 */
public class SaveSlotsActivity extends AppCompatActivity {
	/** Slot 0 is the quick slot; slot 10 the auto-save slot, which only loading lists. */
	private static final int SLOT_COUNT = 10, AUTO_SLOT = 10;

	/**
	 * For romName "game" and slot 3 this is game.ss3 in the save directory.
	 */
	public static File slotFile(String romName, int slot) {
		return new File(AppStorage.getSaveDirectory(), romName + ".ss" + slot);
	}

	/**
	 * Checks slots 0 through AUTO_SLOT inclusive, so an auto-save alone counts, and returns at the
	 * first file found.
	 */
	public static boolean hasSaves(String romName) {
		for (int slot = 0; slot <= AUTO_SLOT; slot++) {
			if (slotFile(romName, slot).exists()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String romName = getIntent().getStringExtra("romName");
		boolean saveMode = getIntent().getBooleanExtra("saveMode", false);
		setTitle(saveMode ? R.string.menu_save : R.string.menu_load);

		ArrayList<Integer> slots = new ArrayList<>();
		// The save-mode bound SLOT_COUNT (10) gives slots 0 to 9 and leaves out the auto slot; the
		// load-mode bound AUTO_SLOT + 1 (11) gives slots 0 to 10.
		for (int slot = 0; slot < (saveMode ? SLOT_COUNT : AUTO_SLOT + 1); slot++) {
			if (saveMode || slotFile(romName, slot).exists()) {
				slots.add(slot);
			}
		}
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.save_slot_item, R.id.slot_title, slots) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter inflates or reuses the row and writes the Integer into
				// slot_title, which the next lines overwrite.
				View view = super.getView(position, convertView, parent);
				int slot = getItem(position);
				// Rows are reused, so the title, date and preview are all set on every call; a
				// missing .png decodes to null, which clears the previous preview.
				File file = slotFile(romName, slot);
				((TextView) view.findViewById(R.id.slot_title)).setText(slot == 0 ? getString(R.string.slot_quick)
						: slot == AUTO_SLOT ? getString(R.string.slot_auto) : getString(R.string.slot_number, slot));
				((TextView) view.findViewById(R.id.slot_date)).setText(file.exists()
						? dateFormat.format(new Date(file.lastModified())) : getString(R.string.slot_empty));
				((ImageView) view.findViewById(R.id.slot_preview)).setImageBitmap(
						BitmapFactory.decodeFile(file.getPath() + ".png"));
				return view;
			}
		};
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			// Returns the slot number rather than the position, because load mode can skip slots.
			setResult(RESULT_OK, new Intent().putExtra("saveSlot", adapter.getItem(position)));
			finish();
		});
		setContentView(list);
	}
}
