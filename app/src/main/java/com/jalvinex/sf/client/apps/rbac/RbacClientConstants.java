package com.jalvinex.sf.client.apps.rbac;

/**
 * Constants that are referenced by the client
 */
public class RbacClientConstants
{
    /**
     * The name of the resource that contains permissions for an entire ResourceType (wildcard resource)
     */
    public static final String WILDCARD_RESOURCE_NAME = "wildcard";
}
