/*
 * Holds one read-only schedule entry: clinic, date, description, title and boxed integer fields
 * for vacation, order, patient and type. The constructor sets all of them once, and no setters
 * exist.
 */
package ru.norvolin.medi.prod.data.model;

public class Schedule {
    private String sh_clinic;
    private long sh_date;
    private String sh_desc;
    /**
     * The Integer fields are boxed and may be null, so callers must check before unboxing the
     * results of getIs_vacation, getOrder, getPatient_id or getType.
     */
    private Integer is_vacation;
    private Integer sh_order;
    private Integer pacient_id;
    private String sh_title;
    private Integer sh_type;

    public Schedule(String sh_clinic, long sh_date, String sh_desc, Integer is_vacation, Integer sh_order, Integer pacient_id, String sh_title, Integer sh_type) {
        this.sh_clinic = sh_clinic;
        this.sh_date = sh_date;
        this.sh_desc = sh_desc;
        this.is_vacation = is_vacation;
        this.sh_order = sh_order;
        this.pacient_id = pacient_id;
        this.sh_title = sh_title;
        this.sh_type = sh_type;
    }

    public String getTitle() {
        return sh_title;
    }

    public String getDesc() {
        return sh_desc;
    }

    public String getClinic() {
        return sh_clinic;
    }

    public Integer getType() {
        return sh_type;
    }

    public Integer getIs_vacation() {
        return is_vacation;
    }

    public Integer getOrder() {
        return sh_order;
    }

    public Integer getPatient_id() { return pacient_id; }

    public long getDate() {
        return sh_date;
    }
}
