/*
 * Holds the list of requested display-component entries, filled from JSON by
 * DisplayServiceRequestDeserializer; a null list makes DisplayService return an empty response.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(using = DisplayServiceRequestDeserializer.class)
public class DisplayServiceRequest {

    private List<String> displayComponent;

    public DisplayServiceRequest() {
    }

    public List<String> getDisplayComponent() {
        return displayComponent;
    }

    public void setDisplayComponent(List<String> displayComponent) {
        this.displayComponent = displayComponent;
    }
}
