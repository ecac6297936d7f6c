/*
 * Jackson deserializer that reads the whole request body as one string and keeps it as the project
 * id, so clients send a JSON string rather than an object.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class RequestMembershipRequestDeserializer extends JsonDeserializer<RequestMembershipRequest>
{
   @Override
   public RequestMembershipRequest deserialize(final JsonParser jp, final DeserializationContext ctxt)
         throws IOException, JsonProcessingException
   {
      final RequestMembershipRequest result = new RequestMembershipRequest();
      // RequestMembership later builds the ProjectKey from this string.
      result.setProject(jp.readValueAs(String.class));

      return result;
   }
}
