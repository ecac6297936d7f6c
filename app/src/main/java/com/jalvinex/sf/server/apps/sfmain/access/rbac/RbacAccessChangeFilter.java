/*
 * Decides which events reach the RBAC access-change listener using a two-level lookup. The event's
 * category must be a key of the static map, and its operation must be in that key's set of
 * operation names. The map is filled once in the static initializer, which runs after the map's
 * own initializer because static initializers run in declaration order. After that, filterPass
 * only reads it. Every category kept here has a matching branch in
 * RbacAccessChangeListener.notifyEvent.
 */
package com.jalvinex.sf.server.apps.sfmain.access.rbac;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Event Filter for RBAC Access Notifier
 */
public class RbacAccessChangeFilter
    implements EventFilter {

    /** Member - logger */
    private static Logger smLogger = Logger.getLogger(RbacAccessChangeFilter.class);

    /** Member - Filter Map */
    private static final Map smFilterMap = new HashMap();

    /**
     * Check if the given event passes this filter
     */
    public boolean filterPass(Event event) throws EventFilterException {
        String category = event.getEventCategory();
        // A category absent from the map fails at once, without looking at the operation; a null
        // category also fails, because HashMap treats it as one more missing key.
        if (smFilterMap.containsKey(category)) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Event passed category filter");
            }
            Set operationSet = (Set)smFilterMap.get(category);
            // Both levels must match. For example, category "object.user" with operation "create"
            // passes, while "RoleEvent" with "create" fails because only "update" and "delete" are
            // listed for it.
            if (operationSet.contains(event.getEventOperation())) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Event passed operation filter");
                }
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Populate the filter maps
     */
    static {
        // Role Events
        Set objectOperationSet = new HashSet();
        objectOperationSet.add("update");
        objectOperationSet.add("delete");

        // Role Operation Events
        Set roleClusterSet = new HashSet();
        roleClusterSet.add("add");
        roleClusterSet.add("remove");

        // Role Membership Events
        Set roleMembershipSet = new HashSet();
        roleMembershipSet.add("addMember");
        roleMembershipSet.add("removeMember");


        // Group Membership Events
        Set groupMembershipSet = new HashSet();
        // Group and role membership share the same operation names but are separate keys, so an
        // operation passes only for the category it is listed under.
        groupMembershipSet.add("addMember");
        groupMembershipSet.add("removeMember");
        
        // Role Group Events
        Set roleGroupSet = new HashSet();
        roleGroupSet.add("add");
        roleGroupSet.add("remove");

        // Role User Class Membership Events
        Set roleUserClassMembershipSet = new HashSet();
        roleUserClassMembershipSet.add("add");
        roleUserClassMembershipSet.add("remove");
        
        // User Events
        Set userSet = new HashSet();
        userSet.add("update");
        userSet.add("create");
        userSet.add("delete");

        smFilterMap.put("RoleEvent", objectOperationSet);
        smFilterMap.put("RoleOperationCluster", roleClusterSet);
        smFilterMap.put("RoleMembership", roleMembershipSet);
        smFilterMap.put("GroupMembership", groupMembershipSet);
        smFilterMap.put("RoleGroup", roleGroupSet);
        smFilterMap.put("RoleUserClassMembership", roleUserClassMembershipSet);
        // User events pass only for "update", "create" and "delete".
        smFilterMap.put("object.user", userSet);

        Set projectMembershipOperationSet = new HashSet();
        projectMembershipOperationSet.add("addMember");
        projectMembershipOperationSet.add("removeMember");
        smFilterMap.put("ProjectMembership", projectMembershipOperationSet);
    }

}
