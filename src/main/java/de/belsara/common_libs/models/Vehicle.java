/*
 * JSON-mapped vehicle with its identifying data (plate, make, model, colour, VIN) and a nested set
 * of condition flags. Fields hold what the JSON gave, with no checks, and unknown properties are
 * dropped when reading.
 */
package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Vehicle {
    private Long id;
    private String licensePlate;
    private String make;
    private String model;
    private String color;
    private String vin;
    /**
     * May be null, and each flag inside may be null too, meaning unknown.
     */
    private VehicleStatus vehicleStatus;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getLicensePlate() { return licensePlate; }
    public void setLicensePlate(String licensePlate) { this.licensePlate = licensePlate; }
    public String getMake() { return make; }
    public void setMake(String make) { this.make = make; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getVin() { return vin; }
    public void setVin(String vin) { this.vin = vin; }
    public VehicleStatus getVehicleStatus() { return vehicleStatus; }
    public void setVehicleStatus(VehicleStatus vehicleStatus) { this.vehicleStatus = vehicleStatus; }
}
