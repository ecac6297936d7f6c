/*
 * Jackson serializer that outputs a viewed-history response as only its list of history elements,
 * so the JSON payload is a top-level array.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ListMyViewedHistoryResponseSerializer extends JsonSerializer<ListMyViewedHistoryResponse>
{
   @Override
   public void serialize(final ListMyViewedHistoryResponse listMyViewedHistoryResponse,
                         final JsonGenerator jsonGenerator, final SerializerProvider serializerProvider)
         throws IOException, JsonProcessingException
   {
      // ListMyViewedHistory always sets a list, so responses built there are written as an array,
      // empty when no history is stored.
      jsonGenerator.writeObject(listMyViewedHistoryResponse.getHistoryElements());
   }
}
