package com.galroto.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.ReaderException;

/**
 * Reads JSON request entities with Jackson. Besides "application/json" it accepts the versioned
 * JSON media types such as "application/json+v1", which the resource space filter sets as the
 * request's Content-Type.
 */
@Provider
@Consumes("application/*")
public class JsonMessageBodyReader implements MessageBodyReader<Object> {

    private final ObjectMapper mapper;

    public JsonMessageBodyReader() {
        this.mapper = new ObjectMapper();
        // The entity stream belongs to the container.
        this.mapper.configure( JsonParser.Feature.AUTO_CLOSE_SOURCE, false );
    }

    /**
     * True for "application/json", "application/json+vN" and "application/...+json".
     */
    static boolean isJson( MediaType mediaType ) {
        if( mediaType == null || !"application".equalsIgnoreCase( mediaType.getType() ) ) {
            return false;
        }
        String subtype = mediaType.getSubtype().toLowerCase();
        return subtype.equals( "json" ) || subtype.startsWith( "json+" ) || subtype.endsWith( "+json" );
    }

    /**
     * Raw bodies (strings, bytes, streams and readers) are left to the container's own providers.
     */
    static boolean isRawType( Class<?> type ) {
        return type == String.class || type == byte[].class || InputStream.class.isAssignableFrom( type )
                || Reader.class.isAssignableFrom( type );
    }

    @Override
    public boolean isReadable( Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType ) {
        return isJson( mediaType ) && !isRawType( type );
    }

    /**
     * An empty body gives <code>null</code>. Invalid JSON, or JSON that does not fit the entity
     * class, is reported as a ReaderException, which ReaderExceptionMapper turns into HTTP 400.
     */
    @Override
    public Object readFrom( Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream ) throws IOException {
        PushbackInputStream input = new PushbackInputStream( entityStream );
        int first = input.read();
        if( first == -1 ) {
            return null;
        }
        input.unread( first );
        JavaType javaType = mapper.getTypeFactory().constructType( genericType != null ? genericType : type );
        try {
            return mapper.readValue( input, javaType );
        } catch( JsonProcessingException e ) {
            throw new ReaderException( e );
        }
    }
}
