/*
 * Shows the current console's cheats as a checkable list and lets the user change them. If no
 * console is current, the screen closes at once. A tap sets a cheat's enabled flag, a long press
 * asks before deleting it, and the button asks for a name and code. After each change, refresh
 * syncs the check marks with the cheats.
 */
package com.zalvevik.gbc;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** The cheats of the current ROM: added as codes with a name, switched on and off, deleted. */
public class CheatsActivity extends AppCompatActivity {
	private CheatManager cheats;
	private ArrayAdapter<CheatManager.Cheat> adapter;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Console console = Link.getInstance().currentConsole;
		if (console == null) {
			finish();
			return;
		}
		setTitle(console.toString());
		cheats = console.getCheats();
		setContentView(R.layout.cheats_activity);
		list = findViewById(R.id.list);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, cheats.getCheats());
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) ->
				cheats.setEnabled(adapter.getItem(position), list.isItemChecked(position)));
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			confirmDelete(adapter.getItem(position));
			// Returning true marks the long press as handled, so it does not also switch the row.
			return true;
		});
		findViewById(R.id.newButton).setOnClickListener(v -> showAddDialog());
		refresh();
	}

	private void refresh() {
		adapter.notifyDataSetChanged();
		// The ListView keeps check marks by position, so after an add or delete each row must be
		// set again from its cheat's enabled flag.
		for (int i = 0; i < adapter.getCount(); i++) {
			list.setItemChecked(i, adapter.getItem(i).enabled);
		}
	}

	private void showAddDialog() {
		View view = getLayoutInflater().inflate(R.layout.cheat_dialog, null);
		new AlertDialog.Builder(this).setTitle(R.string.cheat_add).setView(view)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					String name = ((EditText) view.findViewById(R.id.cheat_name)).getText().toString();
					String code = ((EditText) view.findViewById(R.id.cheat_code)).getText().toString();
					// A false result means the code was rejected. The list is still refreshed
					// below.
					if (!cheats.add(name, code)) {
						Toast.makeText(this, R.string.cheat_invalid, Toast.LENGTH_SHORT).show();
					}
					refresh();
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	private void confirmDelete(CheatManager.Cheat cheat) {
		new AlertDialog.Builder(this).setTitle(cheat.toString()).setMessage(R.string.cheat_delete)
				.setPositiveButton(R.string.action_delete, (dialog, which) -> {
					cheats.remove(cheat);
					refresh();
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
