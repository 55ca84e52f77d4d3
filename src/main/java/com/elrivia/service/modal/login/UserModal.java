/*
 * Holds the signed-in doctor's profile as Gson fills it from the JSON keys matching the field
 * names. It exposes read-only getters and no setters. It is Serializable so a whole profile can be
 * stored or passed in an Intent or Bundle.
 */
package com.elrivia.service.modal.login;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in doctor, as sent under "data.doctor" and kept by AppSettings. Gender is "0" for
 * male and "1" for female; specialityId holds the chosen speciality ids joined by ", ".
 */
public class UserModal implements Serializable {

    /**
     * A fixed serialVersionUID lets a serialized copy still be read after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private String phone;

    private String email;

    private String gender;

    private String city;

    private String experience;

    private String qualification;

    private String designation;

    private String hospitalDetails;

    private String medicalRegistrationId;

    /**
     * specialityId is the joined id string, while speciality holds the matching SpecialityModal
     * objects. Both come from the server and are not derived from each other.
     */
    private String specialityId;

    private List<SpecialityModal> speciality;

    /**
     * These URLs point to the files uploaded through the file parts of completeProfile.
     */
    private String profileImageUrl;

    private String degreeUrl;

    private String idProofUrl;

    private String signatureUrl;

    private String registrationCertificateUrl;

    public String getId() {
        return id;
    }

    /** "" before a profile is stored (the profile form strips "Dr." from it). */
    public String getName() {
        // Only getName replaces null with "", so callers can strip or compare the name before a
        // profile exists; every other getter may return null.
        return name == null ? "" : name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getCity() {
        return city;
    }

    public String getExperience() {
        return experience;
    }

    public String getQualification() {
        return qualification;
    }

    public String getDesignation() {
        return designation;
    }

    public String getHospitalDetails() {
        return hospitalDetails;
    }

    public String getMedicalRegistrationId() {
        return medicalRegistrationId;
    }

    public String getSpecialityId() {
        return specialityId;
    }

    public List<SpecialityModal> getSpeciality() {
        return speciality;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getDegreeUrl() {
        return degreeUrl;
    }

    public String getIdProofUrl() {
        return idProofUrl;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    public String getRegistrationCertificateUrl() {
        return registrationCertificateUrl;
    }
}
