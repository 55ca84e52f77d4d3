/*
 * connectionChecking wraps isConnected with a toast for the user; isConnected alone is the silent
 * check that Utils.checkConnectivity reuses.
 */
package com.elrivia.service.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkConnection {

    /** True when a network is connected; otherwise tells the user and returns false. */
    public static boolean connectionChecking(Context mContext) {
        if (isConnected(mContext)) {
            return true;
        }
        Toast.makeText(mContext, "No internet connection", Toast.LENGTH_SHORT).show();
        return false;
    }

    static boolean isConnected(Context mContext) {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which also counts as offline.
        return info != null && info.isConnected();
    }
}
