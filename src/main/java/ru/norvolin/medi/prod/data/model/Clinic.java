/*
 * An immutable value holding a clinic's id, name, position and address.
 */
package ru.norvolin.medi.prod.data.model;

/**
 * A clinic site with its map position and address.
 */
public class Clinic {

    private int id;
    private String name;
    /**
     * Coordinates are kept as float, which holds about seven significant digits, so further
     * decimals of a coordinate may be rounded.
     */
    private float longitude;
    private float latitude;
    private String address;

    /**
     * Longitude comes before latitude, and both are floats, so swapped arguments still compile.
     */
    public Clinic(int id, String name, float longitude, float latitude, String address) {
        this.id = id;
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public String getAddress() {
        return address;
    }
}
