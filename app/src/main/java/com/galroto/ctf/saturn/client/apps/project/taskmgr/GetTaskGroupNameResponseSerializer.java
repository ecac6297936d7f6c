/*
 * Writes a GetTaskGroupNameResponse as just its title. For example, a title of "Sprint 1" becomes
 * the JSON string "Sprint 1" instead of an object holding a name field, and a title never set
 * becomes JSON null.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class GetTaskGroupNameResponseSerializer extends JsonSerializer<GetTaskGroupNameResponse>
{
    @Override
    public void serialize(GetTaskGroupNameResponse getTaskGroupNameResponse,
                          JsonGenerator jsonGenerator,
                          SerializerProvider serializerProvider) throws IOException, JsonProcessingException
    {
        jsonGenerator.writeObject(getTaskGroupNameResponse.getTaskGroupName());
    }
}
