/*
 * Receives a JSON object whose mandatory_visits array Gson turns into a list of strings.
 */
package com.elrivia.service.modal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MandatoryVisitsResponse {
    @SerializedName("mandatory_visits")
    public List<String> mandatoryVisits;
}
