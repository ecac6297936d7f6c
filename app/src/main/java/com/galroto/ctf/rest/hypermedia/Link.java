package com.galroto.ctf.rest.hypermedia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.ws.rs.core.UriBuilder;

/**
 * Represents a link to another resource.
 */
public class Link
{
    /**
     * getEmbeddingSlot returns no slots for this link name.
     */
    public static final String SELF = "self";

    /** target resource URI */
    private final String href;

    /** HTTP method */
    private final String method;

    /**
     * Kept primitive, but exposed as TRUE or null so that non-templated links omit "templated"
     * from the JSON.
     */
    private final boolean isTemplated;

    /** optional MIME type attribute */
    private final String type;

    /**
     * Creates a new {@code Link} instance.
     *
     * @param href target resource URI
     * @param method HTTP method
     * @param isTemplated {@code true} for templated links, {@code false} otherwise
     * @param type MIME type attribute
     */
    @JsonCreator
    public Link(
        @JsonProperty("href") String href,
        @JsonProperty("method") String method,
        @JsonProperty("templated") boolean isTemplated,
        @JsonProperty("type") String type)
    {
        // href is required because isResourceSpaceRelative, the absolutizing methods and toString
        // dereference it.
        if (href == null)
        {
            throw new IllegalArgumentException("href");
        }

        this.href = href;
        this.method = method;
        this.isTemplated = isTemplated;
        this.type = type;
    }

    /**
     * Creates a new {@code Link} instance.
     *
     * @param href target resource URI
     * @param method HTTP method
     * @param isTemplated {@code true} for templated links, {@code false} otherwise
     */
    public Link(String href, String method, boolean isTemplated)
    {
        this(href, method, isTemplated, null);
    }

    /**
     * Creates a new {@code Link} instance.
     *
     * @param href target resource URI
     * @param method HTTP method
     */
    public Link(String href, String method)
    {
        this(href, method, false);
    }

    /**
     * Creates a new {@code Link} instance.
     *
     * @param href target resource URI
     * @param isTemplated {@code true} for templated links, {@code false} otherwise
     */
    public Link(String href, boolean isTemplated)
    {
        this(href, null, isTemplated);
    }

    /**
     * Creates a new {@code Link} instance.
     *
     * @param href target resource URI
     */
    public Link(String href)
    {
        this(href, null);
    }

    /**
     * URI of the target resources
     *
     * @return target resource URI
     */
    public String getHref()
    {
        return href;
    }

    /**
     * Optional attribute for MIME type
     *
     * @return MIME type or {@code null}
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public String getType()
    {
        return type;
    }

    /**
     * Optional attribute for HTTP method; If no method is specified, GET should
     * be assumed.
     *
     * @return HTTP method
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public String getMethod()
    {
        return method;
    }

    /**
     * Optional attribute for templated resources
     *
     * @return {@code true} resource is temnplated, {@code null} otherwise
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @SuppressFBWarnings("NP_BOOLEAN_RETURN_NULL")
    public Boolean isTemplated()
    {
        // Returns null, never false, so callers must test with Boolean.TRUE.equals.
        return isTemplated ? Boolean.TRUE : null;
    }

    /**
     * Specifies whether the link is relative to the current resource space.
     */
    @JsonIgnore
    public boolean isResourceSpaceRelative()
    {
        // The "~/" prefix marks a path inside the current resource space; the static "to"
        // factories produce this form.
        return href.startsWith("~/");
    }

    /**
     * Converts a resource space-relative link to an absolute URI
     * and replaces resource space id by a given base URI.
     *
     * @param baseUri base URI
     * @return absolute URI
     *
     * @throws MalformedURLException if link is external or resolving it will
     *     result in an invalid URI
     */
    public URI toAbsoluteUri(URI baseUri)
        throws MalformedURLException
    {
        try
        {
            if (isResourceSpaceRelative())
            {
                return new URI(baseUri.toString() + href.substring(2));
            }
            else if (href.startsWith("/"))
            {
                return new URI(new URL(baseUri.toURL(), href).toString());
            }
            else if (new URI(href).isAbsolute())
            {
                return new URI(href);
            }
        }
        catch (URISyntaxException exc)
        {
            throw new MalformedURLException(href);
        }

        throw new MalformedURLException(href);
    }

    /**
     * Converts a resource space-relative link to an absolute link
     * and replaces resource space id by a given base URI.
     *
     * @param baseUri base URI
     * @return absolute link
     *
     * @throws MalformedURLException if resolving the link will result in an
     *     invalid URL
     */
    public Link toAbsoluteLink(URI baseUri)
        throws MalformedURLException
    {
        // Unlike toAbsoluteUri, hrefs that are neither "~/" nor "/" come back unchanged rather
        // than rejected. Method, templated flag and type are carried over.
        if (isResourceSpaceRelative())
        {
            return new Link(
                baseUri.toString() + href.substring(2), method,
                isTemplated, type);
        }
        else if (href.startsWith("/"))
        {
            return new Link(
                (new URL(baseUri.toURL(), href)).toString(), method,
                isTemplated, type);
        }
        else
        {
            return this;
        }
    }

    /**
     * Creates a resource-space-relative link to a given resource class.
     *
     * @param resourceClass resource class as annotated with @Path
     * @return link
     */
    public static Link to(Class<?> resourceClass)
    {
        // Prefixing "~" gives the "~/" form only when the built path starts with "/".
        return new Link(
            "~" + UriBuilder.fromResource(resourceClass).build().getPath());
    }

    /**
     * Creates a resource-space-relative link to a given resource class.
     *
     * @param resourceClass resource class as annotated with @Path
     * @param templateParams path parameter values
     * @return link
     */
    public static Link to(Class<?> resourceClass, Object... templateParams)
    {
        // templateParams fill the @Path parameters in order of appearance.
        return new Link(
            "~" + UriBuilder.fromResource(resourceClass)
                .build(templateParams).getPath());
    }
    
    /**
     * Creates a resource-space-relative link to a given resource class.
     *
     * @param resourceClass resource class as annotated with @Path
     * @param methodName the method name
     * @return link
     */
    public static Link toMethod(Class<?> resourceClass, String methodName) {
    	// The method's own @Path is appended to the class @Path.
    	return new Link(
            "~" + UriBuilder.fromResource(resourceClass)
            	.path(resourceClass, methodName)
            	.build().getPath());
    }
    
    /**
     * Creates a resource-space-relative link to a given resource class,
     * by a given method and path parameter values.
     *
     * @param resourceClass resource class as annotated with @Path
     * @param methodName the method name
     * @param templateParams path parameter values
     * @return link
     */
    public static Link toMethod(Class<?> resourceClass, 
    							String methodName, Object... templateParams) {
        return new Link(
            "~" + UriBuilder.fromResource(resourceClass)
            .path(resourceClass, methodName)
            .build(templateParams).getPath());
    }

    /**
     * Creates a resource-space-relative link from a given UriBuilder.
     *
     * @param builder UriBuilder
     * @param templateParams path parameter values
     * @return link
     */
    public static Link to(UriBuilder builder, Object... templateParams)
    {
        // Same "~" prefixing: the builder's path must start with "/" to give a resource-space
        // link.
        return new Link(
            "~" + builder.build(templateParams).getPath());
    }

    @Override
    public String toString()
    {
        // Only href is returned; method, type and templated flag are left out.
        return href;
    }
}
