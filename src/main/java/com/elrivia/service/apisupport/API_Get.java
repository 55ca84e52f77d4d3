/*
 * Runs one HTTP request per get_method call on a shared thread pool and returns the reply text to
 * the caller's API_Result on the main thread, with a tag so one listener can tell calls apart. A
 * progress dialog can be shown on the caller's activity; it is closed before the result is
 * delivered. request() does the blocking work: it sends a POST with a UTF-8 JSON body when the
 * method equals JSON_Names.KEY_POST_TYPE and a GET otherwise, and it turns any non-2xx status or
 * exception into null. findActivity unwraps context wrappers to find the activity that can host
 * the dialog.
 */
package com.elrivia.service.apisupport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.elrivia.service.interfaces.API_Result;
import com.elrivia.service.utils.JSON_Names;
import com.elrivia.service.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a GET, or a POST of a JSON body, to urls[0] off the main thread and hands the reply text
 * back on the main thread as result(new String[]{body}, tag), or result(null, tag) on failure.
 */
public class API_Get {

    /**
     * A cached pool adds threads as calls overlap and reuses idle ones, so concurrent calls do not
     * wait behind one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Applies to both connecting and reading, so a stalled phase ends after about 30 seconds and
     * the call yields null.
     */
    private static final int TIMEOUT_MS = 30000;

    public void get_method(final String[] urls, final API_Result api_result, final String body,
                           final String method, boolean showProgress, Context mContext, final String tag) {
        // Bound to the main looper, so the result is posted to the main thread whatever thread
        // calls get_method.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A dialog needs an activity window; a bare context (e.g. getBaseContext()) shows none.
        Activity activity = showProgress ? findActivity(mContext) : null;
        final Dialog progress = activity != null && !activity.isFinishing()
                ? Utils.callTransparentDialog(activity) : null;

        EXECUTOR.execute(() -> {
            // Only the first url is used; the blocking network I/O runs on the pool thread.
            final String response = request(urls[0], body, method);
            mainHandler.post(() -> {
                if (progress != null && progress.isShowing()) {
                    // Dismissal is guarded because the activity's window may be gone by the time
                    // the request ends.
                    try {
                        progress.dismiss();
                    } catch (Exception ignored) {
                    }
                }
                if (api_result != null) {
                    // A fragment that has already left its screen is told only that the call
                    // ended, as on a failure, so it closes its dialog and touches nothing else.
                    boolean gone = api_result instanceof Fragment && !((Fragment) api_result).isAdded();
                    api_result.result(response == null || gone ? null : new String[]{response}, tag);
                }
            });
        });
    }

    private static String request(String url, String body, String method) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (JSON_Names.KEY_POST_TYPE.equals(method)) {
                // A null body is sent as an empty one. The byte count is taken after UTF-8
                // encoding, so the fixed length stays right when the body has multibyte
                // characters.
                byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length streaming sends a Content-Length header and writes the body without
                // buffering it again.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            } else {
                connection.setRequestMethod("GET");
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299, such as 404 or 500, is reported the same way as a
            // network failure.
            if (code < 200 || code >= 300) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                // The bytes are decoded only after all of them are read, so a multibyte character
                // split across two 8192-byte chunks stays intact.
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on success, on a non-2xx return and on an exception alike.
                connection.disconnect();
            }
        }
    }

    private static Activity findActivity(Context context) {
        // Walks chains of wrappers, such as themed contexts, until it meets an Activity; a base
        // context that is not a wrapper ends the loop with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
