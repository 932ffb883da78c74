/*
 * Declares the rom_list operations: an insert that replaces a conflicting row, all entries sorted
 * by name, lookup of one entry by name, and delete by name.
 */
package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zalvevik.gbc.db.RomEntry;

import java.util.List;

@Dao
public interface RomListDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insert(RomEntry entry);

	@Query("SELECT * FROM rom_list ORDER BY name")
	List<RomEntry> getAll();

	@Query("SELECT * FROM rom_list WHERE name = :name")
	RomEntry find(String name);

	@Query("DELETE FROM rom_list WHERE name = :name")
	void delete(String name);
}
