/*
 * Base class for the wiki REST controllers. It holds the injected wiki, access control, core and
 * file storage services, plus a file storage helper that is built on first use. Its helpers turn
 * request id strings into typed keys and paths and reject ids of the wrong object type with
 * NoSuchObjectException. They also decide whether a page edit needs a comment and copy attachment
 * files into storage. Subclasses call these helpers before passing work to the wiki service.
 */
package com.galroto.ctf.rest.wiki.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.filestorage.FileStorageUtil;
import com.galroto.ctf.rest.wiki.entities.AttachmentFileEntity;
import com.galroto.ctf.wiki.service.WikiService;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiAppFolderKey;
import com.jalvinex.sf.server.types.WikiApplication;

import java.util.ArrayList;

import javax.inject.Inject;

public abstract class WikiController extends AbstractController
{
    @Inject
    protected WikiService wikiService;
    
    @Inject
    protected AccessControlService accessControlService;
    
    @Inject
    protected CoreService coreService;
    
    @Inject
    protected FileStorageService fileStorageService;
    
    /**
     * Not injected; it is set up by getFileStorageUtil, so code should read it through that getter
     * instead of the field.
     */
    private FileStorageUtil fileStorageUtil;
    
    protected ItemPath getItemPath(String itemId, UserSessionKey sessionKey) throws NoSuchObjectException
    {
        ObjectKey objectKey = getObjectKey(itemId, sessionKey);
        return getItemPath(objectKey, sessionKey);
    }
    
    protected ItemPath getItemPath(ObjectKey itemKey, UserSessionKey sessionKey) throws NoSuchObjectException
    {
        // Keys for anything other than an item are reported as not found by their guid, so the
        // cast below only ever receives item keys.
        if (!(itemKey.getObjectType() instanceof ItemType))
        {
            throw new NoSuchObjectException(itemKey.getGuid());
        }
    
        return (ItemPath) coreService.getObjectPath(itemKey, sessionKey);
    }
    
    protected ObjectKey getObjectKey(String id, UserSessionKey sessionKey) throws NoSuchObjectException
    {
        return coreService.getObjectKey(id, sessionKey);
    }
    
    protected ProjectPath getProjectPath(String projectIdStr, UserSessionKey sessionKey) throws NoSuchObjectException
    {
        ObjectKey objKey = null;
        // Ids such as "projects.alpha" are looked up as dotted project paths, while ids such as
        // "proj1001" go through the generic id lookup.
        if (projectIdStr.startsWith("projects."))
        {
            ProjectPath tmpPath = new ProjectPath(projectIdStr);
            objKey = coreService.getObjectKey(tmpPath, sessionKey);
        }
        else
        {
            objKey = getObjectKey(projectIdStr, sessionKey);
        }
        // An id naming a different object, such as a wiki page, is rejected here as a missing
        // project.
        if (!objKey.getObjectType().equals(ProjectType.getType()))
        {
            throw new NoSuchObjectException(projectIdStr);
        }

        return (ProjectPath) coreService.getObjectPath(objKey, sessionKey);
    }
    
    protected boolean isCommentRequiredOnPageEdit(ProjectPath prjPath, FolderPath wikiAppPath,
                                                  UserSessionKey sessionKey)
    {
        // A null folder is derived from the project, so callers without the folder at hand can
        // still ask.
        FolderPath useWikiAppPath = (wikiAppPath == null) ? WikiApplication.getApplicationFolder(prjPath) : wikiAppPath;
        // The folder key is cast on the assumption that the wiki application folder always yields
        // a WikiAppFolderKey.
        return WikiHelper.requireCommentOnEdit(sessionKey,
                                               (WikiAppFolderKey) coreService.getFolderKey(useWikiAppPath, sessionKey));  
    }

    protected StoredFileDO[] getStoredFiles(AttachmentFileEntity[] entities, UserDO userDO, UserSessionKey sessionKey)
        throws SfApplicationException
    {
        StoredFileDO[] files = null;
        // Returns null both for a null array and for an empty one, because an empty list is never
        // converted.
        if (entities != null) {
            ArrayList<StoredFileDO> fileList = new ArrayList<StoredFileDO>();
            for (AttachmentFileEntity fileDescriptor: entities) {
                // Each attachment is copied into storage under a new key taken from its file id,
                // and its size is then read back from storage rather than taken from the request.
                GuidKey fileKey = getFileStorageUtil().storeFile(fileDescriptor.getFileId(), userDO, sessionKey);
                StoredFileDO sfd = new StoredFileDO();
                sfd.setFileName(fileDescriptor.getFileName());
                sfd.setFileSize(getFileStorageUtil().getStoredFileSize(fileKey, sessionKey));
                sfd.setRawFileId(fileKey);
                fileList.add(sfd);
            }
            if (!fileList.isEmpty()) {
                files = fileList.toArray(new StoredFileDO[0]);
            }
        }
        return files;
    }

    
    protected FileStorageUtil getFileStorageUtil()
    {
        if (fileStorageUtil == null) {
            // The helper is built once with only the file storage service, and all its other
            // constructor arguments are null.
            fileStorageUtil = new FileStorageUtil(fileStorageService, null, null, null, null, null, 
                                                  null, null);
        }
        return fileStorageUtil;
    }
}
