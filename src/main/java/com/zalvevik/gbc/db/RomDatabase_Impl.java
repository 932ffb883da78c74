package com.zalvevik.gbc.db;

import P.f_2;
import P.s_2;

import T.g_2;
import T.h_2;

import androidx.appcompat.app.G_2;
import androidx.room.InvalidationTracker;

import dao.RomListDao;
import dao.RomListDaoImpl;
import dao.RomPatchDao;
import dao.RomPatchDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RomDatabase_Impl extends RomDatabase {
	private volatile RomListDao romListDaoInstance;

	private volatile RomPatchDao romPatchDaoInstance;

	@Override
	public RomListDao romListDao() {
		// The volatile read skips the lock once set; the check inside the lock stops two threads
		// creating separate instances.
		if (romListDaoInstance != null) {
			return romListDaoInstance;
		} else {
			synchronized (this) {
				if(romListDaoInstance == null) {
					romListDaoInstance = new RomListDaoImpl(this);
				}
				return romListDaoInstance;
			}
		}
	}

	@Override
	public RomPatchDao romPatchDao() {
		// Same double-checked creation as romListDao.
		if (romPatchDaoInstance != null) {
			return romPatchDaoInstance;
		} else {
			synchronized (this) {
				if(romPatchDaoInstance == null) {
					romPatchDaoInstance = new RomPatchDaoImpl(this);
				}
				return romPatchDaoInstance;
			}
		}
	}

	@Override
	protected InvalidationTracker g() {
		HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
		HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
		// Change notifications cover exactly these two tables; a new table is not tracked unless
		// listed here.
		return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rom_list", "rom_patch");
	}

	@Override
	protected h_2 h(f_2 configuration) {
		final s_2 _openCallback = new s_2(configuration, new s_2.b_2(1) {
			@Override
			public void a(g_2 _db) {
				// Both tables share one shape, with name as primary key, so names are unique
				// within each table.
				_db.i("CREATE TABLE IF NOT EXISTS `rom_list` (`name` TEXT NOT NULL, `uri` TEXT NOT NULL, PRIMARY KEY(`name`))");
				_db.i("CREATE TABLE IF NOT EXISTS `rom_patch` (`name` TEXT NOT NULL, `uri` TEXT NOT NULL, PRIMARY KEY(`name`))");
				_db.i("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				// This literal matches the first hash passed at the end of the callback; change
				// both together with the schema.
				_db.i("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a6619acee78650ff0576e322db8c8718')");
			}

			@Override
			public void b(g_2 _db) {
				// Drops both tables, discarding every stored row.
				_db.i("DROP TABLE IF EXISTS `rom_list`");
				_db.i("DROP TABLE IF EXISTS `rom_patch`");
				List _callbacks = RomDatabase_Impl.this.h;
				if (_callbacks != null) {
					Iterator _iterator = _callbacks.iterator();
					// registered callbacks are not supported
					if (_iterator.hasNext()) {
						G_2.a(_iterator.next());
						throw null;
					}
				}
			}

			@Override
			public void c(g_2 _db) {
				List _callbacks = RomDatabase_Impl.this.h;
				if (_callbacks != null) {
					Iterator _iterator = _callbacks.iterator();
					if (_iterator.hasNext()) {
						G_2.a(_iterator.next());
						throw null;
					}
				}
			}

			@Override
			public void d(g_2 _db) {
				RomDatabase_Impl.this.a = _db;
				RomDatabase_Impl.this.u(_db);
				List _callbacks = RomDatabase_Impl.this.h;
				if (_callbacks != null) {
					Iterator _iterator = _callbacks.iterator();
					if (_iterator.hasNext()) {
						G_2.a(_iterator.next());
						throw null;
					}
				}
			}

			@Override
			public void e(g_2 _db) {
			}

			@Override
			public void f(g_2 _db) {
				Q.b_2.a(_db);
			}

			@Override
			public s_2.c_2 g(g_2 _db) {
				// Expected columns mirror the CREATE TABLE above; any difference from the table on
				// disk returns a failure result listing both.
				final HashMap<String, Q.d_2.a_2> _columnsRomList = new HashMap<String, Q.d_2.a_2>(2);
				_columnsRomList.put("name", new Q.d_2.a_2("name", "TEXT", true, 1, null, 1));
				_columnsRomList.put("uri", new Q.d_2.a_2("uri", "TEXT", true, 0, null, 1));
				// Neither table declares foreign keys or indices, so the expected sets stay empty.
				final HashSet _foreignKeysRomList = new HashSet(0);
				final HashSet _indicesRomList = new HashSet(0);
				final Q.d_2 _infoRomList = new Q.d_2("rom_list", _columnsRomList, _foreignKeysRomList, _indicesRomList);
				final Q.d_2 _existingRomList = Q.d_2.a(_db, "rom_list");
				if (!_infoRomList.equals(_existingRomList)) {
					return new s_2.c_2(false, "rom_list(com.zalvevik.gbc.db.RomEntry).\n"
						+ " Expected:\n" + _infoRomList + "\n"
						+ " Found:\n" + _existingRomList);
				}
				final HashMap<String, Q.d_2.a_2> _columnsRomPatch = new HashMap<String, Q.d_2.a_2>(2);
				_columnsRomPatch.put("name", new Q.d_2.a_2("name", "TEXT", true, 1, null, 1));
				_columnsRomPatch.put("uri", new Q.d_2.a_2("uri", "TEXT", true, 0, null, 1));
				final HashSet _foreignKeysRomPatch = new HashSet(0);
				final HashSet _indicesRomPatch = new HashSet(0);
				final Q.d_2 _infoRomPatch = new Q.d_2("rom_patch", _columnsRomPatch, _foreignKeysRomPatch, _indicesRomPatch);
				final Q.d_2 _existingRomPatch = Q.d_2.a(_db, "rom_patch");
				if (!_infoRomPatch.equals(_existingRomPatch)) {
					return new s_2.c_2(false, "rom_patch(com.zalvevik.gbc.db.RomPatchEntry).\n"
						+ " Expected:\n" + _infoRomPatch + "\n"
						+ " Found:\n" + _existingRomPatch);
				}
				// Reached only when both tables match.
				return new s_2.c_2(true, null);
			}
		}, "a6619acee78650ff0576e322db8c8718", "911200f753ae16516202864445ffae2f");
		final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a)
				.c(configuration.b)
				.b(_openCallback)
				.a();
		final h_2 _helper = configuration.c.a(_sqliteConfig);
		return _helper;
	}

	@Override
	public List j(Map autoMigrationSpecs) {
		// No migrations are provided, whatever specs are passed in.
		return new ArrayList<>();
	}

	@Override
	public Set o() {
		final HashSet _requiredAutoMigrationSpecs = new HashSet();
		return _requiredAutoMigrationSpecs;
	}

	@Override
	protected Map p() {
		// Each DAO class maps to the converters its generated implementation reports.
		final HashMap<Class<?>, Object> _typeConvertersMap = new HashMap<Class<?>, Object>();
		_typeConvertersMap.put(RomListDao.class, RomListDaoImpl.getRequiredConverters());
		_typeConvertersMap.put(RomPatchDao.class, RomPatchDaoImpl.getRequiredConverters());
		return _typeConvertersMap;
	}
}
