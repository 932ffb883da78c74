/*
 * Declares the rom_patch operations: an insert that replaces a conflicting row, lookup of one
 * entry by name, and delete by name.
 */
package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zalvevik.gbc.db.RomPatchEntry;

@Dao
public interface RomPatchDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insert(RomPatchEntry entry);

	@Query("SELECT * FROM rom_patch WHERE name = :name")
	RomPatchEntry find(String name);

	@Query("DELETE FROM rom_patch WHERE name = :name")
	void delete(String name);
}
