package com.elrivia.service.modal.perscreption;

/**
 * A medicine of the local list kept by DatabaseHelper: its brand name and its composition.
 */
public class Medicine {

    public String MEDICINE_C_NAME;

    public String MEDICINE_C_COM;
}
