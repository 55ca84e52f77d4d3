/*
 * Maps a Retrofit failure to one of three fixed messages and shows it at once: as a dialog when
 * the context is a live activity, and as a toast otherwise.
 */
package com.elrivia.service.apisupport;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.elrivia.service.utils.Utils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Tells the user why a Retrofit call failed; constructing it shows the message. */
public class ApiError {

    public static final String SERVER_ERROR = "Something went wrong on the server. Please try again later.";
    private static final String NETWORK_ERROR = "Unable to reach the server. Please check your internet connection.";
    private static final String TIMEOUT_ERROR = "The server took too long to respond. Please try again.";

    public ApiError(Context mContext, Throwable t) {
        String message;
        // Timeouts are checked first. Connection and host-lookup failures share the network
        // message, and any other throwable, null included, gets the server message.
        if (t instanceof SocketTimeoutException) {
            message = TIMEOUT_ERROR;
        } else if (t instanceof UnknownHostException || t instanceof ConnectException) {
            message = NETWORK_ERROR;
        } else {
            message = SERVER_ERROR;
        }
        // A finishing activity cannot host a dialog, so it gets a toast instead; a null context
        // shows nothing.
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            Utils.showMessageDialog(mContext, "", message);
        } else if (mContext != null) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }
}
