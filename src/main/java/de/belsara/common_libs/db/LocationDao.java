/*
 * Room DAO for Location rows: find returns null for an unknown id, and both writes replace any row
 * that has the same primary key.
 */
package de.belsara.common_libs.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.Location;

import java.util.List;

@Dao
public interface LocationDao {
    @Query("SELECT * FROM Location WHERE id = :locationId")
    Location find(Long locationId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(Location location);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Location> locations);
}
