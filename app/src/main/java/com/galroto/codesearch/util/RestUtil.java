package com.galroto.codesearch.util;

import java.net.URI;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;

import com.galroto.rest.JsonMessageBodyReader;
import com.galroto.rest.JsonMessageBodyWriter;

public class RestUtil {
    public static WebTarget getWebTarget(URI baseUri) {
        ResteasyClientBuilder builder = (ResteasyClientBuilder) ClientBuilder.newBuilder();
        // The proxy is used only when system property proxySet is "true"; http.proxyPort must then
        // hold an integer, or unboxing null throws.
        if (Boolean.getBoolean("proxySet")) {
            builder.defaultProxy(System.getProperty("http.proxyHost"),
                    Integer.getInteger("http.proxyPort"));
        }

        // the request and answer types name their JSON fields with Jackson's annotations: the Jackson reader and
        // writer of the REST applications, not the JSON-B provider a deployment without them would pick
        Client client = builder.register(JsonWriter.class).register(JsonReader.class).build();
        return client.target(baseUri);
    }

    /** The Jackson writer, for application/json itself, where the JSON-B provider would come first. */
    @Produces(MediaType.APPLICATION_JSON)
    public static class JsonWriter extends JsonMessageBodyWriter {
    }

    /** The Jackson reader, for application/json itself, where the JSON-B provider would come first. */
    @Consumes(MediaType.APPLICATION_JSON)
    public static class JsonReader extends JsonMessageBodyReader {
    }
}
