package com.elrivia.service.modal.perscreption;

import java.io.Serializable;

/**
 * One lab test of a prescription. id and status are "1" for a test loaded from a saved
 * prescription and "" for one added on this device.
 */
public class LabTestModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;

    public String status;

    public String test_name;

    public LabTestModel(String id, String status, String test_name) {
        this.id = id;
        this.status = status;
        this.test_name = test_name;
    }
}
