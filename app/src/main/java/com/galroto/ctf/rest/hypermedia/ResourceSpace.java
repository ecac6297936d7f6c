/*
 * Ties each request to a versioned resource space: the pre-matching Filter reads a /v<n>/ segment
 * from the request path, strips it so that resources match the unversioned path, and stores a
 * ResourceSpace holding the externalized base URI and the version on the request and in the
 * RESTEasy context. Later code reads it back through get, for example to resolve
 * resource-space-relative links against baseUri. The EntityVersionVerifier response filter rejects
 * entities whose EntityVersion annotation demands a higher version than the one requested, and
 * Version wraps the number for these comparisons.
 */
package com.galroto.ctf.rest.hypermedia;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.rest.RestException;
import com.jalvinex.sf.common.util.NetworkUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.core.ResteasyContext;

/**
 * Provides information about the current resource space.
 */
public class ResourceSpace
{
    /**
     * Request property key under which set stores the space and get reads it; get returns null
     * when no Filter has run for the request.
     */
    private static final String PROPERTY = "galroto.resourcespace";

    private final URI baseUri;
    /**
     * Version number taken from the path, or -1 for the version discovery request, which has no
     * version segment.
     */
    private final int version;

    private ResourceSpace(URI baseUri, int version)
    {
        this.baseUri = baseUri;
        this.version = version;
    }

    private void set(ContainerRequestContext request)
    {
        request.setProperty(PROPERTY, this);
    }

    protected static ResourceSpace get(ContainerRequestContext request)
    {
        return (ResourceSpace) request.getProperty(PROPERTY);
    }

    public Version getVersion()
    {
        return new Version(version);
    }

    public int getVersionNumber(){
        return version;
    }
    
    /**
     * Gets the base URI.
     *
     * @return base URI
     */
    public URI getBaseUri()
    {
        return baseUri;
    }

    /**
     * Gets the URI of a given entity.
     *
     * @param resource entity resource
     * @return URI
     */
    public URI getUri(AbstractEntity resource)
        throws MalformedURLException
    {
        Link self = resource.getLinks().getSelf();
        if (self == null)
        {
            throw new IllegalArgumentException("Missing self link");
        }

        return self.toAbsoluteUri(baseUri);
    }

    /**
     * Filter for detecting the current resource space based on a version part
     * in the request URI (e.g. "/v1/projects/x").
     */
    @PreMatching
    public static class Filter
        implements ContainerRequestFilter
    {
        private final Pattern pattern;
        private final int minVersion;
        private final int maxVersion;

        /**
         * Creates a new resource space detector for a given version range.
         * The version part of the request URI has to match a value in this range.
         *
         * @param minVersion mimimum version
         * @param maxVersion maximum version
         */
        public Filter(int minVersion, int maxVersion)
        {
            // An equal minimum and maximum is allowed and accepts exactly one version.
            if (minVersion > maxVersion)
            {
                throw new IllegalArgumentException();
            }

            this.minVersion = minVersion;
            this.maxVersion = maxVersion;
            // find searches anywhere in the path, so a prefix before the version is allowed: for
            // a/v2/projects/x, group 1 is 2 and group 2 is projects/x.
            this.pattern = Pattern.compile("/v(\\d+)/(.*)");
        }

        /**
         * {@inheritDoc}
         */
        public void filter(ContainerRequestContext requestContext) throws IOException
        {
            // Running before resource matching is what lets setRequestUri change which resource
            // method handles the request.
            String path = requestContext.getUriInfo().getPath();
            Matcher matcher = pattern.matcher(path);

            if (!matcher.find())
            {
                // A path ending in /versions is rewritten to versions and given a space whose base
                // is the path before that word, so /api/versions gives base path /api/ and version
                // -1; unlike the versioned branch, no Version is pushed into the context.
                if (path.endsWith("/versions"))
                {
                    // The version discovery resource is outside any resource space.
                    URI newUri = requestContext.getUriInfo().getRequestUriBuilder()
                        .replacePath("versions").build();
                    requestContext.setRequestUri(newUri);
                    String externalUriPath = path.substring(0, path.length() -
                        "versions".length());
                    ResourceSpace rs = createResurceSpace(requestContext, externalUriPath, -1);
                    rs.set(requestContext);
                    ResteasyContext.pushContext(ResourceSpace.class, rs);
                }
                else
                {
                    throw new NotFoundException(path);
                }
            }
            else
            {
                // Example with range 1 to 3: /v2/projects/x is accepted, the request URI path
                // becomes projects/x and the external path becomes /v2/; /v0/... or /v4/... throw
                // NotFoundException.
                int versionNumber = Integer.parseInt(matcher.group(1));
                if (versionNumber >= minVersion && versionNumber <= maxVersion)
                {

                    URI newUri = requestContext.getUriInfo().getRequestUriBuilder()
                        .replacePath(matcher.group(2)).build();
                    requestContext.setRequestUri(newUri);
                    String versionPathSegment = "/v" + matcher.group(1) + "/";
                    // indexOf finds the same first occurrence that find matched, so the text
                    // before it is exactly the prefix ahead of the version segment.
                    int versionIndex = path.indexOf(versionPathSegment);
                    String pathSegmentBeforeVersion = path.substring(0, versionIndex);
                    if (!StringUtil.isEmpty(pathSegmentBeforeVersion) &&
                        !pathSegmentBeforeVersion.startsWith("/"))
                    {
                        // create path starting with / as the path always contains an extra / in front
                        pathSegmentBeforeVersion = "/" + pathSegmentBeforeVersion;
                    }
                    // Example: path a/v2/x gives prefix a, turned into /a, and external path
                    // /a/v2/; the trailing slash lets Link append hrefs once their ~/ prefix has
                    // been cut off.
                    String externalUriPath = pathSegmentBeforeVersion + versionPathSegment;
                    ResourceSpace rs = createResurceSpace(requestContext, externalUriPath, versionNumber);
                    rs.set(requestContext);
                    // if the Content-Type header is APPLICATION_JSON then overwrite it with a version specific
                    // Content-Type, e.g. "application/json+v1"
                    MediaType contentType = requestContext.getMediaType();
                    // Only JSON-compatible content types are rewritten, so for v2 the header
                    // becomes application/json+v2; other types, or a missing one, are left as
                    // sent.
                    if (contentType != null && contentType.isCompatible(MediaType.APPLICATION_JSON_TYPE))
                    {
                        requestContext.getHeaders().putSingle(
                            HttpHeaders.CONTENT_TYPE,
                            MediaType.APPLICATION_JSON + "+v" + versionNumber);
                    }
                    // Pushing both objects into the RESTEasy context makes them available to
                    // @Context injection for the rest of the request.
                    ResteasyContext.pushContext(ResourceSpace.class, rs);
                    ResteasyContext.pushContext(Version.class, rs.getVersion());
                }
                else
                {
                    throw new NotFoundException(path);
                }
            }
        }

        /**
         * Builds the external base from the application base URI plus the given path, passes it
         * through the network utility's externalizeIntegrationsUrl, and records the new space on
         * the request.
         */
        private ResourceSpace createResurceSpace(ContainerRequestContext requestContext,
                                                 String path, int version)
        {
            URI externalUri = requestContext.getUriInfo().getBaseUriBuilder().path(path).build();
            externalUri = externalizeUrl(externalUri);
            ResourceSpace space = new ResourceSpace(externalUri, version);
            space.set(requestContext);
            return space;
        }

        public URI externalizeUrl(URI externalUri)
        {
            String externalUriString = NetworkUtil.externalizeIntegrationsUrl(externalUri.toString());
            return URI.create(externalUriString);
        }
    }
    
    /**
     * Acts on AbstractEntity responses only and checks the top entity, each directly embedded
     * entity and each collection item, one level deep; nested embeddings are not visited.
     */
    public static class EntityVersionVerifier implements ContainerResponseFilter
    {
        private void verifyEntity(Object entity, Version requestedVersion)
        {
            EntityVersion[] versionAnnotation = entity.getClass().getAnnotationsByType(EntityVersion.class);
            // Only the first EntityVersion annotation counts. Example: a class marked
            // @EntityVersion(3) requested under v2 gives isBelow(3) true and a 500 error, while
            // under v3 or v4 it passes.
            if (versionAnnotation.length > 0 && requestedVersion.isBelow(versionAnnotation[0].value()))
            {
                throw new RestException(500, "bug", String.format( "Version of entity class %s does not match "
                    + "requested version %s", entity.getClass().getName(), requestedVersion.toString()));
            }
        }
        
        @Override
        public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException
        {
            Object entity = responseContext.getEntity();
            if (entity != null && entity instanceof AbstractEntity)
            {
                ResourceSpace resourceSpace = ResourceSpace.get(requestContext);
                ResourceSpace.Version requestedVersion = resourceSpace.getVersion();
                
                verifyEntity(entity, requestedVersion);
                
                if (entity instanceof AbstractEntity && ((AbstractEntity) entity).getEmbeddedEntities() != null)
                {
                    for (AbstractEntity item:  ((AbstractEntity) entity).getEmbeddedEntities().values())
                    {
                        verifyEntity(item, requestedVersion);
                    }
                }
                if (entity instanceof AbstractEntityCollection)
                {
                    AbstractEntityCollection<AbstractEntity> entityCollection
                        = (AbstractEntityCollection<AbstractEntity>)entity;
                    if (entityCollection.getItems() != null)
                    {
                        for (AbstractEntity item: entityCollection.getItems())
                        {                        
                            verifyEntity(item, requestedVersion);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Immutable wrapper for comparing the requested version with a number; toString gives, for
     * example, v2.
     */
    public static class Version
    {
        
        public Version(int number)
        {
            this.number = number;
        }
        private final int number;

        public boolean isEqualOrBelow(int number)
        {
            return this.number <= number;
        }
        
        public boolean isEqualOrAbove(int number)
        {
            return this.number >= number;
        }
        public boolean isBelow(int number)
        {
            return this.number < number;
        }
        
        public boolean isAbove(int number)
        {
            return this.number > number;
        }
        
        @Override
        public String toString()
        {
            return String.valueOf("v" + this.number);
        }
    }
}
