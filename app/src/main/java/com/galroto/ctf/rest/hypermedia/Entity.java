package com.galroto.ctf.rest.hypermedia;

/**
 * Base class for all REST oriented models.
 */
public abstract class Entity
{
    /**
     * Validates the values of a request entity and throws a
     * {@link com.galroto.rest.ParameterException} naming the first invalid parameter. The base
     * entity has no rules, so it accepts every value; subclasses override this with their own.
     */
    public void validate()
    {
    }
}
