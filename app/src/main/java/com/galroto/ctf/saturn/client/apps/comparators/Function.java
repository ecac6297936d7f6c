/*
 * Maps one value to another; used here for filter predicates and for sort keys.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

public interface Function<T, R> {
    R apply(T value);
}
