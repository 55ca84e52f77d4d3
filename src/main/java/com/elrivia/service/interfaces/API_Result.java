package com.elrivia.service.interfaces;

/** Callback of API_Get: data is {body}, or null when the call failed; source is the caller's tag. */
public interface API_Result {
    void result(String[] data, String source);
}
