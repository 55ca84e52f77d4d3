package com.elrivia.service.security;

import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Process tamper check: a debugger attached to the app, or another process tracing it (ptrace,
 * as debuggers and injectors do), seen from Debug and the TracerPid of /proc/self/status.
 */
public final class NativeSecurity {

    private NativeSecurity() {
    }

    public static boolean isTampered() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger() || tracerPid() > 0;
    }

    private static int tracerPid() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    return Integer.parseInt(line.substring("TracerPid:".length()).trim());
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return 0;
    }

    /** True when a line of the given /proc file contains one of the words (any case). */
    static boolean procFileContains(String path, String... words) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.US);
                for (String word : words) {
                    if (lower.contains(word)) {
                        return true;
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }
}
