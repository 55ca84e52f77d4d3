package com.elrivia.service.modal;

import java.io.Serializable;

/**
 * Bundles the strings needed for one uploaded report: its URL, four info strings and the contact's
 * pid. It is Serializable, so a whole instance can pass through Java serialization.
 */
public class ReportData implements Serializable {

    public String url;
    public String indexInfo;
    public String contactInfo;
    public String testInfo;
    public String uploadInfo;

    public String contactPid;

    public ReportData(String url, String indexInfo, String contactInfo, String testInfo,String uploadInfo,String contactPid) {
        this.url = url;
        this.indexInfo = indexInfo;
        this.contactInfo = contactInfo;
        this.testInfo = testInfo;
        this.uploadInfo = uploadInfo;
        this.contactPid = contactPid;
    }
}
