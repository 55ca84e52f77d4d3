package com.elrivia.service;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elrivia.service.utils.Utils;

/**
 * Shows the PDF whose address arrives in the "url" extra, through the Google Docs viewer in a
 * WebView, as ReportViewerActivity does.
 */
public class PDFViewer extends AppCompatActivity {

    private WebView webview;
    private Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);

        TextView txt_hometitle = findViewById(R.id.txt_hometitle);
        txt_hometitle.setText("PDF");
        webview = findViewById(R.id.webview);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        // The layout is shared with ReportViewerActivity; its report stepping is not used here.
        findViewById(R.id.btnPrevReport).setVisibility(View.GONE);
        findViewById(R.id.btnNextReport).setVisibility(View.GONE);

        // PrescriptionFragment.viewReport only starts this screen with a non-empty full URL.
        String url = getIntent().getStringExtra("url");

        // The viewer is a script-driven page, so JavaScript must be on for it to render.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressDialog = Utils.callTransparentDialog(PDFViewer.this, mProgressDialog);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(PDFViewer.this, "Error: " + description, Toast.LENGTH_SHORT).show();
            }
        });
        // Spaces are escaped first; Uri.encode then makes the whole address one query value.
        webview.loadUrl("https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(url.replaceAll(" ", "%20")));
    }
}
