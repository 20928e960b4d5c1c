/*
 * Groups a node, area, clinic and doctor as package-private fields.
 */
package ru.norvolin.medi.prod.data.model;

public class Appointment {
    Node node;
    Area area;
    Clinic clinic;
    Doctor doctor;
}
