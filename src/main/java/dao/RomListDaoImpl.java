/*
 * Implements RomListDao by pointing the shared name-and-Uri table code at rom_list and mapping
 * rows to RomEntry through its name and uri fields.
 */
package dao;

import android.net.Uri;

import androidx.room.RoomDatabase;

import com.zalvevik.gbc.db.RomEntry;

import java.util.Collections;
import java.util.List;

public final class RomListDaoImpl extends NamedUriTable<RomEntry> implements RomListDao {
	public RomListDaoImpl(RoomDatabase database) {
		super(database, "rom_list");
	}

	@Override
	protected RomEntry create(String name, Uri uri) {
		return new RomEntry(name, uri);
	}

	@Override
	protected String nameOf(RomEntry entry) {
		return entry.name;
	}

	@Override
	protected Uri uriOf(RomEntry entry) {
		return entry.uri;
	}

	/**
	 * The empty list declares no type converters for this DAO.
	 */
	public static List<Class<?>> getRequiredConverters() {
		return Collections.emptyList();
	}
}
