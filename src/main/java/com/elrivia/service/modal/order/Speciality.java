package com.elrivia.service.modal.order;

import java.io.Serializable;

/**
 * The speciality a consultation was requested for.
 */
public class Speciality implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    public String getTitle() {
        return title;
    }
}
