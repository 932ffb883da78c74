/*
 * Implements RomDatabase for Room. It lazily creates the two DAO objects, and through
 * RoomOpenHelper it defines schema version 1, in which rom_list and rom_patch each hold a name key
 * and a uri. On a new file, createAllTables builds the tables and records the identity hash. On
 * every open, onValidateSchema compares the live tables with the expected shape, and onOpen keeps
 * the connection and starts invalidation tracking. clearAllTables empties both tables in one
 * transaction.
 */
package com.zalvevik.gbc.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.RomListDao;
import dao.RomListDaoImpl;
import dao.RomPatchDao;
import dao.RomPatchDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RomDatabase_Impl extends RomDatabase {
	private volatile RomListDao romListDaoInstance;

	private volatile RomPatchDao romPatchDaoInstance;

	@Override
	public RomListDao romListDao() {
		// Double-checked lazy creation on the volatile field, so all callers share one DAO per
		// database.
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
	public void clearAllTables() {
		// Room rejects this call on the main thread.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			// Both deletes share one transaction, so neither table is emptied alone if the other
			// delete fails.
			super.beginTransaction();
			_db.execSQL("DELETE FROM `rom_list`");
			_db.execSQL("DELETE FROM `rom_patch`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
			// Runs whether or not the deletes succeeded. The checkpoint moves logged pages into
			// the main file, and VACUUM, which cannot run inside a transaction, is skipped while a
			// caller's transaction is still open.
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
		HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
		// Both tables are observed, so queries on them are invalidated after writes; there are no
		// shadow tables or views.
		return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rom_list", "rom_patch");
	}

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
		final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
			@Override
			public void createAllTables(SupportSQLiteDatabase _db) {
				// name is the primary key, so two rows with the same name cannot coexist in one
				// table, and both columns reject null.
				_db.execSQL("CREATE TABLE IF NOT EXISTS `rom_list` (`name` TEXT NOT NULL, `uri` TEXT NOT NULL, PRIMARY KEY(`name`))");
				_db.execSQL("CREATE TABLE IF NOT EXISTS `rom_patch` (`name` TEXT NOT NULL, `uri` TEXT NOT NULL, PRIMARY KEY(`name`))");
				_db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				// On each open, Room compares this stored value with the identity hash given to
				// RoomOpenHelper below.
				_db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a6619acee78650ff0576e322db8c8718')");
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase _db) {
				_db.execSQL("DROP TABLE IF EXISTS `rom_list`");
				_db.execSQL("DROP TABLE IF EXISTS `rom_patch`");
				// Callbacks hear of the destructive migration only after both tables are gone.
				List<? extends RoomDatabase.Callback> _callbacks = RomDatabase_Impl.this.mCallbacks;
				if (_callbacks != null) {
					for (RoomDatabase.Callback _callback : _callbacks) {
						_callback.onDestructiveMigration(_db);
					}
				}
			}

			@Override
			public void onCreate(SupportSQLiteDatabase _db) {
				List<? extends RoomDatabase.Callback> _callbacks = RomDatabase_Impl.this.mCallbacks;
				if (_callbacks != null) {
					for (RoomDatabase.Callback _callback : _callbacks) {
						_callback.onCreate(_db);
					}
				}
			}

			@Override
			public void onOpen(SupportSQLiteDatabase _db) {
				// The connection is stored before the tracker is set up and before the callbacks
				// run, so both can use it.
				RomDatabase_Impl.this.mDatabase = _db;
				RomDatabase_Impl.this.internalInitInvalidationTracker(_db);
				List<? extends RoomDatabase.Callback> _callbacks = RomDatabase_Impl.this.mCallbacks;
				if (_callbacks != null) {
					for (RoomDatabase.Callback _callback : _callbacks) {
						_callback.onOpen(_db);
					}
				}
			}

			@Override
			public void onPostMigrate(SupportSQLiteDatabase _db) {
			}

			@Override
			public void onPreMigrate(SupportSQLiteDatabase _db) {
				DBUtil.dropFtsSyncTriggers(_db);
			}

			@Override
			public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
				final HashMap<String, TableInfo.Column> _columnsRomList = new HashMap<String, TableInfo.Column>(2);
				// The arguments are name, type, not-null, primary-key position, default and
				// origin. name is key column 1, and uri, at position 0, is not part of the key.
				_columnsRomList.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
				_columnsRomList.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, 1));
				final HashSet<TableInfo.ForeignKey> _foreignKeysRomList = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesRomList = new HashSet<TableInfo.Index>(0);
				final TableInfo _infoRomList = new TableInfo("rom_list", _columnsRomList, _foreignKeysRomList, _indicesRomList);
				final TableInfo _existingRomList = TableInfo.read(_db, "rom_list");
				// Any difference in columns, keys or indices fails the open, with the expected and
				// found shapes in the message.
				if (!_infoRomList.equals(_existingRomList)) {
					return new RoomOpenHelper.ValidationResult(false, "rom_list(com.zalvevik.gbc.db.RomEntry).\n"
						+ " Expected:\n" + _infoRomList + "\n"
						+ " Found:\n" + _existingRomList);
				}
				final HashMap<String, TableInfo.Column> _columnsRomPatch = new HashMap<String, TableInfo.Column>(2);
				_columnsRomPatch.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
				_columnsRomPatch.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, 1));
				final HashSet<TableInfo.ForeignKey> _foreignKeysRomPatch = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesRomPatch = new HashSet<TableInfo.Index>(0);
				final TableInfo _infoRomPatch = new TableInfo("rom_patch", _columnsRomPatch, _foreignKeysRomPatch, _indicesRomPatch);
				final TableInfo _existingRomPatch = TableInfo.read(_db, "rom_patch");
				if (!_infoRomPatch.equals(_existingRomPatch)) {
					return new RoomOpenHelper.ValidationResult(false, "rom_patch(com.zalvevik.gbc.db.RomPatchEntry).\n"
						+ " Expected:\n" + _infoRomPatch + "\n"
						+ " Found:\n" + _existingRomPatch);
				}
				return new RoomOpenHelper.ValidationResult(true, null);
			}
		}, "a6619acee78650ff0576e322db8c8718", "911200f753ae16516202864445ffae2f");
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
				.name(configuration.name)
				.callback(_openCallback)
				.build();
		// The helper opens the file named in the configuration, which is rom_database when built
		// through RomDatabase, with the callback above.
		return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
	}

	@Override
	public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
		// No automatic migrations or specs are declared.
		return new ArrayList<>();
	}

	@Override
	public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
		return new HashSet<>();
	}

	@Override
	protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
		// Lists, for each DAO, the type converters it needs, so Room can check them against the
		// converters supplied to the builder.
		final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
		_typeConvertersMap.put(RomListDao.class, RomListDaoImpl.getRequiredConverters());
		_typeConvertersMap.put(RomPatchDao.class, RomPatchDaoImpl.getRequiredConverters());
		return _typeConvertersMap;
	}
}
