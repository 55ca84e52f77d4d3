/*
 * Returns true on the first listed path that exists; the mount-table scan through NativeSecurity
 * runs only when none of them does.
 */
package com.elrivia.service.security;

import java.io.File;

/** Magisk check: its files at their Android paths, or a magisk mount in this process. */
public final class MagiskDetector {

    private static final String[] MAGISK_PATHS = {
            "/sbin/.magisk",
            "/sbin/magisk",
            "/system/bin/magisk",
            "/system/xbin/magisk",
            "/data/adb/magisk",
            "/data/adb/magisk.db",
            "/data/adb/modules",
            "/cache/.disable_magisk",
            "/dev/.magisk.unblock",
            "/debug_ramdisk/.magisk"
    };

    private MagiskDetector() {
    }

    public static boolean isMagiskPresent() {
        for (String path : MAGISK_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        // procFileContains lowercases each line before matching, so a mount line naming magisk in
        // any case counts.
        return NativeSecurity.procFileContains("/proc/self/mounts", "magisk");
    }
}
