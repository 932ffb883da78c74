package com.zalvevik.gbc;

import android.content.Intent;
import android.os.Bundle;

import com.zalvevik.gbc.db.RomEntry;

// The ROM list, titled by the "title" extra, returning the chosen ROM's Uri.
public class RomPickerActivity extends RomListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
	}

	@Override
	protected void onRomChosen(RomEntry rom) {
		// The caller reads the chosen ROM from the result's data Uri. RESULT_OK is set only after
		// a ROM is picked.
		setResult(RESULT_OK, new Intent().setData(rom.uri));
		finish();
	}
}
