/*
 * Raised when a replication strategy cannot derive a context path; it carries a reason and,
 * optionally, the wrapped cause.
 */
package com.galroto.ctf.scm.replication;

import com.galroto.ctf.base.SfApplicationException;

public class ContextPathException extends SfApplicationException
{


    public ContextPathException(String reason, Exception wrapped)
    {
        super(reason, wrapped);
    }


    public ContextPathException(String reason)
    {
        super(reason);
    }

}
