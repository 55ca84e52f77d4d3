package com.elrivia.service.utils;

/**
 * Server addresses. Callers build {@code mURL + X + "&k=v"}, so every X below already holds the
 * "?action=..." query. DOCTOR_CALL and DOCTOR_AUDIO_CALL are used without mURL and end with
 * "appointment_id=", to which the caller appends the id. LOGOUT_API is POSTed with the action in
 * its JSON body, like the login.
 */
public class URL_Class {

    public static String BASE_URL = "https://api.service.example/";
    public static String mURL = BASE_URL + "api/";

    public static String CHECK_VERSION_URL = mURL + "doctorapi.php?action=check_version";
    public static String APK_DOWNLOAD_URL = BASE_URL + "download/app-release.apk";
    /** The web dashboard shown by WebViewFragment. */
    public static String DASHBOARD_URL = BASE_URL + "dashboard/";

    public static String LOGOUT_API = "doctorapi.php";
    public static String TERMS_CONDITION = "doctorapi.php?action=terms_condition";

    public static String PENDING_APPOINTMENT = "doctorapi.php?action=pending_appointment";
    public static String APPROVE_APPOINTMENT = "doctorapi.php?action=approve_appointment";
    public static String CANCEL_APPOINTMENT = "doctorapi.php?action=cancel_appointment";
    public static String APPROVED_APPOINTMENT_LIST = "doctorapi.php?action=approved_appointment_list";
    public static String COMPLETED_APPOINTMENT_LIST = "doctorapi.php?action=completed_appointment_list";
    public static String APPOINTMENT_DONE = "doctorapi.php?action=appointment_done";

    public static String DOCTOR_TIME_AVAILABILITY = "doctorapi.php?action=doctor_time_availability";
    public static String DOCTOR_TIME_AVAILABILITY_SELECT = "doctorapi.php?action=doctor_time_availability_select";

    public static String PRESCRIPTION_LIST = "doctorapi.php?action=prescription_list";
    public static String PENDING_PRESCRIPTION_LIST = "doctorapi.php?action=pending_prescription_list";
    public static String COMPLETED_PRESCRIPTION_LIST = "doctorapi.php?action=completed_prescription_list";
    /** Medicine-name suggestions of AutocompleteAdapter; the typed text is appended. */
    public static String MEDICINE_SEARCH = BASE_URL + "api/v1/medicines?search=";

    public static String DOCTOR_CALL = mURL + "ivrs.php?action=doctor_call&appointment_id=";
    public static String DOCTOR_AUDIO_CALL = mURL + "ivrs.php?action=doctor_audio_call&appointment_id=";

    /** The whitelist service that WSAddWhitelistNo posts a phone number to. */
    public static String WHITELIST_NUMBER = mURL + "ivrs.php?action=add_whitelist";
}
