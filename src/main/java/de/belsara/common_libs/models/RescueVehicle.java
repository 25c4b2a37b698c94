/*
 * Vehicle record stored as a Room row and read from JSON. It has a name and a license plate and is
 * tied to a branch only through branchId.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class RescueVehicle {
    /**
     * Null lets Room generate the key; a server id is stored as given.
     */
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private String name;
    private String licensePlate;
    private Long branchId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLicensePlate() { return licensePlate; }
    public void setLicensePlate(String licensePlate) { this.licensePlate = licensePlate; }
    public Long getBranchId() { return branchId; }
    public void setBranchId(Long branchId) { this.branchId = branchId; }
}
