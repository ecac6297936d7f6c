/*
 * Turns the JSON request body into a ValidateUsernamesRequest. The shared extractor parses the
 * whole string list, and the result is stored on a new request object.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.common.JacksonExtractors;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Deserializer of {@link ValidateUsernamesRequest}, reading the usernames from a JSON list of strings.
 */
public class ValidateUsernamesRequestDeserializer extends JsonDeserializer<ValidateUsernamesRequest> {

    public ValidateUsernamesRequestDeserializer() {
    }

    @Override
    public ValidateUsernamesRequest deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        final ValidateUsernamesRequest result = new ValidateUsernamesRequest();
        result.setUsernames(JacksonExtractors.extractStringList(jp));
        return result;
    }
}
