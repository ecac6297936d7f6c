/*
 * Base JAX-RS Application that collects resource classes and provider singletons into two sets
 * while it is being constructed, then hands them to the runtime through getClasses and
 * getSingletons. The constructor checks the version range first. It then calls the subclass's
 * registerResourceControllers, then registerProviders, and last adds an embedding filter that
 * dispatches back through this same application. registerProviders needs the version fields
 * already set. It also needs a KeyGenerator from CDI and a UserService from JNDI to build the
 * authentication filters.
 */
package com.galroto.ctf.rest.hypermedia;

import com.galroto.ctf.oauth.KeyGenerator;
import com.galroto.ctf.oauth.SignedJwtAccessTokenVerifier;
import com.galroto.ctf.rest.auth.UserContextProviderFilter;
import com.galroto.ctf.rest.auth.UserPrincipalProvider;
import com.galroto.ctf.rest.controller.ApiVersionController;
import com.galroto.ctf.rest.embedding.EmbeddingFilter;
import com.galroto.ctf.rest.exceptions.IllegalArgumentExceptionMapper;
import com.galroto.ctf.rest.exceptions.NoSuchRelationshipExceptionMapper;
import com.galroto.ctf.rest.exceptions.SocketTimeoutExceptionMapper;
import com.galroto.ctf.rest.exceptions.TfApplicationExceptionMapper;
import com.galroto.ctf.rest.exceptions.TfSystemExceptionMapper;
import com.galroto.ctf.user.service.UserService;
import com.galroto.rest.FailOnTrailingSlashFilter;
import com.galroto.rest.JsonMessageBodyReader;
import com.galroto.rest.JsonMessageBodyWriter;
import com.galroto.rest.QueryToHeaderFilter;
import com.galroto.rest.ReaderExceptionMapper;
import com.galroto.rest.RestExceptionMapper;
import com.galroto.rest.SetCachingHeadersFilter;
import com.galroto.rest.auth.AnonymousAuthenticationFilter;
import com.galroto.rest.auth.OAuthAuthenticationFilter;
import com.galroto.rest.auth.OAuthUnauthorizedExceptionMapper;
import com.galroto.rest.auth.RequireAuthenticationFilter;

import java.util.HashSet;
import java.util.Set;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;
import javax.naming.InitialContext;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.HttpHeaders;

public abstract class ResourceSpaceApplication extends Application
{
    /**
     * Version bounds handed to ResourceSpace.Filter and ApiVersionController; the constructor
     * guarantees minVersion is not greater than maxVersion.
     */
    private final int minVersion;
    private final int maxVersion;
    /**
     * Both sets are HashSets, so registering the same resource class twice keeps one entry;
     * getClasses and getSingletons return these same set objects.
     */
    private final Set<Class<?>> resourceClasses = new HashSet<Class<?>>();
    private final Set<Object> providers = new HashSet<Object>();

    
    protected ResourceSpaceApplication()
    {
        // Defaults to a single-version API whose range is 1 to 1.
        this(1, 1);
    }
    
    protected ResourceSpaceApplication(int minVersion, int maxVersion)
    {
        // Equal bounds are allowed: (2, 1) throws, while (1, 1) passes.
        if (minVersion > maxVersion)
        {
            throw new IllegalArgumentException();
        }
        
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        
        // The version fields must be assigned before these calls because registerProviders reads
        // them; subclass overrides run here, before the subclass's own field initializers and
        // constructor body.
        registerResourceControllers();
        registerProviders();
        // Registered after every other provider; the depth comes from the overridable
        // getMaxAllowedEmbeddingDepth, read once at this point.
        registerProvider(new EmbeddingFilter(new ResteasyDispatcher(this), getMaxAllowedEmbeddingDepth()));
    }
    
    /**
     * Overriding this changes the depth passed to EmbeddingFilter; it is read only during
     * construction.
     */
    protected int getMaxAllowedEmbeddingDepth()
    {
        return 2;
    }
    
    protected void registerProvider(Object provider)
    {
        providers.add(provider);
    }
    
    protected void registerResourceController(Class<?> resourceClass)
    {
        resourceClasses.add(resourceClass);
    }
    
    protected abstract void registerResourceControllers();
    
    protected void registerProviders()
    {
        registerProvider(new JsonMessageBodyWriter());
        registerProvider(new JsonMessageBodyReader());
        registerProvider(new LinkAbsolutizationFilter());
        registerProvider(new ReaderExceptionMapper());
        registerProvider(new IllegalArgumentExceptionMapper());
        registerProvider(new SocketTimeoutExceptionMapper());
        registerProvider(new RestExceptionMapper());
        registerProvider(new TfApplicationExceptionMapper());
        registerProvider(new TfSystemExceptionMapper());
        registerProvider(new NoSuchRelationshipExceptionMapper());
        registerProvider(new FailOnTrailingSlashFilter());
        registerProvider(new SetCachingHeadersFilter());
        registerProvider(new QueryToHeaderFilter(HttpHeaders.IF_MATCH));
        registerProvider(new ResourceSpace.Filter(minVersion, maxVersion));
        registerProvider(new ResourceSpace.EntityVersionVerifier());
        registerProvider(new ApiVersionController(minVersion, maxVersion));
        
        // KeyGenerator injection
        Instance<KeyGenerator> instance = CDI.current().select(KeyGenerator.class);
        // Obtained outside the try block, so a CDI lookup failure propagates without the
        // RuntimeException wrapper; the key set is read from it before the finally block destroys
        // the instance.
        KeyGenerator keyGenerator = instance.get();
        try
        {
        	// user service
    		InitialContext ic;
			ic = new InitialContext();
        	// Looks up the user service by a global JNDI name; a failed lookup throws a
        	// NamingException, which the catch wraps in a RuntimeException.
        	final UserService userService = (UserService) ic.lookup("java:global/teamforge/core/UserServiceImpl!com.galroto.ctf.user.service.UserService");
        	UserPrincipalProvider userPrincipalProvider = new UserPrincipalProvider(userService);
            // Anonymous and OAuth authentication share one principal provider; the verifier checks
            // signed tokens against the internal key set together with two fixed identifier
            // strings.
            registerProvider(new RequireAuthenticationFilter());
            registerProvider(new AnonymousAuthenticationFilter(userPrincipalProvider));
            registerProvider(new OAuthAuthenticationFilter(userPrincipalProvider,
            		new SignedJwtAccessTokenVerifier(keyGenerator.getInternalKeySet(), "ctf", "urn:ctf:iss:tf-idp")));
            registerProvider(new OAuthUnauthorizedExceptionMapper("urn:ctf:services:ctf"));
            registerProvider(new UserContextProviderFilter());
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to initialize JAX-RS Application", e);
        }
        finally 
        {
        	// Releases the CDI instance whether setup succeeded or failed.
        	instance.destroy(keyGenerator);
        }
    }
        
    @Override
    public Set<Class<?>> getClasses()
    {
        // Returns the live set rather than a copy, so later registrations are visible through it.
        return resourceClasses;
    }
    
    @Override
    public Set<Object> getSingletons()
    {
        return providers;
    }
}
