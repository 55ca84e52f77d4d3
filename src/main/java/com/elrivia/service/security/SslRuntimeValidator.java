/*
 * Opens an HTTPS connection to a fixed address and inspects the issuer of the first certificate
 * the server presents. It returns false when that issuer name contains a known proxy tool marker
 * and true otherwise. Any thrown error, from a network failure to a non-X.509 certificate, also
 * makes it return true.
 */
package com.elrivia.service.security;

import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

public final class SslRuntimeValidator {

    public static boolean validateSilently() {
        try {
            URL url = new URL("https://audit.example");

            HttpsURLConnection conn =
                    (HttpsURLConnection) url.openConnection();

            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setInstanceFollowRedirects(false);
            conn.connect();

            Certificate[] certs = conn.getServerCertificates();
            // With no certificates the server cannot be judged, and unlike a thrown error this
            // case reports false.
            if (certs == null || certs.length == 0) return false;

            X509Certificate cert = (X509Certificate) certs[0];

            // Lowercasing makes the substring checks case-insensitive, so an issuer such as
            // CN=MITMProxy still matches "mitm".
            String issuer =
                    cert.getIssuerX500Principal().getName().toLowerCase();

            return !(
                    issuer.contains("burp") ||
                            issuer.contains("charles") ||
                            issuer.contains("mitm") ||
                            issuer.contains("proxy")
            );

        } catch (Throwable t) {
            return true; // silently fail open
        }
    }
}
