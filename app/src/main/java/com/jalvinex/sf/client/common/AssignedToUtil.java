package com.jalvinex.sf.client.common;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to determine if an object can be assigned to and retrieve these
 * assignments.
 * 
 */
public class AssignedToUtil {

    // The internal instance for static access
    private static final AssignedToUtil smInstance = new AssignedToUtil();

    // Map of assignment retrievers
    private Map mRetrieverMap = new HashMap();

    // Permission map.
    private Map mPermissionMap;

    /**
     * Private interface used to determine the assigned to information.
     */
    private interface AssignmentRetriever {
        /**
         * Return the retriever object type.
         *
         * @return The retriever object type.
         */
        ObjectType getObjectType();

        /**
         * Retrieve the asignment.
         *
         * @param sessionKey the session context to use for this call
         * @param objectKey the object to retrieve the assignment for.
         * @return The assignment of the object or null
         */
        String getAssignment(UserSessionKey sessionKey, ObjectKey objectKey);
    }

    /**
     * Implementation of the assignment retriever for Tasks
     *
     */
    private class TaskAssignmentRetriever implements AssignmentRetriever {
        public ObjectType getObjectType() {
            // Retrievers are looked up by objectKey.getObjectType(), so this must equal the type
            // that task keys report or the retriever is never found.
            return TaskType.getType();
        }

        public String getAssignment(UserSessionKey sessionKey, ObjectKey objectKey) {
            TaskService taskMgr = ServiceUtil.getTaskService();
            // The service takes an array of session keys, and only the caller's session is passed.
            TaskDO taskData = taskMgr.getTaskData((TaskKey) objectKey, new UserSessionKey[]{sessionKey});
            return taskData.getAssignedTo();
        }
    }

    /**
     * Implementation of the assignment retriever for Artifacts
     *
     */
    private class ArtifactAssignmentRetriever implements AssignmentRetriever {
        public ObjectType getObjectType() {
            return ArtifactType.getType();
        }

        public String getAssignment(UserSessionKey sessionKey, ObjectKey objectKey) {
            String assignee = null;
            try {
                TrackerService tracker = ServiceUtil.getTrackerService();
                // A missing artifact is rethrown as the unchecked SfSystemException, not as
                // NoAssignmentSupportedException. Callers see the latter only for an unsupported
                // type or a null key.
                assignee = tracker.getAssignedUser((ArtifactKey) objectKey, new UserSessionKey[]{sessionKey});
            } catch (NoSuchObjectException e) {
                // TODO - Should be determined in the getRetriever logic.
                throw new SfSystemException(e);
            }
            return assignee;
        }
    }

    /**
     * Private constructor to create the maps of assignment retrievers and assignment
     * permissions per object type.
     */
    private AssignedToUtil() {
        // Initalize the map with retrievers
        mRetrieverMap.put(TaskType.getType(), new TaskAssignmentRetriever());
        // Both maps must list the same types. A type present in only one would pass one lookup and
        // throw NoAssignmentSupportedException on the other.
        mRetrieverMap.put(ArtifactType.getType(), new ArtifactAssignmentRetriever());

        // Initalize the permission map
        mPermissionMap = new HashMap();
        // Assigning requires the type's edit operation; there is no separate assignment operation.
        mPermissionMap.put(TaskType.getType(), TaskType.CATEGORY_EDIT.EDIT);
        mPermissionMap.put(ArtifactType.getType(), ArtifactType.CATEGORY_EDIT.EDIT);
    }

    /**
     * Retrieve the assignment retriever for the object.
     *
     * @param objectKey the object to use to select the retriever
     * @return The appropriate retriever
     * @throws NoAssignmentSupportedException Thrown if there is no assignment support for this object.
     */
    private AssignmentRetriever getRetriever(ObjectKey objectKey) throws NoAssignmentSupportedException {
        if (objectKey == null) {
            // A null key is reported the same way as an unsupported type, with null passed to the
            // exception.
            throw new NoAssignmentSupportedException(objectKey);
        }
        AssignmentRetriever retriever;
        Object instance = mRetrieverMap.get(objectKey.getObjectType());
        if (instance == null) {
            throw new NoAssignmentSupportedException(objectKey);
        } else {
            retriever = (AssignmentRetriever) instance;
        }
        return retriever;
    }

    /**
     * Get the assigned to permission for the object key
     *
     * @param objectkey the object key for which to retrieve the operation for
     * @return operation the operation that's associated with the key
     * @throws NoAssignmentSupportedException Thrown if there is no assignment support for this object.
     */
    private Operation getAssignedToPermission(ObjectKey objectkey) throws NoAssignmentSupportedException {
        Operation operation;
        // objectkey must not be null, because it is dereferenced before the lookup.
        Object instance = mPermissionMap.get(objectkey.getObjectType());
        if (instance == null) {
            throw new NoAssignmentSupportedException(objectkey);
        } else {
            operation = (Operation) instance;
        }
        return operation;
    }


    /**
     * Return the assignment given the sesssion and object.
     *
     * @param sessionKey The SF session.
     * @param object The object to retrieve the assignment for
     * @return The assignment
     * @throws NoAssignmentSupportedException Thrown if there is no assignment support for this object.
     */
    public static String getAssignment(UserSessionKey sessionKey, ObjectKey object) throws NoAssignmentSupportedException {
        // smInstance is built during class initialization, and its maps are only read after that.
        // All callers share the one instance without locking.
        AssignmentRetriever retriever = smInstance.getRetriever(object);
        return retriever.getAssignment(sessionKey, object);
    }

    /**
     * Return the assignment permission for the given object key.
     *
     * @param objectKey
     * @return The assignment permissions for this key
     * @throws NoAssignmentSupportedException Thrown if there is no assignment support for this object.
     */
    public static Operation getAssignmentPermission(ObjectKey objectKey) throws NoAssignmentSupportedException {
        return smInstance.getAssignedToPermission(objectKey);
    }
}
