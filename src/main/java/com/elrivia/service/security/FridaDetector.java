package com.elrivia.service.security;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Frida check: its server on the default port of this device, or its agent/gadget loaded here. */
public final class FridaDetector {

    private static final int FRIDA_DEFAULT_PORT = 27042;
    private static final int TIMEOUT_MS = 300;

    private FridaDetector() {
    }

    public static boolean isFridaPresent() {
        return NativeSecurity.procFileContains("/proc/self/maps", "frida", "libgadget")
                || isFridaPortOpen();
    }

    /** Probes localhost on its own thread, since Android forbids network on the main thread. */
    private static boolean isFridaPortOpen() {
        FutureTask<Boolean> probe = new FutureTask<>(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", FRIDA_DEFAULT_PORT), TIMEOUT_MS);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        Thread thread = new Thread(probe, "frida-port-check");
        thread.setDaemon(true);
        thread.start();
        try {
            return probe.get(TIMEOUT_MS * 2, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            probe.cancel(true);
            return false;
        }
    }
}
