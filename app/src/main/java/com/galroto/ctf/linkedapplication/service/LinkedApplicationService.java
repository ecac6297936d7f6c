/*
 * Declares the local operations on linked applications: creating them for a project or for the
 * site, then reading, editing, listing, ordering and deleting them, and reading their icon as a
 * StoredFileDO. A single application is addressed by a LinkedApplicationKey, and project
 * applications are grouped by ProjectKey. Every method except prepareForDeleteLinkedApplication
 * ends with UserSessionKey varargs, so a caller may pass none.
 */
package com.galroto.ctf.linkedapplication.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.model.Item;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

/**
 * Local business interface of the LinkedApplicationServiceImpl session bean.
 */
public interface LinkedApplicationService {

    /**
     * Takes both a project key and a root folder key, and declares no checked exception.
     */
    void enableApplication(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... sessionKey);

    /**
     * This shorter create form has no visible flag and no tool type, unlike the overload below.
     */
    LinkedApplicationDO createLinkedApplication(ProjectKey projectId, String title, String applicationUrl,
            StoredFileDO iconData, boolean ssoEnabled, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, ObjectAlreadyExistsException;

    /**
     * This fullest project create form adds a visible flag and a tool type String to the shorter
     * overload.
     */
    LinkedApplicationDO createLinkedApplication(ProjectKey projectId, String title, String applicationUrl,
            StoredFileDO iconData, boolean ssoEnabled, boolean visible, String toolType, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, ObjectAlreadyExistsException;

    /**
     * Takes the icon as a separate StoredFileDO beside the data object, whereas
     * setLinkedApplicationData takes only the data object.
     */
    void editLinkedApplicationData(LinkedApplicationDO linkedApplicationDO, StoredFileDO iconData,
            UserSessionKey... sessionKey) throws NoSuchObjectException, ObjectAlreadyExistsException,
            VersionMismatchException, FieldValueLengthException;

    /**
     * Takes a map from String keys to Boolean values, so several visibility flags change in one
     * call.
     */
    void editLinkedApplicationVisibility(Map<String, Boolean> linkedAppVisibilityMap, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException, VersionMismatchException,
            FieldValueLengthException;

    LinkedApplicationDO getLinkedApplicationData(LinkedApplicationKey linkedApplicationKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    void setLinkedApplicationData(LinkedApplicationDO linkedApplicationDO, UserSessionKey... sessionKey)
            throws NoSuchObjectException, VersionMismatchException, FieldValueLengthException;

    void deleteLinkedApplication(LinkedApplicationKey linkedApplicationKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, VersionMismatchException;

    LinkedApplicationList listLinkedApplications(ProjectKey projectId, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    StoredFileDO getLinkedApplicationIconData(LinkedApplicationKey linkedApplicationKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Takes the new order as an array of keys within one project, and declares no checked
     * exception.
     */
    void setLinkedApplicationDisplayOrder(ProjectKey projectKey, LinkedApplicationKey[] linkedAppKeys,
            UserSessionKey... sessionKey);

    /**
     * This site create form takes no ProjectKey; instead it takes an application type String and a
     * single sign-on flag.
     */
    LinkedApplicationDO createSiteLinkedApplication(String title, String applicationUrl, String applicationType,
            boolean singleSignonEnabled, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, ObjectAlreadyExistsException;

    /**
     * Unlike listLinkedApplications, this takes no ProjectKey.
     */
    LinkedApplicationList listSiteLinkedApplications(UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    /**
     * Takes a core Item and a boolean projectDeleteContext flag. It has no session key parameter
     * and declares no checked exception.
     */
    void prepareForDeleteLinkedApplication(Item item, boolean projectDeleteContext);
}
