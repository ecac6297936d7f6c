/*
 * Builds a DisplayServiceRequest from JSON by handing the parser to
 * JacksonExtractors.extractStringList and storing whatever list it returns as the requested
 * components; no other fields are read here.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import com.galroto.ctf.saturn.client.apps.common.JacksonExtractors;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class DisplayServiceRequestDeserializer extends JsonDeserializer<DisplayServiceRequest> {

    public DisplayServiceRequest deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        DisplayServiceRequest result = new DisplayServiceRequest();

        result.setDisplayComponent(JacksonExtractors.extractStringList(jp));

        return result;
    }
}
