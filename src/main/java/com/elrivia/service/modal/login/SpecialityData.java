package com.elrivia.service.modal.login;

import java.util.List;

/**
 * Reply of getspecialities: {"messages": "success", "data": {"specialities": [{"id", "title",
 * "iconUrl"}]}}.
 */
public class SpecialityData {

    public String messages;

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private List<SpecialityModal> specialities;

        public List<SpecialityModal> getSpecialities() {
            return specialities;
        }
    }
}
