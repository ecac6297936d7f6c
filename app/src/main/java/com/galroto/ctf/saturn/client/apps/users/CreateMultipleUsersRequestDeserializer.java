/*
 * Builds a CreateMultipleUsersRequest from JSON. It hands the parser to
 * JacksonExtractors.extractGenericList with UserCandidate as the element type, so the resulting
 * request carries only that candidate list.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.common.JacksonExtractors;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class CreateMultipleUsersRequestDeserializer extends
        JsonDeserializer<CreateMultipleUsersRequest> {
    @Override
    public CreateMultipleUsersRequest deserialize(final JsonParser jp, final DeserializationContext
            ctxt)
            throws IOException {
        final CreateMultipleUsersRequest result = new CreateMultipleUsersRequest();
        result.setUserCandidates(JacksonExtractors.extractGenericList(jp, UserCandidate.class));
        return result;
    }
}
