package com.jalvinex.sf.server.services.access.rbac;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a resource (the objects a role permission applies to) is not valid for the
 * permission.
 */
public class InvalidResourceException extends SfApplicationException {

    private static final long serialVersionUID = 6469856425539176143L;

    private static final String CODE_INVALID_RESOURCE = "Invalid resource: ";

    /**
     * @param resource the resource
     */
    public InvalidResourceException(Resource resource) {
        super(CODE_INVALID_RESOURCE + resource);
    }
}
