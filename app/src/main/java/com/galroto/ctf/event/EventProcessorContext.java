/*
 * Wraps one ObjectEvent for event handlers. The constructor derives an EventContext from the
 * event: object type, lowercased operation, user, comment and owning project guid. Original and
 * updated data are marshalled lazily, once per API level, and cached. User sessions are created
 * without credentials on demand; in asynchronous mode they are cached by username so
 * getAsyncSessionKeys can hand them back. Feedback from handlers is merged into one EventFeedback
 * through processFeedback.
 */
package com.galroto.ctf.event;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.events.EventContext;
import com.jalvinex.sf.events.EventFeedback;
import com.jalvinex.sf.server.apps.sfmain.event.ApiHelper;
import com.jalvinex.sf.server.apps.sfmain.event.InvalidApiLevelException;
import com.jalvinex.sf.server.apps.sfmain.event.UnsupportedEventObjectTypeException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.relationship.RelationshipDO;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that contains the information of the event that is being processed.
 */
public class EventProcessorContext {

    private EventContext mEventContext = null;
    private String mSessionKey = null;
    private String mUsername = null;
    private boolean mAsynchronous = true;
    private ObjectEvent mObjectEvent = null;
    /**
     * Filled only when the context is asynchronous; its values are what getAsyncSessionKeys
     * returns.
     */
    private Map<String, UserSessionKey> mAsyncSessionKeyCache = null;
    /**
     * Keyed by the API level string passed to getOriginalData; mMarshalledUpdatedData is keyed the
     * same way for getUpdatedData.
     */
    private Map mMarshalledOriginalData = new HashMap();
    private Map mMarshalledUpdatedData = new HashMap();
    private EventFeedback mEventOutput = new EventFeedback();

    /**
     * Prefix for GuidKey.newKey, which supplies a new key each time getUserSessionKey opens a
     * session.
     */
    private static final String CUSTOM_EVENT = "EVNT";
    private static final String FOLDER_TYPE_NAME = "folder";

    public EventProcessorContext(String sessionKey, String username, ObjectEvent event, boolean asynchronous) {
        // An exact class comparison, so only a FolderDO itself, not a subclass, is typed as
        // "folder"; any other object takes its lowercased object type name.
        boolean isFolderDO = event.getUpdateDO().getClass().equals(FolderDO.class);
        String type = isFolderDO ? FOLDER_TYPE_NAME : event.getObjectType().getObjectTypeName().toLowerCase();
        String projectGuid = null;
        ObjectDO originalData = event.getOriginalDO();
        // Replica servers, and any data type not matched below, leave projectGuid null in the
        // EventContext.
        if (!(originalData instanceof ReplicaServerDO)) {
            if (originalData instanceof ItemDO) {
                projectGuid = ((ItemDO) originalData).getProjectId().getGuid();
            } else if (originalData instanceof FolderDO) {
                projectGuid = ((FolderDO) originalData).getProjectId().getGuid();
            } else if (originalData instanceof ProjectDO) {
                projectGuid = ((ProjectDO) originalData).getId().getGuid();
            } else if (originalData instanceof RelationshipDO) {
                // A relationship has no project id, so the project is found from the path of its
                // origin object.
                CoreService coreService = ServiceUtil.getCoreService();
                try {
                    Path objectPath = coreService.getObjectPath(((RelationshipDO) originalData).getOriginKey());
                    // Item and folder paths are reduced to their project path first; any other
                    // path kind leaves projectGuid null.
                    if (objectPath instanceof ItemPath) {
                        projectGuid = coreService.getProjectKey(((ItemPath) objectPath).getProjectPath()).getGuid();
                    } else if (objectPath instanceof FolderPath) {
                        projectGuid = coreService.getProjectKey(((FolderPath) objectPath).getProjectPath()).getGuid();
                    } else if (objectPath instanceof ProjectPath) {
                        projectGuid = coreService.getProjectKey((ProjectPath) objectPath).getGuid();
                    }
                } catch (NoSuchObjectException e) {
                    // Skip project key resolution for invalid path
                }
            } else if (originalData instanceof FieldDO) {
                CoreService coreService = ServiceUtil.getCoreService();
                FieldDO field = (FieldDO) originalData;
                // A field's project is reached through the project path of its folder.
                projectGuid = coreService.getProjectKey(field.getFolderPath().getProjectPath()).getGuid();
            } else if (originalData instanceof RoleDO) {
                projectGuid = ((RoleDO) originalData).getCreatedInProjectId().getGuid();
            }
        }

        mObjectEvent = event;
        mEventContext = new EventContext(type, event.getEventOperation().toLowerCase(), event.getUsername(), event
                .getComment(), projectGuid);

        mSessionKey = sessionKey;
        mUsername = username;
        mAsynchronous = asynchronous;
        // The cache is created here, so getUserSessionKey can be called any time after
        // construction.
        mAsyncSessionKeyCache = new HashMap<String, UserSessionKey>();
    }

    public void processFeedback(EventFeedback eventFeedback) {
        // Merges each handler's feedback into the single output returned by getEventOutput.
        mEventOutput.addAll(eventFeedback);
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getOperation() {
        return mEventContext.getOperation();
    }

    public String getObjectType() {
        return mEventContext.getType();
    }

    public String getEventCategory() {
        // For example, type "folder" and operation "create" give "folder.create".
        return this.getObjectType() + "." + this.getOperation();
    }

    public EventFeedback getEventOutput() {
        return mEventOutput;
    }

    public boolean isAsynchronous() {
        return mAsynchronous;
    }

    public Object getOriginalData(String apiLevel) throws InvalidApiLevelException,
            UnsupportedEventObjectTypeException {

        Object originalData = mMarshalledOriginalData.get(apiLevel);
        if (originalData == null) {
            // Membership events marshal the user record for both original and updated data and
            // need no session key.
            if (mObjectEvent instanceof ProjectMembershipEvent) {
                UserDO userData = ((ProjectMembershipEvent) mObjectEvent).getUserData();
                originalData = ApiHelper.marshalDataObject(apiLevel, userData);
            } else {
                // The session is opened for the context user (mUsername), not the user named in
                // the event.
                originalData = ApiHelper.marshalDataObject(apiLevel, mObjectEvent.getOriginalDO(), getUserSessionKey(mUsername));
            }
            mMarshalledOriginalData.put(apiLevel, originalData);
        }
        return originalData;
    }

    public Object getUpdatedData(String apiLevel) throws InvalidApiLevelException,
            UnsupportedEventObjectTypeException {

        Object updatedData = mMarshalledUpdatedData.get(apiLevel);
        if (updatedData == null) {
            if (mObjectEvent instanceof ProjectMembershipEvent) {
                UserDO userData = ((ProjectMembershipEvent) mObjectEvent).getUserData();
                updatedData = ApiHelper.marshalDataObject(apiLevel, userData);
            } else {
                // Marshals the updated object, while getOriginalData marshals the original one.
                updatedData = ApiHelper.marshalDataObject(apiLevel, mObjectEvent.getUpdateDO(), getUserSessionKey(mUsername));
            }
            mMarshalledUpdatedData.put(apiLevel, updatedData);
        }
        return updatedData;
    }

    public EventContext getEventContext() {
        return mEventContext;
    }

    public UserSessionKey getUserSessionKey(String username) throws AbortEventException {

        UserSessionKey sessionKey = mAsyncSessionKeyCache.get(username);
        // In synchronous mode nothing is stored, so each call creates a new session.
        if (sessionKey == null) {
            AuthenticationService authService = ServiceUtil.getAuthenticationService();
            try {
                sessionKey = authService.createUserSessionWithoutCredentials(username,
                        GuidKey.newKey(CUSTOM_EVENT).getGuid());
            } catch (Exception e) {
                // Any failure to open a session aborts the event, keeping the cause.
                throw new AbortEventException("Unable to get a user session", e);
            }

            // Only asynchronous sessions are kept, so they can be collected later through
            // getAsyncSessionKeys.
            if (mAsynchronous) {
                mAsyncSessionKeyCache.put(username, sessionKey);
            }
        }
        return sessionKey;
    }

    public String getSessionKey(String username) throws AbortEventException {
        // Same lookup and caching as getUserSessionKey; only the guid string is returned.
        return getUserSessionKey(username).getGuid();
    }

    public Collection<UserSessionKey> getAsyncSessionKeys() {
        // The cache's live values view, empty when the context is synchronous.
        return mAsyncSessionKeyCache.values();
    }

}
