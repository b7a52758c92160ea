/*
 * Serializes objects with one shared Gson that skips HTML escaping, and returns an empty string if
 * serialization throws; {3,5} becomes "[3,5]".
 */
package com.vivo.dream.weather.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtils {

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static String toJson(Object object) {

        String result="";

        try {
            result = gson.toJson(object);
        } catch (Exception e) {

        }

        return result;
    }
}
