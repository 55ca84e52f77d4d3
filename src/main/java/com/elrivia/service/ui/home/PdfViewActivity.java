/*
 * Shows a PDF, whose address arrives as the "pdf" intent extra, in a WebView by loading it through
 * the embedded document viewer at drive.google.com. onCreate binds the views and calls
 * ClickTabListener(), which URL-encodes the address and hands it to showPdf. The WebViewClient
 * installed there reloads the page, or restarts the whole load, when a finished page looks
 * incomplete. The activity and its client share mProgressDialog, which is replaced on each retry
 * and dismissed when loading finishes or fails.
 */
package com.elrivia.service.ui.home;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivia.service.R;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.utils.Utils;

import java.net.URLEncoder;

public class PdfViewActivity extends PermissionActivity {


    private TextView txt_hometitle;

    private WebView webview;
    private Dialog mProgressDialog;
    String pdf = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);


        txt_hometitle = findViewById(R.id.txt_hometitle);
        webview = findViewById(R.id.webview);

        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        ClickTabListener();
    }

    /**
     * Has no body here; only the no-argument variant does any work in this screen.
     */
    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {


    }

    @Override
    public void ClickTabListener() {
        txt_hometitle.setText("PDF");

        mProgressDialog = Utils.callTransparentDialog(this);
        // The address read here is the only input; after encoding it is captured as encodedPdfUrl
        // and used for the first load and for every restart.
        pdf = getIntent().getStringExtra("pdf");

        try {
            pdf = URLEncoder.encode(pdf, "UTF-8");
        } catch (Exception e) {
        }

        showPdf(pdf);
    }

    private void showPdf(final String encodedPdfUrl) {

        webview.invalidate();
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        // The client is attached just after the load is requested, and each call of showPdf
        // attaches a new client whose hasPageStarted starts out false.
        webview.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + encodedPdfUrl);
        webview.setWebViewClient(new WebViewClient() {
            // Set by onPageStarted so that onPageFinished can tell a normal completed load from a
            // finish callback that arrived with no start.
            boolean hasPageStarted = false;

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                hasPageStarted = true;


            }

            public void onPageFinished(WebView view, String url) {
                if (hasPageStarted) {
                    // An empty title means the viewer returned a blank page, so load it again
                    if (view.getTitle().equals("")) {
                        // The current dialog is closed and replaced before the same page is
                        // reloaded in place.
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog = Utils.callTransparentDialog(PdfViewActivity.this);
                        view.reload();

                    }
                } else {
                    // No start was seen for this load, so the full viewer URL is requested again
                    // through showPdf with a fresh client.
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    mProgressDialog = Utils.callTransparentDialog(PdfViewActivity.this);
                    showPdf(encodedPdfUrl);

                }
                // Runs after either branch and closes whichever dialog mProgressDialog holds at
                // that point, if it is showing.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error description is shown briefly and the dialog is closed; no retry is
                // started from this callback.
                Toast.makeText(PdfViewActivity.this, "Error:" + description, Toast.LENGTH_SHORT).show();
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }
}
