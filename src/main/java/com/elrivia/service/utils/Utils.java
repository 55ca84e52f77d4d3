/*
 * Static helpers shared by the screens: logging and toasts, dialogs and snackbars, input checks,
 * permission requests, server date reformatting and status colours. The progress-dialog helpers
 * share the static mProgressDialog, with showProgressDialogMatireal and hideProgressDialog paired
 * around a load; the date helpers share serverDateFormat to pick a pattern and reformat to convert
 * with it.
 */
package com.elrivia.service.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * The request code sent with the permission request in checkPermitionCameraGaller, for
     * matching the answer in onRequestPermissionsResult.
     */
    public static final int REQUEST_CAMERA_GALLERY_PERMISSION = 101;

    /** Path of the last prescription PDF that ReviewActivity saved. */
    public static String file_name = "";

    /**
     * At most one progress dialog is tracked at a time across all screens, because the field is
     * static.
     */
    private static Dialog mProgressDialog;

    /**
     * Order matters: parse reads only the start of the text, so putting the shortest pattern first
     * would also accept a date-time and drop its time; longest first keeps the time.
     */
    private static final String[] SERVER_DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    public static void Log(String tag, String msg) {
        // String.valueOf turns a null message into the text null.
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void showToast(Context mContext, String msg) {
        // Concatenating with an empty string does the same for the toast.
        Toast.makeText(mContext, "" + msg, Toast.LENGTH_SHORT).show();
    }

    /** Shows and returns a spinner on a transparent, non-cancelable dialog. */
    public static Dialog callTransparentDialog(Context mContext) {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(mContext));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Not cancelable, so back presses and outside taps leave it up until code dismisses it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** The given dialog while it is still showing (a load is already out), else a new one. */
    public static Dialog callTransparentDialog(Context mContext, Dialog showing) {
        return showing != null && showing.isShowing() ? showing : callTransparentDialog(mContext);
    }

    public static void showProgressDialogMatireal(Context mContext) {
        // Dismissing any earlier dialog first keeps a second show from orphaning the one the field
        // held.
        hideProgressDialog();
        mProgressDialog = callTransparentDialog(mContext);
    }

    public static void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when it was no longer showing, so the next show starts fresh.
        mProgressDialog = null;
    }

    public static void showMessageDialog(Context mContext, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        // An empty or null title leaves the dialog without title text.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }

    public static void showYesNoDialog(DialogInterface.OnClickListener onYes, Context mContext, String message) {
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton("Yes", onYes)
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Shows msg on a snackbar at view; isError gives it a red background. */
    public static void snackbar(View view, String msg, boolean isError, Activity activity) {
        // The keyboard is hidden first so it does not cover the snackbar.
        hideSoftKeyboard(activity);
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
        if (isError) {
            snackbar.getView().setBackgroundColor(Color.parseColor("#D32F2F"));
        }
        snackbar.show();
    }

    public static void hideSoftKeyboard(Activity activity) {
        // A null activity makes this a no-op.
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isNotEmpaty(String value) {
        // Whitespace-only text counts as empty, e.g. three spaces give false.
        return value != null && !value.trim().isEmpty();
    }

    /** Drops a leading "Dr" title ("Dr.", "Dr ", any case) from a name. */
    public static String remove_dr(String name) {
        if (name == null) {
            return "";
        }
        // Trimmed first; the prefix needs a dot or whitespace after dr, so dr. name and Dr  name
        // both become name, while Drake stays Drake.
        return name.trim().replaceFirst("(?i)^dr(\\.\\s*|\\s+)", "");
    }

    /** Asks for camera and storage access, needed to take or pick a document image. */
    public static void checkPermitionCameraGaller(Activity activity) {
        // The answer arrives in the activity's onRequestPermissionsResult with
        // REQUEST_CAMERA_GALLERY_PERMISSION.
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_GALLERY_PERMISSION);
    }

    /** Network check without a message (safe off the main thread). */
    public static boolean checkConnectivity(Context mContext) {
        return NetworkConnection.isConnected(mContext);
    }

    /** Server date (yyyy-MM-dd[ HH:mm[:ss]]) as dd-MM-yyyy; "" when it cannot be read. */
    public static String getDate(String date) {
        int format = serverDateFormat(date);
        // A value that no pattern reads gives an empty string instead of throwing.
        return format < 0 ? "" : reformat(date, SERVER_DATE_FORMATS[format], "dd-MM-yyyy");
    }

    /** Server date-time as dd-MM-yyyy hh:mm a (date only when no time is given); other text as is. */
    public static String getFormattedDateTo(String date) {
        if (date == null) {
            return "";
        }
        int format = serverDateFormat(date);
        if (format < 0) {
            // Unreadable text is returned unchanged, unlike in getDate.
            return date;
        }
        // Only the date-only pattern lacks HH, so a time appears in 12-hour form with AM/PM
        // whenever the input had one.
        String out = SERVER_DATE_FORMATS[format].contains("HH") ? "dd-MM-yyyy hh:mm a" : "dd-MM-yyyy";
        return reformat(date, SERVER_DATE_FORMATS[format], out);
    }

    /** Index of the first server format that reads the start of date, or -1. */
    private static int serverDateFormat(String date) {
        if (date == null) {
            return -1;
        }
        for (int i = 0; i < SERVER_DATE_FORMATS.length; i++) {
            SimpleDateFormat in = new SimpleDateFormat(SERVER_DATE_FORMATS[i], Locale.US);
            // Strict mode rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            in.setLenient(false);
            try {
                in.parse(date.trim());
                return i;
            } catch (ParseException ignored) {
            }
        }
        return -1;
    }

    private static String reformat(String date, String inFormat, String outFormat) {
        try {
            Date parsed = new SimpleDateFormat(inFormat, Locale.US).parse(date.trim());
            return new SimpleDateFormat(outFormat, Locale.US).format(parsed);
        } catch (ParseException e) {
            return "";
        }
    }

    /** Colours a status label: approved/completed green, pending orange, cancelled/rejected red. */
    public static void setStatusStyle(TextView textView, String status) {
        // Null becomes empty, and matching ignores case and surrounding spaces, so a prefix like
        // approv covers both approved and approval.
        String value = status == null ? "" : status.trim().toLowerCase(Locale.US);
        int color;
        // Green is checked first, then red, then orange; done must match exactly.
        if (value.startsWith("approv") || value.startsWith("complet") || value.equals("done")) {
            color = Color.parseColor("#2E7D32");
        } else if (value.startsWith("cancel") || value.startsWith("reject")) {
            color = Color.parseColor("#C62828");
        } else if (value.startsWith("pending")) {
            color = Color.parseColor("#EF6C00");
        } else {
            // Any other status, or an empty one, is dark grey.
            color = Color.DKGRAY;
        }
        textView.setTextColor(color);
    }
}
