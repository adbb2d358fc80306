package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Converts between JSON text and MRGSMap, on Android's org.json.
 */
public class MRGSJson {

    /**
     * Nested JSON objects become MRGSMaps too; text that is not a JSON object gives null.
     */
    public static MRGSMap mapWithString(String json) {
        if (json == null) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String stringWithMap(MRGSMap map) {
        return map.asJsonString();
    }

    private static MRGSMap toMap(JSONObject object) {
        MRGSMap map = new MRGSMap();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            map.setObject(key, value instanceof JSONObject ? toMap((JSONObject) value) : value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
