package com.elrivia.service.modal.login;

import java.io.Serializable;

/**
 * One medical speciality. The server sends id, title and iconUrl; selected is the tick the
 * speciality picker shows and toggles.
 */
public class SpecialityModal implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String title;

    private String iconUrl;

    private boolean selected;

    public SpecialityModal(String id, String title, String iconUrl, boolean selected) {
        this.id = id;
        this.title = title;
        this.iconUrl = iconUrl;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
