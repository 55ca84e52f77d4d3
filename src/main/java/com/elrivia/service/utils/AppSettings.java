package com.elrivia.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrivia.service.modal.login.UserModal;
import com.google.gson.Gson;

/** The app's stored settings: login state, ids, the access token and the doctor's record. */
public class AppSettings {

    private static final String PREFS_NAME = "doctor_app_settings";
    /** The access token; written at login (Methods.saveAppToken) and at sign-up. */
    static final String KEY_ACCESS_TOKEN = "CONDOCTOC_ACCESS_TOKEN";
    private static final String KEY_PERSON_DETAIL = "person_detail";

    private final SharedPreferences mPreferences;

    public AppSettings(Context mContext) {
        mPreferences = mContext.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AppSettings getInstance(Context mContext) {
        return new AppSettings(mContext);
    }

    public void saveString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }

    public String getToken() {
        return getString(KEY_ACCESS_TOKEN);
    }

    public void savePersonDetail(UserModal userModal) {
        saveString(KEY_PERSON_DETAIL, new Gson().toJson(userModal));
    }

    /** The saved doctor record, or an empty one before any was saved. */
    public UserModal getPersonDetail() {
        String json = getString(KEY_PERSON_DETAIL);
        UserModal userModal = json == null ? null : new Gson().fromJson(json, UserModal.class);
        return userModal != null ? userModal : new UserModal();
    }
}
