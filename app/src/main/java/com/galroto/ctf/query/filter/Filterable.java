package com.galroto.ctf.query.filter;

/**
 * Marker Interface for Filter of the query
 */
public interface Filterable {
}
