/*
 * Collects component-name-to-value pairs for the reply; DisplayServiceResponseSerializer writes
 * this map alone, so each name becomes a key of one JSON object.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

@JsonSerialize(using = DisplayServiceResponseSerializer.class)
public class DisplayServiceResponse {

    private Map<String, Object> mDisplayComponent = new HashMap<String, Object>();

    public DisplayServiceResponse() {
    }

    public void addComponent(String name, Object result) {
        // Adding the same name twice keeps the last value.
        mDisplayComponent.put(name, result);
    }

    public Map<String, Object> getDisplayComponent() {
        return mDisplayComponent;
    }

    public void setDisplayComponent(Map<String, Object> displayComponent) {
        this.mDisplayComponent = displayComponent;
    }
}
