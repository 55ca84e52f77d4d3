package com.elrivia.service.modal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommunicationModal implements Serializable {



    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("heading")
    private String heading;

    @Expose
    @SerializedName("youtubeurl")
    private String youtubeurl;

    @Expose
    @SerializedName("thubnail")
    private String thubnail;

    @Expose
    @SerializedName("type")
    private String type;

    public CommunicationModal(String id, String heading, String youtubeurl, String thubnail, String type) {
        this.id = id;
        this.heading = heading;
        this.youtubeurl = youtubeurl;
        this.thubnail = thubnail;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getYoutubeurl() {
        return youtubeurl;
    }

    public void setYoutubeurl(String youtubeurl) {
        this.youtubeurl = youtubeurl;
    }

    public String getThubnail() {
        return thubnail;
    }

    public void setThubnail(String thubnail) {
        this.thubnail = thubnail;
    }

    /**
     * Returns "video" when type is null, for example when the JSON had no type key or the
     * constructor received null; an empty string is returned as it is.
     */
    public String getType() {
        return type != null ? type : "video";
    }

    public void setType(String type) {
        this.type = type;
    }
}
