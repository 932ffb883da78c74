/*
 * Shows a single-choice list whose entries the hosting activity supplies on demand, keyed by a
 * parent id given at creation. While the dialog is being built, the activity's onItemsRequested
 * fills the list through addItem. A tap reports the chosen id, and any dismissal, including by the
 * menu key, reports that parent as closed. The activity must implement Callback, or each cast to
 * it fails.
 */
package com.zalvevik.gbc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

public class ItemPickerDialog extends DialogFragment
	implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
	/**
	 * Parallel arrays indexed by list position, so at most 20 items fit in one build.
	 */
	private final int[] itemIds = new int[20];
	private final CharSequence[] itemLabels = new CharSequence[20];

	private int itemCount;

	public static ItemPickerDialog newTopLevelInstance() {
		return newInstance(0);
	}

	public static ItemPickerDialog newInstance(int parent) {
		ItemPickerDialog dialog = new ItemPickerDialog();
		Bundle args = new Bundle();
		args.putInt("parent", parent);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		((Callback) requireActivity()).onItemChosen(itemIds[which]);
	}

	@Override
	public Dialog onCreateDialog(@Nullable Bundle state) {
		// Reset so a rebuilt dialog starts from an empty list. The callback must add its items
		// synchronously, before copyOf trims the labels to the count; for example, three addItem
		// calls give a three-entry list.
		itemCount = 0;
		((Callback) requireActivity())
			.onItemsRequested(this, requireArguments().getInt("parent", 0));
		return new AlertDialog.Builder(requireContext())
			.setItems(Arrays.copyOf(itemLabels, itemCount), this)
			.setOnKeyListener(this)
			.create();
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		((Callback) requireActivity()).onItemsClosed(requireArguments().getInt("parent", 0));
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU
			&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// the menu key closes the picker
			dismiss();
			return true;
		} else {
			return false;
		}
	}

	public void addItem(int id, int labelId) {
		itemIds[itemCount] = id;
		itemLabels[itemCount] = getString(labelId);
		itemCount++;
	}

	public interface Callback {
		void onItemChosen(int id);

		void onItemsRequested(ItemPickerDialog dialog, int parent);

		void onItemsClosed(int parent);
	}
}
