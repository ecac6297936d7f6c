/*
 * Shared base for the release REST controllers: it holds the injected release, core and
 * access-control services and turns string ids from request paths into the typed paths those
 * services take. Each resolver asks the core service for a key, checks the key's object type where
 * it needs one, and then asks for the object's path. A type that does not fit raises
 * NoSuchObjectException. It also turns a title into a folder name made unique under a parent
 * folder.
 */
package com.galroto.ctf.rest.frs.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public abstract class FrsController extends AbstractController {
    /**
     * Maturity labels in a fixed order; the list comes from Arrays.asList, so adding or removing
     * entries at runtime throws UnsupportedOperationException.
     */
    public static final List<String> MATURITY_VALUES = Arrays.asList("", "None", "Prototype", "Development Build",
            "Alpha", "Beta", "Early Access", "Pre-General Availability", "General Availability",
            "Stable", "Obsolete");

    @Inject
    protected FrsService frsService;
    @Inject
    protected CoreService coreService;
    @Inject
    protected AccessControlService accessControlService;

    /**
     * Resolves through a folder key rather than an object key; the typed variants below go through
     * the private overload instead.
     */
    protected FolderPath getFolderPath(String id, UserSessionKey sessionKey) throws NoSuchObjectException {
        FolderKey folderKey = coreService.getFolderKey(id, sessionKey);
        return coreService.getFolderPath(folderKey, sessionKey);
    }

    protected FolderPath getPackagePath(String id, UserSessionKey sessionKey) throws NoSuchObjectException {
        return getFolderPath(id, PackageType.getType(), sessionKey);
    }

    protected FolderPath getReleasePath(String id, UserSessionKey sessionKey) throws NoSuchObjectException {
        return getFolderPath(id, ReleaseType.getType(), sessionKey);
    }

    protected FolderPath getFilePath(String id, UserSessionKey sessionKey) throws NoSuchObjectException {
        return getFolderPath(id, FrsFileType.getType(), sessionKey);
    }

    protected ItemPath getItemPath(String id, UserSessionKey sessionKey) throws NoSuchObjectException {
        ObjectKey objectKey = coreService.getObjectKey(id, sessionKey);
        // Accepts only keys whose object type is an ItemType; anything else is reported as not
        // found rather than failing on the cast to ItemPath below.
        if (!((Object) objectKey.getObjectType() instanceof ItemType)) {
            throw new NoSuchObjectException(id);
        }
        return (ItemPath) coreService.getObjectPath(objectKey, sessionKey);
    }

    protected ProjectPath getProjectPath(String projectIdStr,
    		UserSessionKey sessionKey) throws NoSuchObjectException {
        ObjectKey objKey = null;
        // A value starting with the projects or project-groups branch path is read as a path; any
        // other value is looked up as an id.
        if (projectIdStr.startsWith(ProjectPath.PROJECTS_BRANCH.getPathString()) ||
            projectIdStr.startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString())) {
            ProjectPath tmpPath = new ProjectPath(projectIdStr);
            objKey = coreService.getObjectKey(tmpPath, sessionKey);
        }
        else {
            objKey = coreService.getObjectKey(projectIdStr, sessionKey);
        }

        // Only a project or a project group passes; any other key type is reported as not found
        // for the string the caller gave.
        if (!objKey.getObjectType().equals(ProjectType.getType()) &&
            !objKey.getObjectType().equals(ProjectGroupType.getType())) {
            throw new NoSuchObjectException(projectIdStr);
        }
        return (ProjectPath) coreService.getObjectPath(objKey, sessionKey);
    }

    protected String generateFolderName(
    		FolderPath folderPath, String title,
            UserSessionKey sessionKey) throws ObjectAlreadyExistsException, NoSuchObjectException {
        // A title that cannot be turned into a valid name gives null, which is returned without
        // looking up the parent folder.
        String folderName = SfNameHandler.convertToValidSfName(title);
        if (folderName == null) {
            return null;
        }
        FolderKey folderId = coreService.getFolderKey(folderPath, sessionKey);
        // The parent folder key scopes the uniqueness step, so the returned name is chosen among
        // the existing names in that folder.
        return coreService.makeUniqueFolderName(folderId, folderName, sessionKey);
    }

    private FolderPath getFolderPath(
    		String id, ObjectType objectType, UserSessionKey sessionKey) throws NoSuchObjectException {
        ObjectKey objectKey = coreService.getObjectKey(id, sessionKey);
        // A null objectType skips the type check; otherwise a key of another type, such as a
        // release id passed to getPackagePath, is reported as not found.
        if (objectType != null && !objectKey.getObjectType().equals(objectType)) {
            throw new NoSuchObjectException(id);
        }
        return (FolderPath) coreService.getObjectPath(objectKey, sessionKey);
    }
}
