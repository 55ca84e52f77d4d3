/*
 * Shows one or more reports (PDFs, images or other pages) in a WebView and lets the user step
 * through them with the two bottom buttons. onCreate fills reportList either from a serialized
 * list extra plus a starting index, or from single-report string extras, then configures the
 * WebView once and calls updateDisplay. Each step changes currentIndex and calls updateDisplay,
 * which restyles both buttons, rewrites the info panel and loads the current report's URL. When a
 * step lands on a report whose contactPid differs from the one left, a non-cancelable alert names
 * the new contact.
 */
package com.elrivia.service;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.elrivia.service.modal.ReportData;
import com.elrivia.service.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportViewerActivity extends AppCompatActivity {
    private WebView webView;
    private Dialog mProgressDialog;

    /**
     * Reports in navigation order, filled only in onCreate; currentIndex must stay in 0..size-1
     * because updateDisplay indexes this list directly.
     */
    private List<ReportData> reportList = new ArrayList<>();
    /**
     * Position in reportList of the report on screen; the button handlers move it by one and stop
     * at either end.
     */
    private int currentIndex = 0;

    private TextView tvIndexInfo, tvContactInfo, tvTestInfo, tvUploadInfo;
    private LinearLayout llReportInfo;
    private Button btnPrev, btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);

        initViews();

        // Multi-report mode wins when the list extra is present and non-empty; the "index" extra
        // defaults to 0 and is used as given, so the caller must pass an index inside the list.
        List<ReportData> incomingList = (List<ReportData>) getIntent().getSerializableExtra("report_list");
        if (incomingList != null && !incomingList.isEmpty()) {
            reportList.addAll(incomingList);
            currentIndex = getIntent().getIntExtra("index", 0);
        } else {
            // Single-report mode: any of these extras may be null, and all are wrapped in one
            // ReportData so the rest of the activity treats both modes alike.
            String url = getIntent().getStringExtra("url");
            String indexInfo = getIntent().getStringExtra("index_info");
            String contactInfo = getIntent().getStringExtra("contact_info");
            String testInfo = getIntent().getStringExtra("test_info");
            String uploadInfo = getIntent().getStringExtra("upload_info");
            String pid = getIntent().getStringExtra("contact_pid");
            reportList.add(new ReportData(url, indexInfo, contactInfo, testInfo, uploadInfo, pid));
            currentIndex = 0;
        }

        // setupWebView must run before updateDisplay, because updateDisplay ends by loading a URL
        // and the client installed there drives the progress dialog.
        setupWebView();
        updateDisplay();
    }

    private void initViews() {
        webView = findViewById(R.id.webview);

        TextView txt_hometitle = findViewById(R.id.txt_hometitle);
        txt_hometitle.setText("Report Viewer");

        llReportInfo = findViewById(R.id.llReportInfo);
        tvIndexInfo = findViewById(R.id.tvIndexInfo);
        tvContactInfo = findViewById(R.id.tvContactInfo);
        tvTestInfo = findViewById(R.id.tvTestInfo);
        tvUploadInfo = findViewById(R.id.tvUploadInfo);
        btnPrev = findViewById(R.id.btnPrevReport);
        btnNext = findViewById(R.id.btnNextReport);

        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        // At the first or last report updateDisplay labels the button "Exit", and the handler
        // checks that label rather than the index to decide between closing and stepping.
        btnPrev.setOnClickListener(v -> {
            if (btnPrev.getText().toString().equalsIgnoreCase("Exit")) {
                finish();
            } else if (currentIndex > 0) {
                // Both pids are read around the decrement so the alert compares the report being
                // left with the one arrived at: pid "7" to "9" alerts, "7" to "7" does not, and a
                // null old pid never alerts.
                String oldPid = reportList.get(currentIndex).contactPid;
                currentIndex--;
                String newPid = reportList.get(currentIndex).contactPid;

                // ONLY show alert if PID actually changed
                if (oldPid != null && !oldPid.equals(newPid)) {
                    showContactSwitchAlert(reportList.get(currentIndex).contactInfo);
                }
                // AlertDialog.show does not block, so the new report loads behind the alert at
                // once.
                updateDisplay();
            }
        });

        btnNext.setOnClickListener(v -> {
            if (btnNext.getText().toString().equalsIgnoreCase("Exit")) {
                finish();
            } else if (currentIndex < reportList.size() - 1) {
                // Same pid comparison as the previous handler, stepping forward instead.
                String oldPid = reportList.get(currentIndex).contactPid;
                currentIndex++;
                String newPid = reportList.get(currentIndex).contactPid;

                // ONLY show alert if PID actually changed
                if (oldPid != null && !oldPid.equals(newPid)) {
                    showContactSwitchAlert(reportList.get(currentIndex).contactInfo);
                }
                updateDisplay();
            }
        });
    }

    /**
     * Strips the "Contact: " prefix for the message, or uses a generic label when contactInfo is
     * null; setCancelable(false) leaves Continue as the only way to close it.
     */
    private void showContactSwitchAlert(String contactInfo) {
        String displayInfo = (contactInfo != null) ? contactInfo.replace("Contact: ", "") : "Next Contact";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Contact Changed");
        builder.setMessage("You are now reviewing reports for:\n\n" + displayInfo);
        builder.setPositiveButton("Continue", (dialog, which) -> dialog.dismiss());
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        dialog.show();

        // getButton only returns the button once show() has built the dialog, so the colour is
        // applied after showing.
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    private void updateDisplay() {
        // Guards the get below; after onCreate the list always holds at least one entry.
        if (reportList.isEmpty()) return;

        ReportData current = reportList.get(currentIndex);
        int primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);

        // 1. UPDATE PREVIOUS BUTTON LOGIC
        if (currentIndex == 0) {
            setButtonStyle(btnPrev, "Exit", false);
            btnPrev.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_close_clear_cancel, 0, 0, 0);
        } else {
            ReportData prevReport = reportList.get(currentIndex - 1);
            // The highlighted "Previous Contact" label appears only when the current pid is
            // non-null and differs from the previous report's pid; a null current pid always gives
            // plain "Previous Report".
            boolean isContactChange = current.contactPid != null && !current.contactPid.equals(prevReport.contactPid);

            setButtonStyle(btnPrev, isContactChange ? "Previous Contact" : "Previous Report", isContactChange);
            btnPrev.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_previous, 0, 0, 0);
        }

        // 2. UPDATE NEXT BUTTON LOGIC
        if (currentIndex == reportList.size() - 1) {
            setButtonStyle(btnNext, "Exit", false);
            btnNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
        } else {
            ReportData nextReport = reportList.get(currentIndex + 1);
            boolean isContactChange = current.contactPid != null && !current.contactPid.equals(nextReport.contactPid);

            setButtonStyle(btnNext, isContactChange ? "Next Contact" : "Next Report", isContactChange);
            btnNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_media_next, 0);
        }

        // 3. UPDATE INFO PANEL
        if (current.contactInfo != null || current.indexInfo != null) {
            llReportInfo.setVisibility(View.VISIBLE);

            // Order matters, since the "Gender :" step creates the " / " the next step collapses:
            // "Index Case:A 30 Years Patient Gender : M" becomes "Index Case : A 30 Yrs / M", then
            // "Index Case : A 30 Yrs/M".
            String rawIndex = (current.indexInfo != null ? current.indexInfo : "")
                    .replace("Index Case:", "Index Case : ")
                    .replace("Years Patient", "Yrs")
                    .replace("Gender :", "/")
                    .replace(" / ", "/")
                    .replaceAll("\\s{2,}", " ");
            tvIndexInfo.setText(rawIndex);
            tvIndexInfo.setTextColor(Color.parseColor("#333333"));

            // Same rewrite chain as the index line, keyed on the "Contact:" prefix.
            String rawContact = (current.contactInfo != null ? current.contactInfo : "")
                    .replace("Contact:", "Contact : ")
                    .replace("Years Patient", "Yrs")
                    .replace("Gender :", "/")
                    .replace(" / ", "/")
                    .replaceAll("\\s{2,}", " ");

            tvContactInfo.setText(rawContact);
            tvContactInfo.setTextColor(Color.parseColor("#002080"));

            tvTestInfo.setText(formatDateInString(current.testInfo));
            tvUploadInfo.setText(formatDateInString(current.uploadInfo));
        } else {
            llReportInfo.setVisibility(View.GONE);
        }

        loadReport(current.url);
    }

    /**
     * true draws a filled, rounded primary-colour background with white text so contact-changing
     * steps stand out; false gives a transparent background with primary-colour text.
     */
    private void setButtonStyle(Button btn, String text, boolean isProperButton) {
        btn.setText(text);
        if (isProperButton) {
            GradientDrawable shape = new GradientDrawable();
            // GradientDrawable takes the radius in pixels, not dp.
            shape.setCornerRadius(8);
            shape.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            btn.setBackground(shape);
            btn.setTextColor(Color.WHITE);
        } else {
            btn.setBackgroundColor(Color.TRANSPARENT);
            btn.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * Finds the first yyyy-mm-dd and rewrites it as dd/mm/yyyy, dropping everything after the
     * match: "Uploaded: yyyy-mm-dd 10:20" becomes "Uploaded: dd/mm/yyyy". Null gives an empty
     * string.
     */
    private String formatDateInString(String info) {
        if (info == null) return "";
        try {
            // Handles yyyy-mm-dd
            Pattern p = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");
            Matcher m = p.matcher(info);
            if (m.find()) {
                String formatted = m.group(3) + "/" + m.group(2) + "/" + m.group(1);
                return info.substring(0, m.start()) + formatted;
            }
            // Handles dd-mm-yyyy
            p = Pattern.compile("(\\d{2})-(\\d{2})-(\\d{4})");
            m = p.matcher(info);
            if (m.find()) {
                String formatted = m.group(1) + "/" + m.group(2) + "/" + m.group(3);
                return info.substring(0, m.start()) + formatted;
            }
        } catch (Exception e) { e.printStackTrace(); }
        // Without a match, or after an exception, the text is returned unchanged.
        return info;
    }

    private void setupWebView() {
        // JavaScript and DOM storage serve web viewer pages; file and content access are off, and
        // an https page may not load http resources. Wide viewport plus overview mode fit the page
        // to the screen width, with pinch zoom but no on-screen zoom buttons.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Utils.callTransparentDialog is given the current dialog and its return value
                // becomes the one the later callbacks dismiss.
                mProgressDialog = Utils.callTransparentDialog(ReportViewerActivity.this, mProgressDialog);
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
            }
            // This older overload reports errors for the main page load; it dismisses the progress
            // dialog and shows the error description.
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                Toast.makeText(ReportViewerActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadReport(String url) {
        // Null or empty URLs only show a toast; the previous page stays loaded.
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "Invalid report URL", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only spaces are escaped. The extension test uses a lowercased copy so ".PDF" also
        // matches, while the URL is loaded in its own case.
        String finalUrl = url.replaceAll(" ", "%20");
        String lowerUrl = finalUrl.toLowerCase();

        // Handle PDF with Google Docs Viewer
        if (lowerUrl.endsWith(".pdf")) {
            // Uri.encode escapes the whole report URL so its own "?" and "&" do not break the
            // outer viewer query.
            webView.loadUrl("https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(finalUrl));
        }
        // Handle Images (jpg, jpeg, png, webp, bmp, gif)
        else if (lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg") ||
                lowerUrl.endsWith(".png") || lowerUrl.endsWith(".webp") ||
                lowerUrl.endsWith(".bmp") || lowerUrl.endsWith(".gif")) {

            // Images are wrapped in a page that centres them on black, scales them to fit and
            // allows zoom up to 10x; htmlEncode escapes quotes so the URL cannot end the src
            // attribute.
            String html = "<html><head>" +
                    "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=10.0, user-scalable=yes'>" +
                    "</head><body style='margin:0;padding:0;background-color:black;display:flex;justify-content:center;align-items:center;height:100vh;'>" +
                    "<img src=\"" + TextUtils.htmlEncode(finalUrl) + "\" style='max-width:100%;max-height:100%;object-fit:contain;' />" +
                    "</body></html>";
            // Using the image URL as base URL gives the generated page the image's origin.
            webView.loadDataWithBaseURL(finalUrl, html, "text/html", "UTF-8", null);
        }
        // Handle other types
        else {
            // Anything else loads directly, including URLs whose extension is followed by a query,
            // such as "a.pdf?x=1", since only the ending is tested.
            webView.loadUrl(finalUrl);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog and stops the page load before the activity goes away.
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        webView.stopLoading();
        super.onDestroy();
    }
}
