/*
 * Copies the application's resource classes and provider singletons into its own RESTEasy registry
 * once, at construction. createResolver hands out resolvers that trim each link slot's href into a
 * relative URI and pass it, with the outer request's headers, to getResource. getResource runs a
 * synthetic GET through that registry and turns the status into either an exception or the
 * returned entity. SyntheticResponse stands in for the servlet response, so results come back only
 * through the returned response object.
 */
package com.galroto.ctf.rest.hypermedia;

import com.galroto.ctf.rest.embedding.Embeddable;
import com.galroto.ctf.rest.embedding.EmbeddingException;
import com.galroto.ctf.rest.embedding.EmbeddingLinkResolver;
import com.galroto.ctf.rest.embedding.EmbeddingLinkResolverFactory;
import com.galroto.ctf.rest.embedding.EmbeddingSlot;
import com.galroto.rest.RestException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.cdi.CdiInjectorFactory;
import org.jboss.resteasy.core.ResourceMethodRegistry;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.specimpl.BuiltResponse;
import org.jboss.resteasy.specimpl.MultivaluedMapImpl;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.ResourceInvoker;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * Resolves embedded links by invoking resource methods in-process through a private registry and
 * provider factory, without another HTTP round trip.
 */
public class ResteasyDispatcher implements EmbeddingLinkResolverFactory
{
    /**
     * Built and filled once in the constructor and then only read, so every resolver from this
     * dispatcher shares the same resource set.
     */
    private final ResourceMethodRegistry registry;
    
    public ResteasyDispatcher(Application outerApplication)
    {
        // A fresh factory rather than the runtime's global one, so providers registered here
        // affect only these in-process calls.
        final ResteasyProviderFactory factory = ResteasyProviderFactory.newInstance();
        // Resource classes are created through CDI, so their injected fields are filled as in a
        // normal request.
        factory.setInjectorFactory(new CdiInjectorFactory());
        registry = new ResourceMethodRegistry(factory);
        
        // Snapshot taken at construction: later registrations on the application are not seen.
        // Each class is registered as a per-request resource.
        for (final Class<?> clazz : outerApplication.getClasses())
        {
            registry.addPerRequestResource(clazz);
        }
        
        // ResourceSpaceApplication builds this dispatcher inside the argument that registers the
        // EmbeddingFilter, so that EmbeddingFilter is not yet among the singletons copied here.
        for (final Object singleton : outerApplication.getSingletons())
        {
            factory.registerProviderInstance(singleton);
        }
    }
    
    /**
     * Only 2xx counts. For example, 204 succeeds, while 304 and 404 do not.
     */
    private static boolean isSuccessful(Response httpResponse)
    {
        final int status = httpResponse.getStatus();
        return status >= 200 && status < 300;
    }
    
    /**
     * A 404 becomes NotFoundException. Any other non-2xx result is thrown as
     * WebApplicationException carrying the response. Otherwise the entity is returned.
     */
    public Object getResource(URI resourceUri, MultivaluedMap<String, String> requestHeaders) throws RestException
    {
        // Only GET is dispatched, and the base URI is empty, so the relative URI is matched
        // against resource paths as given.
        final HttpRequest httpRequest = MockHttpRequest.create("GET", resourceUri, URI.create(""));
        // Providers copied from the application see the same headers as the outer request.
        httpRequest.getMutableHeaders().putAll(requestHeaders);
        // Anything written to the raw response is lost or throws; the status and entity come from
        // the returned BuiltResponse instead.
        final HttpResponse httpResponse = new SyntheticResponse();
        
        final ResourceInvoker invoker = registry.getResourceInvoker(httpRequest);
        // The cast relies on the invoker returning a BuiltResponse; any other Response type throws
        // ClassCastException.
        final BuiltResponse response = (BuiltResponse) invoker.invoke(httpRequest, httpResponse);
        
        // Checked before isSuccessful so that a 404 gets its own exception type rather than the
        // generic one.
        if (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode())
        {
            throw new NotFoundException();
        }
        
        if (!isSuccessful(response))
        {
            throw new WebApplicationException(response);
        }
        
        // The entity object as the resource method produced it; the resolver then checks whether
        // it is Embeddable.
        return response.getEntity();
    }
    
    /**
     * Same as above with an empty header map.
     */
    public Object getResource(URI resourceUri) throws RestException
    {
        return getResource(resourceUri, new MultivaluedMapImpl<String, String>());
    }
    
    @Override
    public EmbeddingLinkResolver createResolver(final URI appBaseUrl, final MultivaluedMap<String, String> requestHeaders)
    {
        // Each resolver captures the request headers, so every link it resolves is fetched with
        // those same headers.
        return new EmbeddingLinkResolver()
        {
            @Override
            public Embeddable resolve(EmbeddingSlot slot) throws EmbeddingException
            {
                try
                {
                    // Assumes every slot is a LinkSlot; any other slot type throws
                    // ClassCastException.
                    final Link link = ((LinkSlot)slot).getLink();
                    // The first character of the href is dropped. For example, "/projects/1"
                    // becomes the relative URI "projects/1".
                    final Object entity = getResource(new URI(link.getHref().substring(1)), requestHeaders);
                    
                    // A target that returns a non-Embeddable object, such as a String, fails with
                    // code "embedding.notEmbeddable" instead of being inlined.
                    if (!(entity instanceof Embeddable))
                    {
                        throw new EmbeddingException("embedding.notEmbeddable", "link target is not embeddable");
                    }
                    
                    return (Embeddable)entity;
                }
                catch (URISyntaxException e)
                {
                    // A malformed href surfaces as a 400 with code "invalidUrl".
                    throw new RestException(400, "invalidUrl", e.getMessage());
                }
            }
        };
    }
    
    /**
     * Reading or setting the status, touching the output stream, and sendError all throw
     * IllegalStateException; cookies, reset and flushBuffer do nothing.
     */
    private static class SyntheticResponse implements HttpResponse
    {
        @Override
        public int getStatus()
        {
            throw new IllegalStateException();
        }
        
        @Override
        public void setStatus(int status)
        {
            throw new IllegalStateException();
        }
        
        @Override
        public MultivaluedMap<String, Object> getOutputHeaders()
        {
            // A new empty map on every call, so headers added through it are discarded.
            return new MultivaluedMapImpl<String, Object>();
        }
        
        @Override
        public OutputStream getOutputStream() throws IOException
        {
            throw new IllegalStateException();
        }
        
        @Override
        public void setOutputStream(OutputStream os)
        {
            throw new IllegalStateException();
        }

        @Override
        public void addNewCookie(NewCookie cookie)
        {
        }

        @Override
        public void sendError(int status) throws IOException
        {
            throw new IllegalStateException();
        }

        @Override
        public void sendError(int status, String message) throws IOException
        {
            throw new IllegalStateException();
        }

        @Override
        public boolean isCommitted()
        {
            // Always reports the response as uncommitted, since nothing is ever written to it.
            return false;
        }

        @Override
        public void reset()
        {
        }

        @Override
        public void flushBuffer() throws IOException
        {
        }
    }
    
    /**
     * Adapts an Iterator to the Enumeration interface by delegating both methods.
     */
    private static class IteratorEnumeration<E> implements Enumeration<E>
    {
        private final Iterator<E> iterator;
        
        public IteratorEnumeration(Iterator<E> iterator)
        {
            this.iterator = iterator;
        }
        
        @Override
        public E nextElement()
        {
            // Once the iterator is exhausted this throws NoSuchElementException, which matches the
            // Enumeration contract.
            return iterator.next();
        }

        @Override
        public boolean hasMoreElements()
        {
            return iterator.hasNext();
        }
    }
}
