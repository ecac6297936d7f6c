/*
 * Wraps a list of application names for the client, created either by Jackson from the
 * applicationNames and _links keys or by fromApplicationNames on the server.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Entity for sending list of all app names to client.
 */
@ApiModel(value = "ApplicationNames", description = "Model to get application names")
@EntityVersion(1)
public class ListApplicationNameEntity extends AbstractEntity {
    private final List<String> applicationNames;

    @JsonCreator
    public ListApplicationNameEntity(@JsonProperty("applicationNames") List<String> applicationNames,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.applicationNames = applicationNames;
    }

    public List<String> getApplicationNames() {
        return applicationNames;
    }

    public static ListApplicationNameEntity fromApplicationNames(List<String> applicationNames) {
        // Passes null for the links, so unlike the configuration entity no self link is built
        // here; the list is stored as given.
        return new ListApplicationNameEntity(applicationNames, null);
    }
}
