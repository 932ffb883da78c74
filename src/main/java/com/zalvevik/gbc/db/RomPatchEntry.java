package com.zalvevik.gbc.db;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** An IPS patch file, keyed by the ROM key of its name. */
@Entity(tableName = "rom_patch")
public class RomPatchEntry {
	/**
	 * Keyed by the ROM key, so each ROM has at most one patch entry.
	 */
	@PrimaryKey
	@NonNull
	public final String name;

	@NonNull
	public final Uri uri;

	public RomPatchEntry(@NonNull String name, @NonNull Uri uri) {
		this.name = name;
		this.uri = uri;
	}
}
