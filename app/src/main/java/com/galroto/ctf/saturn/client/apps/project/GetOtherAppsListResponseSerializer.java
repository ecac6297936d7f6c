/*
 * Sets the JSON shape of GetOtherAppsListResponse for Jackson, which picks this class up through
 * the JsonSerialize annotation on the response.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes the response as the plain list of other applications.
 */
public class GetOtherAppsListResponseSerializer extends
        JsonSerializer<GetOtherAppsListResponse> {

    @Override
    public void serialize(GetOtherAppsListResponse getOtherAppsListResponse,
            JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException, JsonProcessingException {
        // writeObject lets Jackson serialize each OtherApplicationInfo with its own rules; a null
        // list is written as JSON null.
        jsonGenerator.writeObject(getOtherAppsListResponse.getOtherApplicationList());
    }
}
