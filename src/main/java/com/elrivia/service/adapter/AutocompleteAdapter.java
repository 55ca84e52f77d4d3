/*
 * Supplies medicine suggestions to an auto-complete field by querying a remote medicine search on
 * each filter pass. The filter runs the lookup off the main thread with a token from app settings.
 * publishResults then replaces the shared static resultList, which getCount, getItem and getView
 * all read. With no connectivity, the current list is kept and a toast is shown. autocomplete
 * builds the request URL from the typed text, reads the JSON reply and turns each medicine entry
 * into a MedicineModal.
 */
package com.elrivia.service.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivia.service.R;
import com.elrivia.service.modal.medicine.MedicineModal;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.URL_Class;
import com.elrivia.service.utils.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows come from the static resultList rather than ArrayAdapter's own storage, which is why
 * getCount and getItem are overridden.
 */
public class AutocompleteAdapter extends ArrayAdapter implements Filterable {
    private final OnItemClickListener listener;
    /**
     * Static, so the addType of the most recently constructed adapter applies to every instance
     * and to the static autocomplete method.
     */
    public static int type;

    public interface OnItemClickListener {
        void onItemClick(MedicineModal medicine, int val, int type);
    }

    /**
     * Static and shared by every instance. Each completed lookup replaces it on the main thread,
     * and all adapters then read the new list.
     */
    public static ArrayList<MedicineModal> resultList = new ArrayList<>();
    /**
     * Recreated on each online filter pass, just before the token is read.
     */
    AppSettings appSettings;

    public AutocompleteAdapter(Context context, int textViewResourceId, int addType, OnItemClickListener listener) {
        super(context, textViewResourceId);
        type = addType;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Counts the shared list, so every instance reports the size of the latest lookup.
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        // Returns the medicine's toString text rather than the MedicineModal object itself.
        return resultList.get(index).toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (position != resultList.size() - 1) {
            view = inflater.inflate(R.layout.auto_complete_layout, null);

        } else {
            view = inflater.inflate(R.layout.auto_complete_layout, null);
        }
        if (position != resultList.size()) {
            TextView autocompleteTextView = view.findViewById(R.id.place_txt);
            // Each suggestion row shows only the medicine name.
            autocompleteTextView.setText(resultList.get(position).getMedicineName());
        }


        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns empty FilterResults, and publishResults then leaves
                // the list unchanged.
                if (constraint != null) {
                    // Starts as the current list, so an offline pass publishes again what is
                    // already shown.
                    ArrayList<MedicineModal> found = resultList;
                    if (Utils.checkConnectivity(getContext())) {

                        appSettings = new AppSettings(getContext());
                        // The token is read from settings on each filter pass. The shown list is
                        // only replaced in publishResults, on the main thread that reads it.
                        found = autocomplete(constraint.toString(), appSettings.getString("CONDOCTOC_ACCESS_TOKEN"));
                    } else {
                        // Filtering runs on a worker thread; show the toast on the main thread
                        new Handler(Looper.getMainLooper()).post(() ->
                                Toast.makeText(getContext(), "You have no internet", Toast.LENGTH_LONG).show());
                    }

                    // Assign the data to the FilterResults
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Every lookup's result, empty or not, replaces the shown list and redraws it.
                if (results != null && results.values != null) {
                    // Assigns the static field, so every adapter instance sees the new list.
                    resultList = (ArrayList<MedicineModal>) results.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns an empty list on URL or I/O errors and on a JSON error before the list is built,
     * and an error inside the loop returns the entries parsed so far.
     */
    public static ArrayList autocomplete(String input, String access_token) {
        // A local list that hides the static field of the same name. The static field is set only
        // in publishResults.
        ArrayList<MedicineModal> resultList = new ArrayList<>();
        HttpURLConnection conn = null;

        StringBuilder jsonResults = new StringBuilder();
        try {
            StringBuilder sb = new StringBuilder(URL_Class.MEDICINE_SEARCH).append(input);
            // Spaces in the typed text become %20 so that the URL parses. For example, "para cet"
            // is appended as "para%20cet".
            String urls = sb.toString().replaceAll(" ", "%20");

            URLEncoder.encode(urls, "UTF-8");
            URL url = new URL(urls);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            // The access token is sent in an auth-token header.
            conn.setRequestProperty("auth-token", access_token);
            conn.disconnect();

            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            // Load the results into a StringBuilder
            int read;
            // Reads the body in chunks of up to 1024 characters until the stream ends.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            resultList = new ArrayList<>();
            return resultList;
        } catch (IOException e) {
            resultList = new ArrayList<>();
            return resultList;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj;
            jsonObj = new JSONObject(jsonResults.toString());
            JSONArray predsJsonArray = jsonObj.getJSONObject("data").getJSONArray("medicines");

            // Sized to the number of medicine entries in the reply.
            resultList = new ArrayList<>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                if (type == 1) {
                    // Each entry needs id, medicine_name, status and salt strings, in that
                    // constructor order. A missing key throws from getString.
                    resultList.add(new MedicineModal(predsJsonArray.getJSONObject(i).getString("id"),
                            predsJsonArray.getJSONObject(i).getString("medicine_name"),
                            predsJsonArray.getJSONObject(i).getString("status"),
                            predsJsonArray.getJSONObject(i).getString("salt")));
                } else {
                    resultList.add(new MedicineModal(predsJsonArray.getJSONObject(i).getString("id"),
                            predsJsonArray.getJSONObject(i).getString("medicine_name"),
                            predsJsonArray.getJSONObject(i).getString("status"),
                            predsJsonArray.getJSONObject(i).getString("salt")));
                }

            }
        } catch (JSONException e) {

        }

        return resultList;
    }
}
