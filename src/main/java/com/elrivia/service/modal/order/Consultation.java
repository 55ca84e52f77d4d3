package com.elrivia.service.modal.order;

import java.io.Serializable;

/**
 * A patient's consultation request: who asks (patient), for which speciality, with what
 * description, when, and how far it is paid. gender is "0" for male, anything else female.
 */
public class Consultation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String patientName;

    private String patientAge;

    private String gender;

    private String description;

    private String createdAt;

    private String paymentStatus;

    private Speciality speciality;

    private Patient patient;

    public String getPatientName() {
        return patientName;
    }

    public String getPatientAge() {
        return patientAge;
    }

    public String getGender() {
        return gender;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public Speciality getSpeciality() {
        return speciality;
    }

    public Patient getPatient() {
        return patient;
    }

    /**
     * The patient who asked for the consultation.
     */
    public static class Patient implements Serializable {

        private static final long serialVersionUID = 1L;

        private String phone;

        private String profileImageUrl;

        public String getPhone() {
            return phone;
        }

        public String getProfileImageUrl() {
            return profileImageUrl;
        }
    }
}
