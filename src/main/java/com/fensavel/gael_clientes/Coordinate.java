/*
 * Holds a latitude/longitude pair in public mutable fields; the package-private constructor limits
 * creation to this package.
 */
package com.fensavel.gael_clientes;

public class Coordinate {
    // point coordinates
    public double latitude, longitude;

    /**
     * Constructor
     * @param latitude
     * @param longitude
     */
    Coordinate(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
