/*
 * Writes a GetProjectIntegratedAppMenuResponse as its bare menu list instead of an object with a
 * named field. The JSON body is therefore an array, or null when the command left the list unset.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class GetProjectIntegratedAppMenuResponseSerializer extends JsonSerializer<GetProjectIntegratedAppMenuResponse>
{
    @Override
    public void serialize(GetProjectIntegratedAppMenuResponse getProjectIntegratedAppMenuResponse, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException
    {
        jsonGenerator.writeObject(getProjectIntegratedAppMenuResponse.getIntegratedAppMenuList());
    }
}
