/*
 * Creating the object starts one background thread that POSTs {"phone": phone} as JSON to
 * URL_Class.WHITELIST_NUMBER. The caller gets no result back; a failure or non-2xx reply is only
 * written to the log.
 */
package com.elrivia.service.exotecall;

import android.util.Log;

import com.elrivia.service.utils.URL_Class;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Adds the doctor's phone to the call service's whitelist, so its calls can reach the doctor. */
public class WSAddWhitelistNo {

    private static final String TAG = "WSAddWhitelistNo";

    public WSAddWhitelistNo(final String phone) {
        // The request runs on its own thread named after TAG, because Android throws
        // NetworkOnMainThreadException for network calls on the main thread.
        new Thread(() -> post(phone), TAG).start();
    }

    private static void post(String phone) {
        HttpURLConnection connection = null;
        try {
            byte[] body = new JSONObject().put("phone", phone).toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(URL_Class.WHITELIST_NUMBER).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Sets a fixed Content-Length so the body streams out directly instead of being
            // buffered first.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Reading the response code finishes the exchange; any status from 200 to 299 counts
            // as success.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "Whitelisting " + phone + " failed: HTTP " + code);
            }
        } catch (Exception e) {
            // One catch covers JSON, URL and I/O failures alike, so the thread ends quietly after
            // logging.
            Log.w(TAG, "Whitelisting " + phone + " failed", e);
        } finally {
            // disconnect also runs after a failure, releasing the connection whichever way the
            // request ended.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
