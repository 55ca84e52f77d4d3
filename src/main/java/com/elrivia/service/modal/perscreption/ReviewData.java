package com.elrivia.service.modal.perscreption;

import java.io.Serializable;

/**
 * Doctor and patient details printed on the prescription in the chat flow ("review_data" extra).
 * pat_sex is "0" for male and "1" for female; doc_signature is the URI of the signature image.
 * Outside the chat flow an empty one is used.
 */
public class ReviewData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String doctor_name;

    public String degree;

    public String mci_number;

    public String hospital_details;

    public String address;

    public String doc_signature;

    public String pat_name;

    public String pat_age;

    public String pat_sex;

    public String pat_serial_number;
}
