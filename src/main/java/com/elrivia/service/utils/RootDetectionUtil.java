/*
 * isDeviceRooted short-circuits from cheapest to costliest: the build tag, then the path list,
 * then starting a process, so which runs only when the first two found nothing.
 */
package com.elrivia.service.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Root check: test-keys build, su or Superuser.apk at Android paths, or su found by Android's which. */
public class RootDetectionUtil {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    public static boolean isDeviceRooted() {
        return hasTestKeys() || hasSuFile() || whichFindsSu();
    }

    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        // A null TAGS counts as no test-keys; the match is a substring of the comma-separated tag
        // list.
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasSuFile() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** Runs Android's own /system/xbin/which, so a host's which/su is never consulted. */
    private static boolean whichFindsSu() {
        if (!new File("/system/xbin/which").exists()) {
            return false;
        }
        Process process = null;
        try {
            // The array form starts the binary directly, with no shell parsing the arguments.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // which prints a path when it finds su and nothing otherwise, so any first line means
            // found; empty output makes readLine return null.
            return in.readLine() != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                // destroy ends the child process in every outcome, including after an exception.
                process.destroy();
            }
        }
    }
}
