/*
 * Builds a RejectUserRequestsRequest from JSON. The request class names this deserializer in its
 * JsonDeserialize annotation, so Jackson calls deserialize whenever that type is read. The parser
 * is handed to a shared helper that extracts a list of strings, which becomes the user request
 * identifiers.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.common.JacksonExtractors;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/** Deserializes a {@link RejectUserRequestsRequest} */
public class RejectUserRequestsRequestDeserializer extends
        JsonDeserializer<RejectUserRequestsRequest> {

    /*
     * (non-Javadoc)
     * @see
     * com.fasterxml.jackson.databind.JsonDeserializer#deserialize(com.fasterxml
     * .jackson.core.JsonParser,
     * com.fasterxml.jackson.databind.DeserializationContext)
     */
    @Override
    public RejectUserRequestsRequest deserialize(JsonParser jp,
            DeserializationContext ctxt) throws IOException, JsonProcessingException {
        RejectUserRequestsRequest result = new RejectUserRequestsRequest();
        // RejectUserRequests loops over this list and rejects each identifier in turn.
        result.setUserRequests(JacksonExtractors.extractStringList(jp));
        return result;
    }

}
