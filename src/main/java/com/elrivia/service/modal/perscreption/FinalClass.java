package com.elrivia.service.modal.perscreption;

/**
 * State shared between the prescription screens and the screen that opened them from a chat:
 * is_close_prescription asks PrescriptionActivity to close once a prescription is saved, and
 * file_name2 holds the path of the PDF made from it.
 */
public class FinalClass {

    public static boolean is_close_prescription = false;

    public static String file_name1 = "";

    public static String file_name2 = "";
}
