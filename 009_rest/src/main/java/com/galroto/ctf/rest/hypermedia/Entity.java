package com.galroto.ctf.rest.hypermedia;

/**
 * Base class for all REST oriented models.
 */
public abstract class Entity
{
}
