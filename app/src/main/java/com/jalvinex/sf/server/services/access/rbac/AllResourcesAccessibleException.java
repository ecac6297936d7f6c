package com.jalvinex.sf.server.services.access.rbac;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ObjectType;

/**
 * Thrown instead of a list of the resources a user may access when the user may access all
 * resources of a type: a site administrator, or a role that holds the permission on all resources.
 */
public class AllResourcesAccessibleException extends SfApplicationException {

    private static final long serialVersionUID = -1473757841394524060L;

    private static final String SITE_ADMIN_MESSAGE = "A site administrator can access all resources";

    private static final String WILDCARD_MESSAGE = "The permission applies to all resources";

    /**
     * @param objectType the type whose resources are all accessible
     * @param message why they are
     */
    public AllResourcesAccessibleException(ObjectType objectType, String message) {
        super(message + ": " + objectType);
    }

    /**
     * @return the message for a site administrator
     */
    public static String getSiteAdminMessage() {
        return SITE_ADMIN_MESSAGE;
    }

    /**
     * @return the message for a permission on all resources
     */
    public static String getWildcardMessage() {
        return WILDCARD_MESSAGE;
    }
}
