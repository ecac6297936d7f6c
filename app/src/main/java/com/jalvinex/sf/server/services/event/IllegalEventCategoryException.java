package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Exception thrown when a given event category is illegal.
 */
public class IllegalEventCategoryException
    extends SfApplicationException
{
    private static final long serialVersionUID = -3423462432871952162L;
    /**
     * Every instance carries this same code, passed to the base exception.
     */
    private static final String CODE_ILLEGAL_EVENT_CATEGORY = "EVENT_ILLEGAL_EVENT_CATEGORY";

    /**
     * Constructor with the category name.
     *
     * @param eventCategory The illegal event category
     */
    public IllegalEventCategoryException(String eventCategory)
    {
        super(CODE_ILLEGAL_EVENT_CATEGORY);
    }
}
