package com.elrivia.service.modal.perscreption;

import java.util.List;

/**
 * Reply of getPerscerption: {"messages": "success", "data": {"prescription": [...]}}, one
 * PrescriptionModal per saved prescription of the doctor.
 */
public class PercerptionData {

    public String messages;

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private List<PrescriptionModal> prescription;

        public List<PrescriptionModal> getPrescription() {
            return prescription;
        }
    }
}
