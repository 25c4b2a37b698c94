/*
 * Room data access for rescue vehicles: a live lookup by id, a blocking list sorted by name, and a
 * bulk insert that replaces rows with an existing key.
 */
package de.belsara.common_libs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.RescueVehicle;

import java.util.List;

@Dao
public interface RescueVehicleDao {
    @Query("SELECT * FROM RescueVehicle WHERE id = :rescueVehicleId")
    LiveData<RescueVehicle> findAsync(Long rescueVehicleId);

    /**
     * Blocking; call it off the main thread.
     */
    @Query("SELECT * FROM RescueVehicle ORDER BY name")
    List<RescueVehicle> loadAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<RescueVehicle> rescueVehicles);
}
