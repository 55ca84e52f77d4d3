package com.elrivia.service.modal.login;

/**
 * Reply of the doctor account calls (register, reseatPassword, getProfile, completeProfile):
 * {"statusCode": "1", "messages": "success", "data": {"doctor": {...}, "authToken": "..."}}.
 */
public class UserData {

    public String statusCode;

    public String messages;

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private UserModal doctor;

        private String authToken;

        public UserModal getDoctor() {
            return doctor;
        }

        public String getAuthToken() {
            return authToken;
        }
    }
}
