/*
 * Thin static wrapper, so every caller uses one Gson with default settings.
 */
package com.renbenix.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON through one shared Gson. Malformed input throws Gson's JsonSyntaxException; empty or null
 * input gives null.
 */
public class JsonUtils {

    /**
     * Gson instances are thread-safe, so one shared object serves all threads.
     */
    private static final Gson gson = new Gson();

    public static <T> T jsonToBean(String json, Class<T> c) {
        return gson.fromJson(json, c);
    }

    /** For generic types, e.g. {@code new TypeToken<List<X>>(){}.getType()}. */
    public static <T> T jsonToList(String json, Type type) {
        // A Class object cannot carry element types, so a List target needs a Type to get typed
        // elements.
        return gson.fromJson(json, type);
    }

    public static String objectToJson(Object obj) {
        return gson.toJson(obj);
    }
}
