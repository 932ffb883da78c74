/*
 * Shared Room access for tables of a name and a Uri, with the table name put into each SQL string.
 * Subclasses only build an entry from a name and Uri and read them back: insert binds through
 * nameOf and uriOf, and query maps each row through create. Writes run in their own transaction on
 * statements prepared once per instance.
 */
package dao;

import android.database.Cursor;
import android.net.Uri;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/** Room access to a table of names with their Uris, the shape rom_list and rom_patch share. */
abstract class NamedUriTable<T> {
	private final RoomDatabase database;

	private final EntityInsertionAdapter<T> insertionAdapter;

	private final SharedSQLiteStatement deleteStatement;

	private final String table;

	NamedUriTable(RoomDatabase database, String table) {
		this.database = database;
		this.table = table;
		this.insertionAdapter = new EntityInsertionAdapter<T>(database) {
			@Override
			protected String createQuery() {
				return "INSERT OR REPLACE INTO `" + table + "` (`name`,`uri`) VALUES (?,?)";
			}

			@Override
			protected void bind(SupportSQLiteStatement statement, T entity) {
				// The Uri is stored as its string form, which query turns back into a Uri with
				// Uri.parse.
				statement.bindString(1, nameOf(entity));
				statement.bindString(2, uriOf(entity).toString());
			}
		};
		this.deleteStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM " + table + " WHERE name = ?";
			}
		};
	}

	public void insert(T entry) {
		database.assertNotSuspendingTransaction();
		database.beginTransaction();
		try {
			insertionAdapter.insert(entry);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public List<T> getAll() {
		return query(RoomSQLiteQuery.acquire("SELECT * FROM " + table + " ORDER BY name", 0));
	}

	public T find(String name) {
		RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM " + table + " WHERE name = ?", 1);
		statement.bindString(1, name);
		List<T> found = query(statement);
		// Returns the first matching row, or null when none match.
		return found.isEmpty() ? null : found.get(0);
	}

	public void delete(String name) {
		database.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = deleteStatement.acquire();
		statement.bindString(1, name);
		database.beginTransaction();
		try {
			statement.executeUpdateDelete();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			// The statement is handed back only after the transaction ends, even if the delete
			// throws.
			deleteStatement.release(statement);
		}
	}

	private List<T> query(RoomSQLiteQuery statement) {
		database.assertNotSuspendingTransaction();
		try (Cursor cursor = DBUtil.query(database, statement, false, null)) {
			List<T> result = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				// Column 0 is read as the name and column 1 as the Uri, so SELECT * relies on that
				// column order.
				result.add(create(cursor.getString(0), Uri.parse(cursor.getString(1))));
			}
			return result;
		} finally {
			// Released in finally, so the pooled query is returned even if mapping throws.
			statement.release();
		}
	}

	protected abstract T create(String name, Uri uri);

	protected abstract String nameOf(T entry);

	protected abstract Uri uriOf(T entry);
}
