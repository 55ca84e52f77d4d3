package com.elrivia.service.modal.perscreption;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The prescription the wizard builds step by step and passes on as the "MyClass" extra. M_ID is
 * the server id of a saved prescription; null, "" or "0" means a new one. drugs_Type is "1" when
 * the patient has drug allergies (described in drugs_description), "0" otherwise.
 */
public class MainPrescription implements Serializable {

    private static final long serialVersionUID = 1L;

    public String M_ID;

    public String str_diagnosis = "";

    public String str_description = "";

    public String drugs_description = "";

    public String drugs_Type = "0";

    public String str_special_instruction = "";

    public String str_follow_up = "";

    public String str_full_medicine = "";

    public String str_full_lab_test = "";

    public ArrayList<MedicineDetailsModel> array_medicine = new ArrayList<>();

    public ArrayList<LabTestModel> array_lab_test = new ArrayList<>();
}
