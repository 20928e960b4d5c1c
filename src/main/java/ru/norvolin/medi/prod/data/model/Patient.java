/*
 * Holds one patient's account data as a mutable bean of ids, phone, first and middle names,
 * region, discount, age and four Boolean flags. getPhoneWithoutSeven derives the phone minus its
 * first character, and getFullName joins the first and middle names.
 */
package ru.norvolin.medi.prod.data.model;

public class Patient {

    private int id;
    private int pnId;
    private String phone;
    private String firstName;
    private String middleName;
    private int regionId;
    private int discount;
    private int age;
    /**
     * These flags are boxed Booleans and may be null, so callers must check before unboxing them
     * in a condition.
     */
    private Boolean active;
    private Boolean appointment;
    private Boolean question;
    private Boolean review;

    /**
     * The parameters take question and review before appointment, while the fields are declared as
     * appointment, question, review; callers must pass the values in parameter order.
     */
    public Patient(int id, int pnId, String phone, String firstName, String middleName, int regionId, int discount, int age, Boolean active, Boolean question, Boolean review, Boolean appointment) {
        this.id = id;
        this.pnId = pnId;
        this.phone = phone;
        this.firstName = firstName;
        this.middleName = middleName;
        this.regionId = regionId;
        this.discount = discount;
        this.age = age;
        this.active = active;
        this.appointment = appointment;
        this.question = question;
        this.review = review;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPnId() {
        return pnId;
    }

    public void setPnId(int pnId) {
        this.pnId = pnId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneWithoutSeven() {
        // Drops exactly the first character whatever it is, e.g. "7123" gives "123"; phone must be
        // non-null and non-empty, or substring throws.
        return phone.substring(1);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }


    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }


    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getAppointment() {
        return appointment;
    }

    public void setAppointment(Boolean appointment) {
        this.appointment = appointment;
    }

    public Boolean getQuestion() {
        return question;
    }

    public void setQuestion(Boolean question) {
        this.question = question;
    }

    public Boolean getReview() {
        return review;
    }

    public void setReview(Boolean review) {
        this.review = review;
    }

    public String getFullName() {
        // Joins the first and middle names with a space, and a null part prints as "null".
        return String.format("%s %s", getFirstName(), getMiddleName());
    }

}
