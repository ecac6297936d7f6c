/*
 * Unchecked exception for wiki processing failures, wrapping either a cause or a message, so
 * callers need not declare it.
 */
package com.jalvinex.sf.common.wiki;

/**
 * Something went wrong with the wiki code.
 * 
 */
public class InternalWikiException extends RuntimeException
{
    private static final long serialVersionUID = -2284586571181049095L;

    public InternalWikiException(Exception exception)
    {
        super(exception);
    }

    public InternalWikiException(String string)
    {
        super(string);
    }
}
