/*
 * Holds one doctor's profile as a serializable bean of ids, name parts, photo, specialization and
 * degree, with getters and setters for most fields. getTop parses the spec_top text into a list of
 * clinic ids, and both getTopByClinic overloads build on that list, while getFullName joins the
 * first and middle names.
 */
package ru.norvolin.medi.prod.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Doctor implements Serializable {
    private int id;
    private int dismiss;
    private String first_name;
    private String second_name;
    private String middle_name;
    private String photo;
    private String spec_top;
    private String spec_name;
    private int spec_id;
    private String degree;

    public Doctor(int id, int dismiss, String first_name, String second_name, String middle_name, String photo, String spec_top, String spec_name, int spec_id, String degree) {
        this.id = id;
        this.dismiss = dismiss;
        this.first_name = first_name;
        this.second_name = second_name;
        this.middle_name = middle_name;
        this.photo = photo;
        this.spec_top = spec_top;
        this.spec_name = spec_name;
        this.spec_id = spec_id;
        this.degree = degree;
    }



    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDismiss() {
        return dismiss;
    }

    public void setDismiss(int dismiss) {
        this.dismiss = dismiss;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getSecond_name() {
        return second_name;
    }

    public void setSecond_name(String second_name) {
        this.second_name = second_name;
    }

    public String getMiddle_name() {
        return middle_name;
    }

    public void setMiddle_name(String middle_name) {
        this.middle_name = middle_name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getSpec_top() {
        return spec_top;
    }

    public void setSpec_top(String spec_top) {
        this.spec_top = spec_top;
    }

    public List<Integer> getTop() {
        // Strips all square brackets, then splits on commas with any surrounding whitespace, so
        // "[3, 7,12]" becomes "3", "7" and "12"; spec_top must be non-null here.
        List<String> myList = Arrays.asList(spec_top.replace("[", "").replace("]", "").split("\\s*,\\s*"));
        List<Integer> topList = new ArrayList<>();
        for (String s: myList) {
            try {
                // Pieces that are not integers are skipped by the empty catch, such as the single
                // empty piece left by "[]" or "", so that input gives an empty list.
                topList.add(Integer.parseInt(s));
            } catch (NumberFormatException nfe) {}
        }
        return topList;
    }

    /**
     * если врач находится в каком-нибудь ТОПе
     * @return boolean
     */
    public boolean getTopByClinic() {
        return !getTop().isEmpty();
    }

    public boolean getTopByClinic(int clinicId) {
        // A positive clinic id checks membership in the parsed list, and zero or below falls back
        // to whether the list has any entry, e.g. "[5]" gives true for 5, false for 4 and true for
        // 0.
        if (clinicId > 0){
            return getTop().contains(clinicId);
        }
        return getTopByClinic();
    }

    public String getSpec_name() {
        return spec_name;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public String getDegree() {
        return degree;
    }

    public int getSpec_id() {
        return spec_id;
    }

    public void setSpec_id(int spec_id) {
        this.spec_id = spec_id;
    }

    public String getFullName() {
        // Uses the first and middle names only, and a null part prints as "null".
        return String.format("%s %s", getFirst_name(), getMiddle_name());
    }

}
