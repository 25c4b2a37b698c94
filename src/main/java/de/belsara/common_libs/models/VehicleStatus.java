/*
 * Public Boolean fields rather than primitives let JSON keep a missing flag as null, distinct from
 * false.
 */
package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Condition flags of a vehicle (null = unknown). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleStatus {
    public Boolean needsCrane;
    public Boolean keyAvailable;
    public Boolean isBurntVehicle;
    public Boolean isLoadedVehicle;
    public Boolean isMovingVehicle;
    public Boolean isTrailerAttached;
    public Boolean locationCleaningNeeded;
}
