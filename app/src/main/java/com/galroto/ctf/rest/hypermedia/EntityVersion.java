package com.galroto.ctf.rest.hypermedia;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the version of a rest response object (AbstractEntity rest
 * resources). A response is rejected if the requested version is below
 * the annotated version.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityVersion{
    /**
     * EntityVersionVerifier fails a response when the requested version is below this value.
     */
    int value();
}
