/*
 * Converts between JSON and Java objects with Jackson, creating a fresh ObjectMapper for every
 * call.
 */
package com.galroto.ctf.saturn.client.apps.common;

import com.galroto.ctf.base.logging.Logger;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.enterprise.context.Dependent;

@Dependent
public class JSONMapper {

    public <I> I read(final Reader reader, Class<I> inputClass) throws IOException {
        I result = null;
        // With no input class or Void, the reader is left unread and null is returned, so a
        // command can take no request body.
        if (inputClass != null && inputClass != Void.class) {
            final ObjectMapper mapper = new ObjectMapper();
            result = mapper.readValue(reader, inputClass);
        }
        return result;
    }

    public <O> void write(final Writer writer, O output) throws IOException {
        final ObjectMapper mapper = new ObjectMapper();
        // Non-ASCII characters are written as escape sequences, keeping the output plain ASCII.
        mapper.getFactory().enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
        mapper.writeValue(writer, output);

    }

    public <I> I read(final String jsonStr, Class<I> inputClass) {
        if (jsonStr != null) {
            StringReader reader = null;
            try {
                reader = new StringReader(jsonStr);
                return read(reader, inputClass);
            } catch (IOException ioe) {
                Logger.getLogger(JSONMapper.class).error("Error parsing json string : " + jsonStr);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return null;
    }


}
