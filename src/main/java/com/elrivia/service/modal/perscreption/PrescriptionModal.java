package com.elrivia.service.modal.perscreption;

/**
 * One saved prescription as the server sends it. medicine and labTest are strings that hold JSON
 * array text, e.g. "[{\"test_name\":\"CBC\"}]"; isDrugAllergies is "1" for yes and "0" for no.
 */
public class PrescriptionModal {

    private String id;

    private String diagnosis;

    private String description;

    private String specialInstruction;

    private String followUp;

    private String drugAllergies;

    private String isDrugAllergies;

    private String medicine;

    private String labTest;

    public String getId() {
        return id;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public String getDescription() {
        return description;
    }

    public String getSpecialInstruction() {
        return specialInstruction;
    }

    public String getFollowUp() {
        return followUp;
    }

    public String getDrugAllergies() {
        return drugAllergies;
    }

    public String getIsDrugAllergies() {
        return isDrugAllergies;
    }

    public String getMedicine() {
        return medicine;
    }

    public String getLabTest() {
        return labTest;
    }
}
