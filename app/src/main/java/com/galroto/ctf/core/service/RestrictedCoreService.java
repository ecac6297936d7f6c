/*
 * Declares the local view for looking up folders, items and projects by key, path or string id,
 * and for reading their data objects and titles, preferences and a transaction context. Every
 * method except setTransactionContext ends with a UserSessionKey varargs parameter, so a caller
 * may pass no session key or several. The methods that turn a typed path into a key declare no
 * checked exception. The folder, item and project lookups that start from a key or a string id
 * declare NoSuchObjectException.
 */
package com.galroto.ctf.core.service;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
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

/**
 * Local business interface of the RestrictedCoreServiceImpl session bean.
 */
public interface RestrictedCoreService {

    FolderDO getFolderData(FolderKey folderId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Differs from the overload above only by the acceptDeleted flag; both declare
     * NoSuchObjectException.
     */
    FolderDO getFolderData(FolderKey folderId, boolean acceptDeleted, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    boolean isIgnoreStatistics(UserSessionKey... sessionKey);

    FolderPath getFolderPath(FolderKey folderKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    ItemDO getItemData(ItemKey itemKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    ObjectKey getObjectKey(Path path, UserSessionKey... sessionKey);

    /**
     * The only method here that takes a plain SessionKey instead of trailing UserSessionKey
     * varargs, and the only one that declares InvalidSessionKeyException.
     */
    void setTransactionContext(SessionKey sessionKey) throws InvalidSessionKeyException;

    boolean hasTransactionKey(UserSessionKey... sessionKey);

    void clearTransactionContext(UserSessionKey... sessionKey);

    FolderKey getFolderKey(FolderPath folderPath, UserSessionKey... sessionKey);

    /**
     * Unlike the FolderPath overload, lookup by GUID declares NoSuchObjectException.
     */
    FolderKey getFolderKey(String folderGuid, UserSessionKey... sessionKey) throws NoSuchObjectException;

    ItemKey getItemKey(ItemPath itemPath, UserSessionKey... sessionKey);

    /**
     * Shares its first four parameters with setPreference and declares the same
     * InvalidUsernameException; the value is typed as Object both ways, so a caller must cast the
     * result to the type it expects.
     */
    Object getPreferenceValue(ObjectType objectType, String username, FolderKey folderId, String preferenceName,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    void setPreference(ObjectType objectType, String username, FolderKey folderId, String preferenceName,
            Object preferenceValue, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Returns the child paths as plain strings, not as ProjectPath objects, and unlike
     * getProjectKey it declares NoSuchObjectException.
     */
    List<String> getAllChildProjectPaths(ProjectPath projectPath, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    ProjectKey getProjectKey(ProjectPath projectPath, UserSessionKey... sessionKey);

    ProjectDO getProjectData(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    ObjectKey getObjectKey(String objid, UserSessionKey... sessionKey) throws NoSuchObjectException;

    String getTitleFromId(String id, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Takes any Path and returns a PathList without declaring a checked exception.
     */
    PathList listAncestors(Path path, UserSessionKey... sessionKey);

    /**
     * The validate flag is passed through unchanged. Only this overload and the objid overload
     * declare NoSuchObjectException.
     */
    ObjectKey getObjectKey(String objectGuid, boolean validate, UserSessionKey... sessionKey)
            throws NoSuchObjectException;
}
