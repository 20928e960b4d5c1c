/*
 * Holds one area's id and name, plus a list of specialities that callers can grow with
 * addSpeciality.
 */
package ru.norvolin.medi.prod.data.model;

import java.util.ArrayList;

/**
 * An area (a clinic department) with the specialities found under it.
 */
public class Area {

    private int id;
    private String name;
    private ArrayList<Speciality> specialities;

    public Area(int id, String name) {
        // Starts with an empty list, so addSpeciality can be called straight away.
        this(id, name, new ArrayList<>());
    }

    public Area(int id, String name, ArrayList<Speciality> specialities) {
        this.id = id;
        this.name = name;
        this.specialities = specialities;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so any change the caller makes shows up in this Area.
     */
    public ArrayList<Speciality> getSpecialities() {
        return specialities;
    }

    public void addSpeciality(Speciality speciality) {
        specialities.add(speciality);
    }
}
