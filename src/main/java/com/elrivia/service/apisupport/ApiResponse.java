package com.elrivia.service.apisupport;

import com.google.gson.annotations.SerializedName;

/** Plain reply of the Retrofit calls that only report an outcome. */
public class ApiResponse {

    @SerializedName("messages")
    public String messages;

    /** Address of a file the call stored, e.g. an uploaded prescription. */
    @SerializedName("url")
    public String url;
}
