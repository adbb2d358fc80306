package ru.pelraro.mrgservice;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A string-keyed map of values that converts to JSON.
 */
public class MRGSMap extends HashMap<String, Object> {

    public void setObject(String key, Object value) {
        put(key, value);
    }

    public MRGSMap addObject(String key, Object value) {
        put(key, value);
        return this;
    }

    public String asJsonString() {
        return new JSONObject(this).toString();
    }
}
