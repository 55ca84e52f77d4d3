package com.elrivia.service.utils;

import android.content.Context;

/** The app token the OTP login hands out; kept where AppSettings.getToken() reads it. */
public class Methods {

    public static void saveAppToken(Context mContext, String token) {
        new AppSettings(mContext).saveString(AppSettings.KEY_ACCESS_TOKEN, token);
    }

    public static String getAppToken(Context mContext) {
        return new AppSettings(mContext).getToken();
    }

    public static void clearAppToken(Context mContext) {
        new AppSettings(mContext).remove(AppSettings.KEY_ACCESS_TOKEN);
    }
}
