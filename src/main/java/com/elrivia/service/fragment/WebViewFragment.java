/*
 * Inflates the dashboard layout, enables JavaScript and DOM storage on its WebView, and loads
 * URL_Class.DASHBOARD_URL. A custom WebViewClient shows a transparent progress dialog when each
 * page starts. It hides the dialog when the page finishes or when a load error arrives, and on an
 * error it also shows the description in a toast. Setting any WebViewClient is what makes the
 * WebView load clicked links itself instead of handing them to a browser.
 */
package com.elrivia.service.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elrivia.service.R;
import com.elrivia.service.utils.URL_Class;
import com.elrivia.service.utils.Utils;

/**
 * "View Dashboard" of the drawer: the web dashboard shown in a WebView. Links stay inside the
 * WebView.
 */
public class WebViewFragment extends Fragment {

    /**
     * Shared by the client callbacks. Each page start passes in the current dialog, and the
     * returned dialog replaces it, so a later dismiss targets the one last shown.
     */
    private Dialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        WebView webview = view.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // The dashboard page can then use localStorage and sessionStorage.
        webview.getSettings().setDomStorageEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgress();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The dialog is hidden first so it does not stay over the error toast.
                dismissProgress();
                Toast.makeText(getActivity(), "Error: " + description, Toast.LENGTH_SHORT).show();
            }
        });
        webview.loadUrl(URL_Class.DASHBOARD_URL);
        return view;
    }

    /**
     * The null and isShowing checks let this run before any dialog exists, or again after one is
     * already gone.
     */
    private void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
