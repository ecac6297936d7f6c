package com.galroto.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes response entities as JSON with Jackson, for "application/json" and the versioned JSON
 * media types such as "application/json+v1".
 */
@Provider
@Produces("application/*")
public class JsonMessageBodyWriter implements MessageBodyWriter<Object> {

    private final ObjectMapper mapper;

    public JsonMessageBodyWriter() {
        this.mapper = new ObjectMapper();
        // The entity stream belongs to the container.
        this.mapper.configure( JsonGenerator.Feature.AUTO_CLOSE_TARGET, false );
    }

    /**
     * Raw entities (strings, bytes, streams, streaming output and responses) are left to the
     * container's own providers.
     */
    @Override
    public boolean isWriteable( Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType ) {
        return JsonMessageBodyReader.isJson( mediaType ) && !JsonMessageBodyReader.isRawType( type )
                && !OutputStream.class.isAssignableFrom( type ) && !StreamingOutput.class.isAssignableFrom( type )
                && !Response.class.isAssignableFrom( type );
    }

    @Override
    public long getSize( Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType ) {
        return -1;
    }

    @Override
    public void writeTo( Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream ) throws IOException {
        mapper.writeValue( entityStream, t );
    }
}
