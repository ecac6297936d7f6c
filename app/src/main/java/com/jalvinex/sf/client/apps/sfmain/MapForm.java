package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form with two string maps addressed by key: current values and original values, for Struts
 * mapped properties like value(key).
 */
public class MapForm extends SfValidatorForm {
    private static final long serialVersionUID = 4206733815403489808L;
    private Map mMap = new HashMap();
    private Map mOriginalMap = new HashMap();

    /**
     * Both maps are replaced, not cleared, so values from an earlier request never carry over.
     * Maps handed out before by getMap keep their entries.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        mMap = new HashMap();
        mOriginalMap = new HashMap();
    }

    /**
     * Getter for mMap.
     *
     * @param key The requested key
     * @return String value
     */
    public String getValue(String key) {
        // Returns null for an unknown key.
        return (String) mMap.get(key);
    }

    /**
     * Setter for mMap.
     *
     * @param key The key to access the string value
     * @param value The String value
     */
    public void setValue(String key, String value) {
        mMap.put(key, value);
    }

    /**
     * Getter for mOriginalMap.
     *
     * @param key The requested key
     * @return String value
     */
    public String getOriginalValue(String key) {
        return (String) mOriginalMap.get(key);
    }

    /**
     * Setter for mOriginalMap.
     *
     * @param key   The key to access the string value
     * @param value The String value
     */
    public void setOriginalValue(String key, String value) {
        mOriginalMap.put(key, value);
    }

    /**
     * Getter for mMap.
     *
     * @return Map of entries
     */
    public Map getMap() {
        // Returns the live map, not a copy. Entries put here show up in getValue.
        return mMap;
    }

    /**
     * Getter for mOriginalMap.
     *
     * @return Map of entries
     */
    public Map getOriginalMap() {
        return mOriginalMap;
    }
}
