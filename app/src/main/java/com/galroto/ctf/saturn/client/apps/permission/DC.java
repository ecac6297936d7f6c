/*
 * CDI qualifier, kept at runtime, that ties the produced display-component map to the field
 * DisplayService injects it into.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface DC { }
