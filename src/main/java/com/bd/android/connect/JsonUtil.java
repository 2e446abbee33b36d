/*
 * Wraps one shared Gson instance, built with HTML escaping turned off, to turn objects into JSON
 * text and back.
 */
package com.bd.android.connect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtil {
    private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static <T> T fromJson(String jsonString, Class<T> clasz) {
        return gson.fromJson(jsonString, clasz);
    }

    public static <T> String toJson(T o) {
        return gson.toJson(o);
    }
}
