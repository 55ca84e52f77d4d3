package com.elrivia.service.utils;

/** HTTP methods that API_Get.get_method takes. */
public class JSON_Names {
    public static final String KEY_GET_TYPE = "GET";
    public static final String KEY_POST_TYPE = "POST";
}
