/*
 * Serializes a DisplayServiceResponse as just its component map, with no wrapper, so a client
 * reads each value directly under the request entry string it asked for.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class DisplayServiceResponseSerializer extends JsonSerializer<DisplayServiceResponse> {

    public void serialize(DisplayServiceResponse displayServiceResponse, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeObject(displayServiceResponse.getDisplayComponent());
    }
}
