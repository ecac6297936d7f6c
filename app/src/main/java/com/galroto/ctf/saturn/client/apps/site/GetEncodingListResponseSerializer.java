/*
 * Jackson serializer that writes a GetEncodingListResponse as just its encoding list, so clients
 * receive a JSON array of value and label objects with no wrapping field.
 */
package com.galroto.ctf.saturn.client.apps.site;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class GetEncodingListResponseSerializer extends JsonSerializer<GetEncodingListResponse> {
    @Override
    public void serialize(GetEncodingListResponse getEncodingListOutput, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        // A null list goes through writeObject and is written as JSON null.
        jsonGenerator.writeObject(getEncodingListOutput.getEncodings());
    }
}
