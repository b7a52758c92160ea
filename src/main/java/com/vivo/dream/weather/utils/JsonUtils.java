package com.vivo.dream.weather.utils;

import com.a.a.f;
import com.a.a.g;

public class JsonUtils {

    private static final f gson = new g().a().b();

    /**
     * Returns an empty string, not null, when serialization throws.
     */
    public static String toJson(Object object) {

        String result="";

        try {
            result = gson.a(object);
        } catch (Exception e) {

        }

        return result;
    }
}
