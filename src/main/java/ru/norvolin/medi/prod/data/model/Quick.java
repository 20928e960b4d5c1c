/*
 * Holds one doctor's display data together with one clinic. It answers whether that clinic's id is
 * among the integers listed in the doctor's spec_top text.
 */
package ru.norvolin.medi.prod.data.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A doctor for a quick appointment, with the clinic of one of the patient's visits to them.
 */
public class Quick {

    private int doctorId;
    private String first_name;
    private String second_name;
    private String photo;
    /**
     * Has no getter and is read only by getTopByClinic. It must not be null, because replace is
     * called on it directly.
     */
    private String spec_top;
    private String spec_name;
    private String clinic;
    /**
     * The id that getTopByClinic looks for in spec_top.
     */
    private int clinicId;

    public Quick(int doctorId, String first_name, String second_name, String photo, String spec_top, String spec_name, String clinic, int clinicId) {
        this.doctorId = doctorId;
        this.first_name = first_name;
        this.second_name = second_name;
        this.photo = photo;
        this.spec_top = spec_top;
        this.spec_name = spec_name;
        this.clinic = clinic;
        this.clinicId = clinicId;
    }

    public int getDoctorId() {
        return doctorId;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getSecond_name() {
        return second_name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public String getClinic() {
        return clinic;
    }

    public int getClinicId() {
        return clinicId;
    }

    /**
     * True when this clinic is in the doctor's top list, parsed from spec_top as in
     * Doctor.getTop: "[3, 17]" gives [3, 17].
     */
    public boolean getTopByClinic() {
        // The split pattern also swallows whitespace around each comma, so "[3 ,17 ]" becomes "3
        // ,17 " and then ["3", "17 "]. "[]" gives [""].
        List<String> myList = Arrays.asList(spec_top.replace("[", "").replace("]", "").split("\\s*,\\s*"));
        List<Integer> topList = new ArrayList<>();
        for (String s : myList) {
            try {
                // Entries that do not parse, such as "" from "[]" or "17 " with a trailing space,
                // are skipped instead of failing the whole check.
                topList.add(Integer.parseInt(s));
            } catch (NumberFormatException nfe) {}
        }
        // clinicId is boxed and compared by Integer.equals, so for "[]" the list is empty and the
        // result is false.
        return topList.contains(clinicId);
    }
}
