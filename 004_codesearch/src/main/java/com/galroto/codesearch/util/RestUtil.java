package com.galroto.codesearch.util;

import java.net.URI;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;

public class RestUtil {
    public static WebTarget getWebTarget(URI baseUri) {
        ResteasyClientBuilder builder = (ResteasyClientBuilder) ClientBuilder.newBuilder();
        // The proxy is used only when system property proxySet is "true"; http.proxyPort must then
        // hold an integer, or unboxing null throws.
        if (Boolean.getBoolean("proxySet")) {
            builder.defaultProxy(System.getProperty("http.proxyHost"),
                    Integer.getInteger("http.proxyPort"));
        }

        Client client = builder.build();
        WebTarget webTarget = client.target(baseUri);
        return webTarget;
    }
}
