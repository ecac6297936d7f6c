/*
 * Jackson deserializer that builds an ApproveUserRequestsRequest by passing the parser to
 * JacksonExtractors.extractStringList and storing the returned list as the request ids. The
 * JsonDeserialize annotation on the request class binds it to that type.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.common.JacksonExtractors;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class ApproveUserRequestsRequestDeserializer extends JsonDeserializer<ApproveUserRequestsRequest>
{
    @Override
    public ApproveUserRequestsRequest deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException
    {
        ApproveUserRequestsRequest result = new ApproveUserRequestsRequest();
        result.setUserRequests(JacksonExtractors.extractStringList(jp));
        
        return result;
    }
}
