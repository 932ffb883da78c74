/*
 * Implements RomPatchDao over the shared name-and-Uri table code for rom_patch, mapping rows to
 * RomPatchEntry; getAll also comes from the base class, though the interface does not declare it.
 */
package dao;

import android.net.Uri;

import androidx.room.RoomDatabase;

import com.zalvevik.gbc.db.RomPatchEntry;

import java.util.Collections;
import java.util.List;

public final class RomPatchDaoImpl extends NamedUriTable<RomPatchEntry> implements RomPatchDao {
	public RomPatchDaoImpl(RoomDatabase database) {
		super(database, "rom_patch");
	}

	@Override
	protected RomPatchEntry create(String name, Uri uri) {
		return new RomPatchEntry(name, uri);
	}

	@Override
	protected String nameOf(RomPatchEntry entry) {
		return entry.name;
	}

	@Override
	protected Uri uriOf(RomPatchEntry entry) {
		return entry.uri;
	}

	/**
	 * Declares no type converters.
	 */
	public static List<Class<?>> getRequiredConverters() {
		return Collections.emptyList();
	}
}
