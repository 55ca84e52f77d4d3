/*
 * Checks run cheapest first and stop at the first hit: the build tag string, then each listed path
 * in order; false means both found nothing.
 */
package com.elrivia.service.security;

import android.os.Build;

import java.io.File;

/** Root check: a test-keys build, or an su binary or root manager at its Android path. */
public final class RootDetector {

    private static final String[] ROOT_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/su",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup",
            "/system/xbin/daemonsu",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su",
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/system/etc/init.d/99SuperSUDaemon"
    };

    private RootDetector() {
    }

    public static boolean isRooted() {
        String tags = Build.TAGS;
        // A null TAGS skips the tag check rather than failing; the match is a substring, so a tag
        // list such as release-keys,test-keys also counts.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        // Both su binaries and root-manager packages count, and one existing path is enough.
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
