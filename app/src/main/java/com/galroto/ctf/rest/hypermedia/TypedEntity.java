/*
 * Marks entity subclasses for Jackson polymorphic typing, with each subclass identified by its
 * logical name under "_type".
 */
package com.galroto.ctf.rest.hypermedia;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(property = "_type", use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY)
public abstract class TypedEntity extends Entity
{
}
