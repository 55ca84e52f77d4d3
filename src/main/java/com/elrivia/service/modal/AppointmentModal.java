/*
 * Holds one appointment record as plain strings that Gson maps to and from the JSON keys named in
 * each @SerializedName, with @Expose marking every field for a Gson instance built to require that
 * annotation. The four constructors that take arguments form a chain: each shorter one passes its
 * arguments on and fills the fields it lacks with null. Every path therefore ends in the
 * eleven-argument constructor, which is the only one that assigns fields. Being Serializable, a
 * whole instance can travel through Java serialization.
 */
package com.elrivia.service.modal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppointmentModal implements Serializable
{
    /**
     * Fixed version tag for Java serialization; changing it makes earlier serialized instances
     * fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    @Expose
    @SerializedName("Patient_ID")
    private String patientID;

    @Expose
    @SerializedName("Patient_Name")
    private String patientName;

    @Expose
    @SerializedName("Mobile")
    private String mobile;

    @Expose
    @SerializedName("Appointment_Time")
    private String appointmentTime;

    @Expose
    @SerializedName("Appointment_ID")
    private String appointmentID;

    @Expose
    @SerializedName("report")
    private String report;

    @Expose
    @SerializedName("prescription")
    private String prescription;

    @Expose
    @SerializedName("visit_no")
    private String visitNo;


    /**
     * Only the two longest constructors or setStatus fill this; the shorter constructors leave it
     * null.
     */
    @Expose
    @SerializedName("status")
    private String status;


    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    /**
     * Only the eleven-argument constructor or this setter set the value; every shorter constructor
     * leaves it null.
     */
    @Expose
    @SerializedName("medicine_name")
    private String medicineName;

    public String getAlarmDatetime() {
        return alarmDatetime;
    }

    public void setAlarmDatetime(String alarmDatetime) {
        this.alarmDatetime = alarmDatetime;
    }

    @Expose
    @SerializedName("alarm_datetime")
    private String alarmDatetime;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    /**
     * Leaves every field null, so Gson can create an instance here before filling fields from
     * JSON.
     */
    public AppointmentModal() {
    }

    /**
     * Through the chain, prescription, visitNo, status, medicineName and alarmDatetime all end up
     * null.
     */
    public AppointmentModal(String patientID, String patientName, String mobile, String appointmentTime, String appointmentID, String report) {
        this(patientID, patientName, mobile, appointmentTime, appointmentID, report, null, null, null);
    }

    public AppointmentModal(String patientID, String patientName, String mobile, String appointmentTime, String appointmentID, String report, String prescription, String visitNo) {
        this(patientID, patientName, mobile, appointmentTime, appointmentID, report, prescription, visitNo, null);
    }

    /**
     * Forwards null for medicineName and alarmDatetime.
     */
    public AppointmentModal(String patientID, String patientName, String mobile, String appointmentTime, String appointmentID, String report, String prescription, String visitNo, String status) {
        this(patientID, patientName, mobile, appointmentTime, appointmentID, report, prescription, visitNo, status,null,null);
    }

    /**
     * Assigns all eleven fields in parameter order; because every parameter is a String, a caller
     * who swaps two adjacent arguments still compiles and silently stores them in the wrong
     * fields.
     */
    public AppointmentModal(String patientID, String patientName, String mobile, String appointmentTime, String appointmentID, String report, String prescription, String visitNo, String status,String medicineName,String alarmDatetime) {
        this.patientID = patientID;
        this.patientName = patientName;
        this.mobile = mobile;
        this.appointmentTime = appointmentTime;
        this.appointmentID = appointmentID;
        this.report = report;
        this.prescription = prescription;
        this.visitNo = visitNo;
        this.status = status;
        this.medicineName =medicineName;
        this.alarmDatetime =alarmDatetime;
    }

    public String getPatientID() {
        return patientID;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAppointmentTime() {
        return appointmentTime;
    }

    public void setAppointmentTime(String appointmentTime) {
        this.appointmentTime = appointmentTime;
    }

    public String getAppointmentID() {
        return appointmentID;
    }

    public void setAppointmentID(String appointmentID) {
        this.appointmentID = appointmentID;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }

    public String getPrescription() {
        return prescription;
    }

    public void setPrescription(String prescription) {
        this.prescription = prescription;
    }

    public String getVisitNo() {
        return visitNo;
    }

    public void setVisitNo(String visitNo) {
        this.visitNo = visitNo;
    }
}
