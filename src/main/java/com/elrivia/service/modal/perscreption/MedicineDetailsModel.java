package com.elrivia.service.modal.perscreption;

import java.io.Serializable;

/**
 * One medicine line of a prescription. id and status are "1" for a line loaded from a saved
 * prescription and "" for one added on this device. med_issyrup holds the form (Tab, Cap, Syrup,
 * ...) and med_syrpvalue the syrup quantity.
 */
public class MedicineDetailsModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;

    public String status;

    public String med_name;

    public String med_detail;

    public String med_dos;

    public String med_instruction;

    public String med_daytype;

    public String med_noofdays;

    public String med_issyrup;

    public String med_syrpvalue;

    public MedicineDetailsModel(String id, String status, String med_name, String med_detail, String med_dos, String med_instruction, String med_daytype, String med_noofdays, String med_issyrup, String med_syrpvalue) {
        this.id = id;
        this.status = status;
        this.med_name = med_name;
        this.med_detail = med_detail;
        this.med_dos = med_dos;
        this.med_instruction = med_instruction;
        this.med_daytype = med_daytype;
        this.med_noofdays = med_noofdays;
        this.med_issyrup = med_issyrup;
        this.med_syrpvalue = med_syrpvalue;
    }
}
