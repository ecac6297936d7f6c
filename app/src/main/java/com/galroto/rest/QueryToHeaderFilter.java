package com.galroto.rest;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MultivaluedMap;

/**
 * A ContainerRequestFilter that copies special query parameters to HTTP
 * headers. These query parameters start with '$' followed by the name of the
 * header. If a query parameter with the name <code>$name</code> is defined,
 * and the header with the name <code>name</code> does not exist, then a new
 * header named <code>name</code> will be added with the value of the query
 * parameter.
 */
public class QueryToHeaderFilter implements ContainerRequestFilter {
    private final Set<String> headerNames;
    
    /**
     * Creates a new QueryToHeaderFilter.
     * @param headerName header name to be copied
     */
    public QueryToHeaderFilter( String headerName ) {
        headerNames = new HashSet<String>();
        headerNames.add( headerName );
    }
    
    /**
     * Creates a new QueryToHeaderFilter.
     * @param headerNames header names to be copied
     */
    public QueryToHeaderFilter( Set<String> headerNames ) {
        // The set is used as passed. Later changes to it by the caller change which headers are
        // copied.
        this.headerNames = headerNames;
    }
    
    /**
     * Implementation of the filter. Copies the <code>$name</code> query
     * parameters to headers that are not already set.
     */
    public void filter( ContainerRequestContext requestContext ) throws IOException {
        MultivaluedMap<String, String> headers = requestContext.getHeaders();
        MultivaluedMap<String, String> parameters = requestContext.getUriInfo().getQueryParameters();
        for( String headerName : this.headerNames ) {
            // For example, header "Accept" is read from query parameter "$Accept".
            String parameterName = "$"+headerName;
            // A header the client sent always wins. The query parameter only fills a header that
            // is absent.
            if( !headers.containsKey( headerName ) && parameters.containsKey( parameterName ) ) {
                // Every value of a repeated parameter is added, so ?$X=a&$X=b yields two X header
                // values.
                for( String parameterValue : parameters.get( parameterName ) ) {
                    headers.add( headerName, parameterValue );
                }
            }
        }
    }
}
