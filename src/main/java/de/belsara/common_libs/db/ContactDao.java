/*
 * Room DAO for Contact rows: find returns null for an unknown id, and both writes replace any row
 * that has the same primary key, for one row or a list at once.
 */
package de.belsara.common_libs.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.Contact;

import java.util.List;

@Dao
public interface ContactDao {
    @Query("SELECT * FROM Contact WHERE id = :contactId")
    Contact find(Long contactId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(Contact contact);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Contact> contacts);
}
