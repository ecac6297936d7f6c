package com.galroto.ctf.monitoring.ejb.impl;

import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectKey;

/**
 * What the RBAC check of monitoring subscribers needs to know about the object a notification is
 * about: the object checked, its project, the folder path its permissions come from, and its type,
 * whose operations are checked.
 */
class ObjectRbacData {

    private final ObjectKey mObjectId;
    private final ProjectKey mProjectId;
    private final FolderPath mFolderPath;
    private final ObjectType mObjectType;

    /**
     * @param item the item
     * @param checkFolder true to check the item's folder rather than the item itself, as for an
     *        item moved between folders, whose own permissions already follow its new folder
     */
    ObjectRbacData(ItemDO item, boolean checkFolder) {
        mObjectId = checkFolder ? item.getFolderId() : item.getId();
        mProjectId = item.getProjectId();
        mFolderPath = item.getPath().getFolderPath();
        mObjectType = item.getType();
    }

    ObjectRbacData(FolderDO folder) {
        mObjectId = folder.getId();
        mProjectId = folder.getProjectId();
        mFolderPath = folder.getPath();
        mObjectType = folder.getType();
    }

    /**
     * A project has no folder path; its permissions are those of the project itself.
     */
    ObjectRbacData(ProjectDO project) {
        mObjectId = project.getId();
        mProjectId = project.key();
        mFolderPath = null;
        mObjectType = project.getType();
    }

    ObjectKey getObjectId() {
        return mObjectId;
    }

    ProjectKey getProjectId() {
        return mProjectId;
    }

    FolderPath getFolderPath() {
        return mFolderPath;
    }

    ObjectType getObjectType() {
        return mObjectType;
    }
}
