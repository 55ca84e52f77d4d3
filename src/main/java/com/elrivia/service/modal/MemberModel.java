/*
 * Carries one member record read from JSON. Every field is a public string filled by Gson under
 * the key in its @SerializedName, except history, which nests further records of this same shape.
 * The test fields repeat one group of four: the test value, its prescribed date, the uploaded file
 * name and its upload time, with the chest X-ray adding a second file and time for its report. No
 * constructor or methods are declared, so Gson fills the fields directly, and any key absent from
 * the JSON leaves its field null.
 */
package com.elrivia.service.modal;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MemberModel implements Serializable {
    @SerializedName("pid")
    public String pid;
    @SerializedName("PatientName")
    public String patientName;
    @SerializedName("lname")
    public String lastName;

    @SerializedName("marital_status")
    public String marital_status;

    @SerializedName("Age")
    public String age;
    @SerializedName("Gender")
    public String gender;
    @SerializedName("visit_no")
    public String visitNo;
    @SerializedName("risk_factor")
    public String riskFactor;
    @SerializedName("risk_factor_codes")
    public String riskFactorCodes;
    @SerializedName("symptoms")
    public String symptoms;

    @SerializedName("symptoms_codes")
    public String symptomsCodes;
    @SerializedName("contact_added_date")
    public String contactAddedDate;
    @SerializedName("symptoms_added_date")
    public String symptomsAddedDate;
    @SerializedName("gender_name")
    public String genderName;
    @SerializedName("index_full_info")
    public String indexFullInfo;
    /**
     * Recursive list of earlier records with the same layout; it is null when the key is missing,
     * so callers must check before iterating, and each nested entry may carry its own history.
     */
    @SerializedName("history")
    public List<MemberModel> history;

    @SerializedName("prescription_file")
    public String prescriptionFile;
    @SerializedName("prescription_upload_date")
    public String prescriptionUploadDate;

    @SerializedName("prescription_report_file")
    public String prescriptionReportFile;
    @SerializedName("prescription_report_upload_date")
    public String prescriptionReportDate;


    /**
     * This and the following test groups share the four-key pattern: test value, prescribed date,
     * uploaded file name, upload time.
     */
    @SerializedName("cbc")
    public String cbc;
    @SerializedName("cbc_prescribed_date")
    public String cbcDate;
    @SerializedName("cbc_filename")
    public String cbcReport;
    @SerializedName("cbc_uploadtime")
    public String cbcReportDate;

    @SerializedName("kft")
    public String kft;
    @SerializedName("kft_prescribed_date")
    public String kftDate;
    @SerializedName("kft_filename")
    public String kftReport;
    @SerializedName("kft_uploadtime")
    public String kftReportDate;

    @SerializedName("lft")
    public String lft;
    @SerializedName("lft_prescribed_date")
    public String lftDate;
    @SerializedName("lft_filename")
    public String lftReport;
    @SerializedName("lft_uploadtime")
    public String lftReportDate;

    @SerializedName("tst")
    public String tst;
    @SerializedName("tst_prescribed_date")
    public String tstDate;
    @SerializedName("tst_filename")
    public String tstReport;
    @SerializedName("tst_uploadtime")
    public String tstReportDate;

    @SerializedName("igra")
    public String igra;
    @SerializedName("igra_prescribed_date")
    public String igraDate;
    @SerializedName("igra_filename")
    public String igraReport;
    @SerializedName("igra_uploadtime")
    public String igraReportDate;


    @SerializedName("cytb")
    public String cytb;
    @SerializedName("cytb_prescribed_date")
    public String cytbDate;
    @SerializedName("cytb_filename")
    public String cytbReport;
    @SerializedName("cytb_uploadtime")
    public String cytbReportDate;


    @SerializedName("blood_sugar")
    public String bloodSugar;
    @SerializedName("blood_sugar_prescribed_date")
    public String bloodSugarDate;
    @SerializedName("blood_sugar_filename")
    public String bloodSugarReport;
    @SerializedName("blood_sugar_uploadtime")
    public String bloodSugarReportDate;


    @SerializedName("chest_xray")
    public String chestXray;
    @SerializedName("chest_xray_prescribed_date")
    public String chestXrayDate;
    /**
     * Unlike the other tests, the chest X-ray keeps two files: the image under chest_xray_filename
     * and the report under chest_xray_report_filename, each with its own upload time.
     */
    @SerializedName("chest_xray_filename")
    public String chestXrayImage;
    @SerializedName("chest_xray_uploadtime")
    public String chestXrayImageDate;
    @SerializedName("chest_xray_report_filename")
    public String chestXrayReport;
    @SerializedName("chest_xray_report_uploadtime")
    public String chestXrayReportDate;



    /**
     * Group for a test outside the named ones, using the same four-key pattern.
     */
    @SerializedName("other_test")
    public String otherTest;
    @SerializedName("other_test_prescribed_date")
    public String otherTestDate;
    @SerializedName("other_test_filename")
    public String otherTestReport;
    @SerializedName("other_test_uploadtime")
    public String otherTestReportDate;

    /**
     * These two keys match the ones in AppointmentModal, so a response shaped for either class
     * fills them alike.
     */
    @SerializedName("medicine_name")
    public String medicineName;

    @SerializedName("alarm_datetime")
    public String alarmDatetime;


}
