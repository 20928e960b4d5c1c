/*
 * Holds one journal record as a serializable bean: doctor name parts, image, specialization,
 * degree, clinic, node, integer flags, ids and a begin time in epoch seconds. The constructor
 * turns begin into a GMT calendar once, and getYear and getYearStr read from it. The ...ForVisit
 * getters turn null or empty text into "" for display. getTop parses the top text into clinic ids,
 * and getTopByClinic checks the record's own clinic id against them.
 */
package ru.norvolin.medi.prod.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Journal implements Serializable {
    private int id;
    private int dismiss;
    private String name;
    private String secondName;
    private int interval;
    private int begin;
    private String image;
    private String specName;
    private int specId;
    private String top;
    private String clinic;
    /**
     * nodeName is public, so code can read or write it directly as well as through getNodeName.
     */
    public String nodeName;
    private int nodeId;
    private int assessed;
    private int cancel;
    private int isRequest;
    private int doctorId;
    private int clinicId;
    private int offline;
    /**
     * Final and built only in the constructor, so a later setBegin leaves getYear reporting the
     * original year.
     */
    private final Calendar calendar;
    private int areaId;
    private int msiteId;
    private String recommend;
    private String degree;
    private int is_remote;
    private int is_active;
    private int is_invite;
    private long ttl;

    public String getNodeName() {
        return nodeName;
    }

    public Journal(int id, int dismiss, String name, String secondName, int interval, int begin, String image, String specName, int specId, String top, String clinic, int assessed, int cancel, int isRequest, int doctorId, int clinicId, int nodeId, String nodeName, int offline, int areaId, int msiteId, String recommend, String degree,  int is_remote, int is_active, int is_invite, long ttl) {
        this.id = id;
        this.dismiss = dismiss;
        this.name = name;
        this.secondName = secondName;
        this.interval = interval;
        this.begin = begin;
        this.image = image;
        this.specName = specName;
        this.specId = specId;
        this.top = top;
        this.clinic = clinic;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.assessed = assessed;
        this.cancel = cancel;
        this.isRequest = isRequest;
        this.is_remote = is_remote;
        this.is_active = is_active;
        this.is_invite = is_invite;
        this.ttl = ttl;
        this.doctorId = doctorId;
        this.clinicId = clinicId;
        this.offline = offline;
        this.areaId = areaId;
        this.msiteId = msiteId;
        this.recommend = recommend;
        this.degree = degree;

        // begin is in seconds, so it is multiplied by 1000L as a long, which avoids int overflow;
        // e.g. begin 60 becomes 60000 ms.
        Date beginDate = new Date(getBegin() * 1000L);
        calendar = Calendar.getInstance();
        calendar.setTime(beginDate);
        // The zone is set after setTime, which keeps the instant and only changes how fields such
        // as YEAR are read, so the year is the GMT one.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));

    }

    public int getSpecId() {
        return specId;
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

    public String getName() {
        return name;
    }

    public String getNameForVisit() {
        // Returns "" for a null or empty name and otherwise the name itself; the "%s" format
        // leaves it unchanged.
        return (getName()==null || getName().equals(""))?"":String.format("%s", getName());
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSecondName() {
        return secondName;
    }

    public String getSecondNameForVisit() {
        return (getSecondName()==null || getSecondName().equals(""))?"":getSecondName();
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public String getImage() {
        return image;
    }


    public String getImageForVisit() {
        return getImage()==null || getImage().equals("")?"":getImage();
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSpecName() {
        return specName;
    }

    public void setSpecName(String specName) {
        this.specName = specName;
    }

    public String getSpecNameForVisit() {
        // A null or empty specName gives ""; otherwise a non-empty degree is appended after a
        // comma, e.g. "Surgeon" and "PhD" give "Surgeon, PhD". Degree must be non-null here
        // because isEmpty is called on it.
        if (getSpecName()==null || getSpecName().equals("")) {
            return "";
        } else {
            String degree = getDegree();
            String d = !degree.isEmpty() ? (", " + degree) : "";
            return (getSpecName() + d);
        }
    }

    public String getDegree() {
        return degree;
    }

    public List<Integer> getTop() {
        // Parses the same way as Doctor.getTop: it removes brackets, splits on commas with
        // surrounding whitespace and drops pieces that are not integers; top must be non-null.
        List<String> myList = Arrays.asList(top.replace("[", "").replace("]", "").split("\\s*,\\s*"));
        List<Integer> topList = new ArrayList<>();
        for (String s: myList) {
            try {
                topList.add(Integer.parseInt(s));
            } catch (NumberFormatException nfe) {}
        }
        return topList;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public Boolean getTopByClinic() {
        // True only when this record's clinicId appears in the parsed list, e.g. top "[2, 9]" with
        // clinicId 9 gives true, while "[]" gives false for every clinic.
        return getTop().contains(getClinicId());
    }

    public int getAreaId() {
        return areaId;
    }

    public int getMsiteId() {
        return msiteId;
    }

    public String getRecommend() {
        return recommend;
    }

    public String getClinic() {
        return clinic;
    }

    public String getClinicForVisit() {
        return getClinic()==null || getClinic().equals("")?"":getClinic();
    }


    public void setClinic(String clinic) {
        this.clinic = clinic;
    }

    public int getAssessed() {
        return assessed;
    }

    public void setAssessed(int assessed) {
        this.assessed = assessed;
    }

    public int getCancel() {
        return cancel;
    }

    public void setCancel(int cancel) {
        this.cancel = cancel;
    }

    public int getIsRequest() {
        return isRequest;
    }

    public int getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(int doctorId) {
        this.doctorId = doctorId;
    }

    public int getClinicId() {
        return clinicId;
    }

    public void setClinicId(int clinicId) {
        this.clinicId = clinicId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public int getOffline() {
        return offline;
    }

    public void setOffline(int offline) {
        this.offline = offline;
    }

    /**
     * Gives the year of the begin instant in GMT, taken from the calendar fixed at construction.
     */
    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public String getYearStr() {
        return String.valueOf(getYear());
    }

    public int getIsRemote() {
        return is_remote;
    }

    public void setIsRemote(int is_remote) {
        this.is_remote = is_remote;
    }

    public int getIsActive() {
        return is_active;
    }

    public void setIsActive(int is_active) {
        this.is_active = is_active;
    }

    public void setIsInvite(int is_invite) {
        this.is_invite = is_invite;
    }

    public int getIsInvite() {
        return is_invite;
    }

    /**
     * Takes an int although ttl is stored as a long, so the value is widened.
     */
    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public long getTtl() {
        return ttl;
    }
}
