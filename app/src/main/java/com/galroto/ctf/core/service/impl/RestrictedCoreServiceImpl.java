/*
 * Exposes a local, restricted set of core operations by forwarding each call to the injected
 * CoreService and returning its result or exception unchanged. No method adds logic, checks or
 * state of its own. With bean-managed concurrency the container takes no lock, so calls run in
 * parallel and rely on CoreService for thread safety.
 */
package com.galroto.ctf.core.service.impl;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.core.service.RestrictedCoreService;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

/**
 * One shared instance serves all callers; the class holds no fields beyond the CoreService
 * reference.
 */
@Singleton
@Local(RestrictedCoreService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedCoreServiceImpl implements RestrictedCoreService {

    /**
     * Every method here delegates to this bean, so its behaviour and exceptions are what callers
     * see.
     */
    @EJB
    CoreService coreService;

    /**
     * The session-key varargs are forwarded as the same array, so zero, one or many keys reach
     * CoreService unchanged.
     */
    public FolderDO getFolderData(FolderKey folderId, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return coreService.getFolderData(folderId, sessionKey);
    }

    /**
     * acceptDeleted passes through unchanged; this overload differs from the one above only by
     * that flag.
     */
    public FolderDO getFolderData(FolderKey folderId, boolean acceptDeleted, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return coreService.getFolderData(folderId, acceptDeleted, sessionKey);
    }

    /**
     * The session keys are accepted but not forwarded; CoreService is called with no arguments.
     */
    public boolean isIgnoreStatistics(UserSessionKey... sessionKey) {
        return coreService.isIgnoreStatistics();
    }

    public FolderPath getFolderPath(FolderKey folderKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return coreService.getFolderPath(folderKey, sessionKey);
    }

    public ItemDO getItemData(ItemKey itemKey, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return coreService.getItemData(itemKey, sessionKey);
    }

    /**
     * This overload takes a Path; the two further getObjectKey overloads below take a string id.
     */
    public ObjectKey getObjectKey(Path path, UserSessionKey... sessionKey) {
        return coreService.getObjectKey(path, sessionKey);
    }

    /**
     * Takes a SessionKey rather than the UserSessionKey varargs used elsewhere, and propagates
     * InvalidSessionKeyException.
     */
    public void setTransactionContext(SessionKey sessionKey) throws InvalidSessionKeyException {
        coreService.setTransactionContext(sessionKey);
    }

    /**
     * As with isIgnoreStatistics, the session keys are dropped and the no-argument form is called.
     */
    public boolean hasTransactionKey(UserSessionKey... sessionKey) {
        return coreService.hasTransactionKey();
    }

    /**
     * The session keys are not passed on, so CoreService clears the current thread's context on
     * its own terms.
     */
    public void clearTransactionContext(UserSessionKey... sessionKey) {
        coreService.clearTransactionContext();
    }

    public FolderKey getFolderKey(FolderPath folderPath, UserSessionKey... sessionKey) {
        return coreService.getFolderKey(folderPath, sessionKey);
    }

    /**
     * Resolves a key from a guid string, unlike the overload above that takes a FolderPath.
     */
    public FolderKey getFolderKey(String folderGuid, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return coreService.getFolderKey(folderGuid, sessionKey);
    }

    public ItemKey getItemKey(ItemPath itemPath, UserSessionKey... sessionKey) {
        return coreService.getItemKey(itemPath, sessionKey);
    }

   	/**
   	 * Username, folder, preference name and session keys are all passed through; an
   	 * InvalidUsernameException from CoreService propagates.
   	 */
   	public Object getPreferenceValue(ObjectType objectType, String username, FolderKey folderId, String preferenceName,
   			UserSessionKey... sessionKey)
   			throws InvalidUsernameException {
           return coreService.getPreferenceValue(objectType, username, folderId, preferenceName, sessionKey);
       }

    public void setPreference(ObjectType objectType, String username, FolderKey folderId, String preferenceName,
			Object preferenceValue, UserSessionKey... sessionKey) throws InvalidUsernameException {
        // The value is passed as a plain Object with no type check before it reaches CoreService.
        coreService.setPreference(objectType, username, folderId, preferenceName, preferenceValue, sessionKey);
    }

	public List<String> getAllChildProjectPaths(ProjectPath projectPath, UserSessionKey... sessionKey)
	        throws NoSuchObjectException {
	    // Only the project path is forwarded; the session keys do not reach CoreService.
	    return coreService.getAllChildProjectPaths(projectPath);
	}

	public ProjectKey getProjectKey(ProjectPath projectPath, UserSessionKey... sessionKey) {
	    return coreService.getProjectKey(projectPath, sessionKey);
	}

	public ProjectDO getProjectData(ProjectKey projectKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
	    return coreService.getProjectData(projectKey, sessionKey);
	}

	/**
	 * Resolves an object key from an id string and lets NoSuchObjectException propagate.
	 */
	public ObjectKey getObjectKey(String objid, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return coreService.getObjectKey(objid, sessionKey);
	}

	public String getTitleFromId(String id, UserSessionKey... sessionKey) throws NoSuchObjectException {
		return coreService.getTitleFromId(id, sessionKey);
	}

	public PathList listAncestors(Path path, UserSessionKey... sessionKey) {
	    return coreService.listAncestors(path, sessionKey);
	}

	/**
	 * The validate flag passes through unchanged; this is the only getObjectKey overload that
	 * takes it.
	 */
	public ObjectKey getObjectKey(String objectGuid, boolean validate, UserSessionKey... sessionKey) throws NoSuchObjectException {
	    return coreService.getObjectKey(objectGuid, validate, sessionKey);
	}
}
