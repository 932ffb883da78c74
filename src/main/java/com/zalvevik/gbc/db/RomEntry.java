package com.zalvevik.gbc.db;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A ROM file the user added, by its display name. */
@Entity(tableName = "rom_list")
public class RomEntry {
	/**
	 * The display name is the key, so two ROMs cannot share one display name.
	 */
	@PrimaryKey
	@NonNull
	public final String name;

	@NonNull
	public final Uri uri;

	public RomEntry(@NonNull String name, @NonNull Uri uri) {
		this.name = name;
		this.uri = uri;
	}
}
