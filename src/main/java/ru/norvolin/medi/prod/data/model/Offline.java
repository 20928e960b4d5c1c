/*
 * An immutable record of one pending offline message. It is built with all twelve values at once
 * and read only through getters. Ids, type, notify and time are ints, while clinic_id, doctor_id
 * and date stay strings.
 */
package ru.norvolin.medi.prod.data.model;

/**
 * A message written without a connection, kept until it can be sent. type 1 is a question,
 * type 2 a review.
 */
public class Offline {

    private int id;
    private int type;
    private int pacient_id;
    private int city_id;
    private int notify;
    private String message;
    private int area_id;
    private int node_id;
    /**
     * These two ids are Strings while the other ids are ints, matching the TEXT columns of the
     * offline table.
     */
    private String clinic_id;
    private String doctor_id;
    private String date;
    private int time;

    /**
     * Arguments follow the field order. Neighbouring parameters of the same type, such as
     * pacient_id, city_id and notify, or clinic_id, doctor_id and date, compile even when swapped.
     */
    public Offline(int id, int type, int pacient_id, int city_id, int notify, String message, int area_id, int node_id,
                   String clinic_id, String doctor_id, String date, int time) {
        this.id = id;
        this.type = type;
        this.pacient_id = pacient_id;
        this.city_id = city_id;
        this.notify = notify;
        this.message = message;
        this.area_id = area_id;
        this.node_id = node_id;
        this.clinic_id = clinic_id;
        this.doctor_id = doctor_id;
        this.date = date;
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getPacient_id() {
        return pacient_id;
    }

    public int getCity_id() {
        return city_id;
    }

    public int getNotify() {
        return notify;
    }

    public String getMessage() {
        return message;
    }

    public int getArea_id() {
        return area_id;
    }

    public int getNode_id() {
        return node_id;
    }

    public String getClinic_id() {
        return clinic_id;
    }

    public String getDoctor_id() {
        return doctor_id;
    }

    public String getDate() {
        return date;
    }

    public int getTime() {
        return time;
    }
}
