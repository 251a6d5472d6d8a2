/*
 * Extends JSONObject so that reads tolerate missing or null fields instead of throwing. Missing
 * keys and "null" values give null for strings, 0 for numbers and false for booleans. Numbers are
 * parsed from their string form, and text that does not parse falls back to 0. A missing array
 * reads as empty, and nested objects come back as this same class.
 */
package com.sydenix.ubreath.patient.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支持null 对象
 */
public class SupportJSONObject extends JSONObject {

    /**
     * Returned by getInt and getLong for a missing, null or unparsable value.
     */
    private int mDefaultNumber = 0;

    public SupportJSONObject() {
        super();
    }

    public SupportJSONObject(String obj) throws JSONException {
        super(obj);
    }

    /**
     * Copies by writing js out as text and parsing it again.
     */
    public SupportJSONObject(JSONObject js) throws JSONException {
        super(js.toString());
    }

    @Override
    public String getString(String name) throws JSONException {
        String value = null;
        if (has(name)) {
            value = super.getString(name);
            // "null" in any letter case also maps to null, which covers JSON null, since the base
            // getString renders it as "null".
            if (null == value || "null".equalsIgnoreCase(value)) {
                value = null;
            }
        }
        return value;
    }

    @Override
    public int getInt(String name) throws JSONException {
        int ret = mDefaultNumber;
        if (has(name)) {
            try {
                String nit_str = getString(name);
                if (null == nit_str) {
                    ret = mDefaultNumber;
                } else {
                    // Example: "12" or the number 12 gives 12, while "12.5" throws
                    // NumberFormatException and gives 0.
                    ret = Integer.valueOf(nit_str);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                ret = mDefaultNumber;
            }
        }
        return ret;
    }

    @Override
    public long getLong(String name) throws JSONException {
        long ret = mDefaultNumber;
        if (has(name)) {
            try {
                String nit_str = getString(name);
                if (null == nit_str) {
                    ret = mDefaultNumber;
                } else {
                    ret = Long.valueOf(nit_str);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                ret = mDefaultNumber;
            }
        }
        return ret;
    }

    @Override
    public boolean getBoolean(String name) throws JSONException {
        boolean ret = false;
        if (has(name)) {
            // Reads through the base getString, so only 0, 1, true and false (any case) are
            // recognized; any other value gives false.
            String s = super.getString(name);
            if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
                ret = false;
            } else if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public JSONArray getJSONArray(String name) throws JSONException {
        // A missing key gives a new empty array, but a present value that is not an array still
        // throws.
        JSONArray js = !has(name) ? new JSONArray() : super.getJSONArray(name);
        return js;
    }

    @Override
    public SupportJSONObject getJSONObject(String name) throws JSONException {
        // A missing key or a value that does not parse as an object throws JSONException; the
        // parsed result is wrapped so nested reads stay lenient.
        SupportJSONObject sjs = new SupportJSONObject(super.getString(name));
        return sjs;
    }

}
