/*
 * An immutable pair of a speciality id and its display name.
 */
package ru.norvolin.medi.prod.data.model;

/**
 * A doctor's speciality: its id and name.
 */
public class Speciality {

    private int id;
    private String specName;

    public Speciality(int id, String specName) {
        this.id = id;
        this.specName = specName;
    }

    public int getId() {
        return id;
    }

    public String getSpecName() {
        return specName;
    }
}
