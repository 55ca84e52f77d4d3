/*
 * Returns true at the first hit: each framework class name is looked up through the system class
 * loader and then through the app's own loader, and the memory-map scan through NativeSecurity
 * runs only when every name fails in both loaders.
 */
package com.elrivia.service.security;

/** Xposed/LSPosed check: their framework classes loadable here, or their libraries loaded. */
public final class LsposedDetector {

    private static final String[] HOOK_CLASSES = {
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XposedHelpers",
            "org.lsposed.lspd.core.Main",
            "org.lsposed.lspd.impl.LSPosedBridge"
    };

    private LsposedDetector() {
    }

    public static boolean isLsposedPresent() {
        for (String name : HOOK_CLASSES) {
            try {
                // Passing false loads the class without initializing it, so no static code of a
                // found class runs.
                Class.forName(name, false, ClassLoader.getSystemClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
            try {
                Class.forName(name, false, LsposedDetector.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return NativeSecurity.procFileContains("/proc/self/maps", "lspd", "lsposed", "xposed");
    }
}
