/*
 * Shows a consent PDF in a WebView through an external document viewer page, offers a download of
 * the same file, and records the user's accept or reject choice on the server. Both decision
 * buttons send a GET through API_Get with this activity as the API_Result callback, and result()
 * passes the reply, by its flag, to handleAcceptReply or handleRejectReply. An accepted reply
 * saves the choice and restarts MainActivity in a fresh task; a rejected reply saves the choice
 * and closes the app's activities. pdfurl is the one address used by the viewer, the background
 * fetch and the download.
 */
package com.elrivia.service;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elrivia.service.apisupport.API_Get;
import com.elrivia.service.interfaces.API_Result;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.JSON_Names;
import com.elrivia.service.utils.NetworkConnection;
import com.elrivia.service.utils.URL_Class;
import com.elrivia.service.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorConsentActivity extends AppCompatActivity implements API_Result {
    String pdfurl="";
    WebView webview;
    ImageView iv_download;
    TextView tv_accept,tv_reject;
    /**
     * Holds this activity so the click listeners can hand it to API_Get as the target for the
     * reply.
     */
    API_Result api_result;
    AppSettings appSettings;
    private Dialog mProgressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_consent);
        webview=findViewById(R.id.webview);
        iv_download=findViewById(R.id.iv_download);
        tv_accept=findViewById(R.id.tv_accept);
        tv_reject=findViewById(R.id.tv_reject);


        pdfurl="https://consent-portal.example//api/doctor_consent.pdf";
        api_result=this;
        appSettings=new AppSettings(DoctorConsentActivity.this);


        webview.getSettings().setJavaScriptEnabled(true);
        // Each link followed inside the page loads in the same WebView, and returning true stops
        // the system from opening another app for it.
        webview.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // pdfurl is appended unencoded as the viewer page's url query parameter.
        webview.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + pdfurl);
        // Runs the stream fetch on a background thread; see RetrievePDFfromUrl.
        new RetrievePDFfromUrl().execute(pdfurl);

        iv_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Submit_Data().execute();
            }
        });

        tv_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection the tap does nothing here and no dialog is created.
                if(NetworkConnection.connectionChecking(DoctorConsentActivity.this)){
                    mProgressDialog = Utils.callTransparentDialog(DoctorConsentActivity.this);
                    String user_id = AppSettings.getInstance(DoctorConsentActivity.this).getString("user_id");
                    // The choice is sent as query parameters: the stored user_id as opid and
                    // accept_reject=accept.
                    String[] url = {URL_Class.mURL + URL_Class.TERMS_CONDITION+"&opid="+user_id + "&accept_reject=accept"};
                    // The "ACCEPT" flag routes the reply to handleAcceptReply in result().
                    new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getBaseContext(), "ACCEPT");
                }
            }
        });

        tv_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(NetworkConnection.connectionChecking(DoctorConsentActivity.this)){
                    mProgressDialog = Utils.callTransparentDialog(DoctorConsentActivity.this);
                    String user_id = AppSettings.getInstance(DoctorConsentActivity.this).getString("user_id");
                    String[] url = {URL_Class.mURL + URL_Class.TERMS_CONDITION+"&opid="+user_id + "&accept_reject=reject"};
                    // The "REJECT" flag routes the reply to handleRejectReply in result().
                    new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getBaseContext(), "REJECT");
                }
            }
        });
    }

    @Override
    public void result(String[] result, String _flag) {

        // mProgressDialog is the dialog created by whichever decision button was tapped; it is
        // dismissed before any parsing, so a malformed reply still clears it.
        if(mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // A null result array or a null first element skips handling, leaving the user on this
        // screen with no message.
        if(result!=null) {
            switch (_flag) {
                case "ACCEPT":
                    if (result[0] != null) {
                        handleAcceptReply(result[0]);
                    }
                    break;

                case "REJECT":
                    if (result[0] != null) {
                        handleRejectReply(result[0]);
                    }
                break;
            }
        }

    }

    private void handleAcceptReply(String reply) {
        try {
            JSONObject jsonObject = new JSONObject(reply);
            // getString throws JSONException when either key is missing; the exception is caught
            // below and only logged.
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");
            // Only a response of "1" saves the choice and moves on; any other value just shows
            // response_text.
            if (response.equalsIgnoreCase("1")) {
                appSettings.saveString("accept_reject", "accept");
                Toast.makeText(getApplicationContext(), "" + response_text, Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.putExtra("isOpenChat", false);
                    // These flags clear the existing task, so MainActivity becomes the only screen
                    // and Back cannot return to the consent page.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
                        finish();

            } else {
                Toast.makeText(getApplicationContext(), "" + response_text, Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }
    private void handleRejectReply(String reply) {
        try {
            JSONObject jsonObject = new JSONObject(reply);
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");
            if (response.equalsIgnoreCase("1")) {
                appSettings.saveString("accept_reject", "reject");
                // finishAffinity closes this activity and the ones below it in the task; the toast
                // uses the application context, so it still shows after they close.
                finishAffinity();
                Toast.makeText(getApplicationContext(), "" + response_text, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "" + response_text, Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Opens a connection to the given URL and, on HTTP 200, wraps the response body in a buffered
     * stream; any other status or an IOException yields null.
     */
    class RetrievePDFfromUrl extends AsyncTask<String, Void, InputStream> {
        @Override
        protected InputStream doInBackground(String... strings) {
            InputStream inputStream = null;
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {
            // Closing the stream also releases its connection.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    /**
     * Hands the download to the system DownloadManager on a background thread while a
     * non-cancelable dialog is shown.
     */
    private class Submit_Data extends AsyncTask<Void,Void,Long>
    {
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(DoctorConsentActivity.this);
            dialog.setMessage("Downloading....");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Long doInBackground(Void... voids) {
            DownloadManager downloadmanager= (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri= Uri.parse(pdfurl);
            DownloadManager.Request request =new DownloadManager.Request(uri);


            // The filename is everything after the last slash, so "a/b/c.pdf" gives "c.pdf"; with
            // no slash, lastIndexOf returns -1 and the whole string is used.
            String filename=pdfurl.substring(pdfurl.lastIndexOf('/')+1);
            request.setTitle(filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves into the public Downloads folder, and the system notification stays visible
            // after the download completes.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            // enqueue only queues the request and returns its id; onPostExecute receives that id
            // and dismisses the dialog.
            return downloadmanager.enqueue(request);
        }

        @Override
        protected void onPostExecute(Long downloadId) {
            super.onPostExecute(downloadId);
            dialog.dismiss();
            Toast.makeText(DoctorConsentActivity.this, "Download completed!", Toast.LENGTH_SHORT).show();
        }
    }
}
