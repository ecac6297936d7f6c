/*
 * Response filter that fills in caching headers a resource left unset. An expiry of zero forbids
 * caching, and any other value allows private caching for that many seconds. Cache-Control and
 * Expires are checked separately, so a response that set only one of them gets the other added.
 */
package com.galroto.rest;

import java.io.IOException;
import java.util.Date;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Adds Cache-Control and Expires headers to responses that do not set them.
 */
public class SetCachingHeadersFilter implements ContainerResponseFilter
{

	/**
	 * expiry is in seconds. It is used directly as max-age and is multiplied by 1000 for the
	 * Expires time.
	 */
	public SetCachingHeadersFilter(int expiry)
	{
		super();
		this.expiry = expiry;
	}


	public SetCachingHeadersFilter()
	{
		this(0);
	}
	
	public static final String EXPIRES_NO_CACHING = "0";
	public static final String EXPIRES_HEADER = "Expires";
	public static final String CACHE_CONTROL_NO_CACHING = "no-cache, no-store, must-revalidate";
	public static final String CACHE_CONTROL_HEADER = "Cache-Control";

	private final int expiry;

	public void filter( ContainerRequestContext requestContext, ContainerResponseContext responseContext )
	    throws IOException
	{
		String cacheControl = responseContext.getHeaderString( CACHE_CONTROL_HEADER );
		// An empty value counts as unset. add appends, so the new value goes next to the empty one
		// and does not replace it.
		if( cacheControl == null || cacheControl.isEmpty() )
		{
			// With an expiry of 60 the header becomes "private, max-age=60, must-revalidate".
			if( expiry == 0 )
				responseContext.getHeaders().add( CACHE_CONTROL_HEADER, CACHE_CONTROL_NO_CACHING );
			else
				responseContext.getHeaders().add( CACHE_CONTROL_HEADER, String.format( "private, max-age=%d, must-revalidate", expiry ) );
		}
		String expiresHeader = responseContext.getHeaderString( EXPIRES_HEADER );
		if( expiresHeader == null || expiresHeader.isEmpty() )
		{
			// With an expiry of 300, Expires is set to the date 300 seconds from now.
			if( expiry == 0 )
				responseContext.getHeaders().add( EXPIRES_HEADER, EXPIRES_NO_CACHING );
			else 
				responseContext.getHeaders().add( EXPIRES_HEADER, new Date( System.currentTimeMillis() + expiry * 1000L ) );
		}
	}
}
