package com.galroto.ctf.saturn.client.apps.users;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Response from server when deleting groups from the system
 *
 */
public class DeleteGroupsResponse {

    /**
     * A key whose list is empty, added through addResponseType, acts as a flag with no group
     * names, for example PermissionDenied.
     */
    private Map<DeleteGroupsResponseType, List<String>> mGroupsByType;

    /**
     * Creates the response and initializes the map.
     */
    public DeleteGroupsResponse() {
        super();
        mGroupsByType = new HashMap<DeleteGroupsResponseType, List<String>>();
    }

    /**
     * Returns a map of group full names by result type
     * 
     * @return map with the results of the delete request
     */
    public Map<DeleteGroupsResponseType, List<String>> getGroupsByType() {
        return mGroupsByType;
    }

    /**
     * Adds a group full name to the list of the given result type.
     * 
     * @param type
     *            is a DeleteGroupsResponseType type
     * @param groupFullName
     *            fullname to be included
     */
    public void addGroup(DeleteGroupsResponseType type, String groupFullName) {

        // Lists are created lazily, so only the types actually reported appear as keys.
        List<String> groupsForType = mGroupsByType.get(type);
        if (groupsForType == null) {
            groupsForType = new ArrayList<String>();
            mGroupsByType.put(type, groupsForType);
        }

        groupsForType.add(groupFullName);
    }

    /**
     * Adds a new response type to the map.
     * 
     * @param type
     *            is a DeleteGroupsResponseType type
     */
    public void addResponseType(DeleteGroupsResponseType type) {

        // Registers the type with an empty list and adds no name. Calling it on a type that
        // already has names keeps them.
        List<String> groupsForType = mGroupsByType.get(type);
        if (groupsForType == null) {
            groupsForType = new ArrayList<String>();
            mGroupsByType.put(type, groupsForType);
        }

    }

}
