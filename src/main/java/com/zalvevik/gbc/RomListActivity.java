package com.zalvevik.gbc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.zalvevik.gbc.db.RomDatabase;
import com.zalvevik.gbc.db.RomEntry;
import com.zalvevik.gbc.db.RomPatchEntry;
import com.zalvevik.gbc.settings.EmulatorSettings;
import com.zalvevik.gbc.settings.ImportConfigDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The launcher: the user's ROM files, which open in the emulator, and the IPS patches for them.
public class RomListActivity extends AppCompatActivity {
	static final int MENU_ADD = 1, MENU_SETTINGS = 2, MENU_REMOVE = 3;

	/** Room refuses the main thread; every database call runs here, one at a time. */
	final ExecutorService database = Executors.newSingleThreadExecutor();
	ArrayAdapter<String> adapter;
	private final List<RomEntry> roms = new ArrayList<>();

	/**
	 * Registered in a field initializer, as registerForActivityResult must happen before the
	 * activity starts.
	 */
	private final ActivityResultLauncher<String[]> filePicker = registerForActivityResult(
			new ActivityResultContracts.OpenDocument(), this::onFilePicked);

	/** The key a ROM and its patch share: the file name without its extension. */
	public static String romKey(String name) {
		int dot = name.lastIndexOf('.');
		// "tetris.gb" gives "tetris", "a.b.ips" gives "a.b". A leading dot alone is kept, as in
		// ".gb".
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> onRomChosen(roms.get(position)));
		registerForContextMenu(list);
		setContentView(list);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The launcher, not the picker, offers the import until the dialog is dismissed once.
		if ((savedInstanceState == null) && (getClass() == RomListActivity.class)
				&& prefs.getBoolean("showImportConfig", true)) {
			new ImportConfigDialog().show(getSupportFragmentManager(), null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		database.shutdown();
	}

	void refresh() {
		database.execute(this::load);
	}

	/** On the database thread; a change reloads the list here, as the executor refuses work once shut down. */
	private void load() {
		List<RomEntry> all = RomDatabase.getInstance(this).romListDao().getAll();
		// 'roms' and the adapter are only touched on the UI thread, and positions in both must
		// match.
		runOnUiThread(() -> {
			roms.clear();
			roms.addAll(all);
			adapter.clear();
			for (RomEntry rom : all) {
				adapter.add(rom.name);
			}
		});
	}

	/** Opens the ROM in the emulator; the picker returns it instead. */
	protected void onRomChosen(RomEntry rom) {
		startActivity(new Intent(Intent.ACTION_VIEW, rom.uri, this, EmulatorActivity.class));
	}

	/** A .gb or .gbc file joins the ROM list, an .ips file the patches; anything else is refused. */
	private void onFilePicked(Uri uri) {
		if (uri == null) {
			return;
		}
		database.execute(() -> {
			try {
				// A persisted grant lets the ROM list open the document after a restart.
				getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (SecurityException e) {
				// Not a document that keeps its permission; it is read while the app still may.
			}
			String name;
			try {
				name = RomFiles.describe(getContentResolver(), uri).name;
			} catch (IOException | SecurityException e) {
				// An unreadable name matches no extension below and is refused.
				name = "";
			}
			String lower = name.toLowerCase(Locale.ROOT);
			RomDatabase db = RomDatabase.getInstance(this);
			if (lower.endsWith(".gb") || lower.endsWith(".gbc")) {
				db.romListDao().insert(new RomEntry(name, uri));
			} else if (lower.endsWith(".ips")) {
				// The patch is stored under the key of its file name, so "tetris.ips" pairs with
				// "tetris.gb".
				db.romPatchDao().insert(new RomPatchEntry(romKey(name), uri));
			} else {
				runOnUiThread(() -> Toast.makeText(this, R.string.rom_list_unknown_file, Toast.LENGTH_SHORT).show());
				return;
			}
			load();
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.rom_list_add);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ADD) {
			// Every type is offered; the file's name decides what it is once picked.
			filePicker.launch(new String[] {"*/*"});
		} else if (item.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, EmulatorSettings.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, MENU_REMOVE, Menu.NONE, R.string.rom_list_remove);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		// The name is read now, since 'roms' may change before the database task runs.
		String name = roms.get(position).name;
		database.execute(() -> {
			RomDatabase.getInstance(this).romListDao().delete(name);
			load();
		});
		return true;
	}
}
