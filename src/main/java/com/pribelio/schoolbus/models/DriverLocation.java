/*
 * Holds one bus position as two doubles, each read and written through its own getter and setter;
 * both stay 0.0 until a setter fills them.
 */
package com.pribelio.schoolbus.models;

// A bus position, as <schoolCode>/Drivers/<uid>/myLocation/location holds it.
public class DriverLocation {
    private double driverLatitude;
    private double driverLongitude;

    public double getDriverLatitude() {
        return driverLatitude;
    }

    public void setDriverLatitude(double driverLatitude) {
        this.driverLatitude = driverLatitude;
    }

    public double getDriverLongitude() {
        return driverLongitude;
    }

    public void setDriverLongitude(double driverLongitude) {
        this.driverLongitude = driverLongitude;
    }
}
