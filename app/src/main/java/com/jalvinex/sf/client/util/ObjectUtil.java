package com.jalvinex.sf.client.util;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.FilenameUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppDisabledException;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Common utility for objects. 
 *  
 */
public class ObjectUtil
{
    /**
     * Request attribute names the views read; the attachment count is stored as an Integer.
     */
    public static final String ATTACHMENT_COUNT = "attachmentCount";

    public static final String GENERIC_ASSOCIATION_LIST = "associationList";
    public static final String ASSOCIATION_COUNT = "associationCount";

    public static final String DEPENDENCY_COUNT = "dependencyCount";

    private static Logger smLogger = Logger.getLogger(ObjectUtil.class);

    private static final String GLOBALPLUG_COMPONENT_PREFIX = "glpl";

    /**
     * Sets attachment count and associations count on the specified request.  
     * 
     * @param request
     * @param id  object that may or may not have attachments and associations 
     */
    public static void setAttachmentAndAssociationCounts(HttpServletRequest request, ObjectKey id)
    {
        // The session key is resolved once and passed on, so the association count uses the same
        // key without a second session lookup.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        int attachmentCount =
            ServiceUtil.getAttachmentService().getAttachmentCount(id, new UserSessionKey[]{sessionKey});
        request.setAttribute(ATTACHMENT_COUNT, new Integer(attachmentCount));

        setAssociationCount(request, sessionKey, id);
    }

    /**
     * Sets association counts on the specified request.
     * 
     * @param request
     * @param id id of the object.
     */
    public static void setAssociationCount(HttpServletRequest request, ObjectKey id)
    {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        setAssociationCount(request, sessionKey, id);
    }

    /**
     * Shared by both public entry points. Only relationships of type "Generic" are counted, and
     * the count is stored under ASSOCIATION_COUNT as a boxed Integer.
     */
    private static void setAssociationCount(HttpServletRequest request, UserSessionKey sessionKey, ObjectKey id)
    {
        int associationCount =
            ServiceUtil.getRelationshipService()
                .getRelationshipCount(id, "Generic", new UserSessionKey[]{sessionKey});

        request.setAttribute(ASSOCIATION_COUNT, associationCount);
    }

    /**
     *  Query Dependency List and set
     *  
     * @param request
     * @param id entity id of the artifact
     */
    public static void setDependenciesCount(HttpServletRequest request, ObjectKey id)
        throws NoSuchObjectException
    {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        TaskService taskMgr = ServiceUtil.getTaskService();
        try
        {
            // Both lists are fetched before any attribute is set, so a permission denial on either
            // call leaves no partial list on the request.
            TaskList predecessorList = taskMgr.listPredecessorTasks(id, new UserSessionKey[]{sessionKey});

            TaskList successorList = taskMgr.listSuccessorTasks(id, new UserSessionKey[]{sessionKey});

            request.setAttribute("predecessorList", predecessorList);
            request.setAttribute("successorList", successorList);
            // The count is the sum of both lists; for example, 2 predecessors and 3 successors
            // give 5.
            request.setAttribute(DEPENDENCY_COUNT, new Integer(predecessorList.size() + successorList.size()));
        }
        catch (RBACPermissionDeniedException e)
        {
            // On denial only the count is set, to 0. The predecessorList and successorList
            // attributes stay unset, so pages must cope with their absence.
            request.setAttribute(DEPENDENCY_COUNT, new Integer(0));
        }
    }

    /**
     * Check if the file is a invalid file
     * 
     * @param file uploaded file
     * @return a boolean indicating if the file is invalid or not
     */
    public static boolean isInvalidFile(CtfCommonsMultipartRequestHandler.CtfCommonsFormFile file)
    {
        long fileSize = getFileSize(file);
        // Invalid means a file was chosen (it has a name) but holds zero bytes. A form with no
        // file chosen is not invalid.
        return ((file != null && !StringUtil.isEmpty(file.getFileName())) && fileSize == 0);

    }

    private static long getFileSize(CtfCommonsMultipartRequestHandler.CtfCommonsFormFile file)
    {
        long fileSize = 0;
        if (file instanceof CtfCommonsMultipartRequestHandler.CtfCommonsFormFile)
        {
            fileSize = file.getFileSizeInLong();
        }
        else if (file != null)
            fileSize = file.getFileSize();
        return fileSize;
    }

    /**
     * Check if the file is empty
     * 
     * @param file uploaded file
     * 
     * @return a boolean indicating if the file is empty or not
     */
    public static boolean isEmptyFile(CtfCommonsMultipartRequestHandler.CtfCommonsFormFile file)
    {
        long fileSize = getFileSize(file);
        // Broader than isInvalidFile: a missing file, a blank name or zero bytes all count as
        // empty.
        return (file == null || StringUtil.isEmpty(file.getFileName()) || fileSize == 0);
    }

    /**
     * Stores the upload in raw file storage and appends a StoredFileDO to attachments. Nothing is
     * stored when the file, its stream or its name is missing. A named zero-byte file is still
     * stored.
     */
    public static void processAttachment(
        UserSessionKey sessionKey,
        ArrayList attachments,
        CtfCommonsMultipartRequestHandler.CtfCommonsFormFile file,
        boolean checkFileExtension) throws IOException
    {
        if ((file != null) && (file.getInputStream() != null) && (file.getFileName() != null) && (file.getFileName().length() != 0))
        {
            // skip the blank files.
            if (checkFileExtension)
            {
                // The name is checked before anything is written, so a rejected name leaves
                // nothing in storage.
                FilenameUtil.checkValidFiletoUpload(file.getFileName());
            }
            RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
            InputStream inputStream = file.getInputStream();
            try
            {
                GuidKey fileKey = fileStorage.storeInputStream(inputStream);

                StoredFileDO fileData = new StoredFileDO();
                fileData.setRawFileId(fileKey);
                fileData.setFileName(file.getFileName());
                fileData.setMimeType(file.getContentType());
                // The size comes from storage after the write, not from the size the upload
                // reported.
                fileData.setFileSize(fileStorage.getFileSize(fileKey));

                attachments.add(fileData);

                if (smLogger.isDebugEnabled())
                {
                    long fileSize = getFileSize(file);
                    smLogger.debug("Upload File: (" + file.getFileName() + ") Size: (" + fileSize + ")");
                }

            }
            finally
            {
                // Closed in finally so the upload stream is released even when storing fails.
                inputStream.close();
            }
        }
    }

    /**
     * Gets an array of storedFileDO objects corresponding to a list of formfiles. This can be passed to the
     * addImages method of the CoreService. Empty files are skipped and leave a null entry in the array.
     * 
     * @param formFiles
     *            files which needs to be stored
     * @return array of storedFileDO object
     * @throws InvalidFileUploadException
     */
    public static StoredFileDO[] getStoredFileList(
        UserSessionKey sessionKey,
        List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> formFiles) throws InvalidFileUploadException
    {
        // One slot per form file. Skipped empty files leave null at their own index, so index i
        // always matches formFiles.get(i).
        StoredFileDO[] storedFiles = new StoredFileDO[formFiles.size()];
        for (int i = 0; i < formFiles.size(); i++)
        {
            // process only the non-empty files
            if (!isEmptyFile(formFiles.get(i)))
            {
                RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
                InputStream inputStream = null;
                try
                {
                    String filename = formFiles.get(i).getFileName();
                    FilenameUtil.checkValidFiletoUpload(filename);
                    inputStream = formFiles.get(i).getInputStream();
                    GuidKey formFileKey = fileStorage.storeInputStream(inputStream);

                    StoredFileDO fileData = new StoredFileDO();
                    fileData.setRawFileId(formFileKey);
                    fileData.setFileName(filename);
                    fileData.setMimeType(formFiles.get(i).getContentType());
                    fileData.setFileSize(fileStorage.getFileSize(formFileKey));
                    storedFiles[i] = fileData;

                    inputStream.close();
                }
                catch (IOException ioe)
                {
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException closeError)
                        {
                            // the original error is reported below
                        }
                    }
                    // if any file errors out, the previous uploaded files will be deleted from the server
                    for (StoredFileDO storedFile : storedFiles)
                    {
                        // Null slots are skipped empty files or files not reached yet; only files
                        // stored by this call are deleted.
                        if (storedFile == null)
                        {
                            continue;
                        }
                        GuidKey fileKey = storedFile.getRawFileId();
                        if (fileKey != null)
                        {
                            try
                            {
                                fileStorage.deleteStoredFile(fileKey);
                            }
                            catch (FileNotFoundException e)
                            {
                                // do nothing in this case, the file has already been deleted from the
                                // server.
                            }
                        }
                    }
                    // Rethrown with the failing file's name after the cleanup above, so the caller
                    // gets no partly stored result.
                    throw new InvalidFileUploadException(formFiles.get(i).getFileName(), ioe);
                }
            }
        }
        return storedFiles;
    }

    /**
     * Processes images in the specified content to a storedfile object that will be created first and then mapped
     * to the object
     * 
     * @param sessionKey
     * @param inlineImages
     *            collection to which the stored file object should be added
     * @param content
     *            artifact content from which the inline images should be processed
     */
    public static void processImages(UserSessionKey sessionKey, ArrayList inlineImages, String content)
    {
        // Splits the content on "<img" and parses each piece up to its first '>'. For example, the
        // piece ` src="/x/a.png?rawFileId=K&t=image/png">` gives filename "a.png", raw file id "K"
        // and MIME type "image/png".
        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
        if (content.contains("<img"))
        {
            String[] imgarr = content.split("<img");
            for (int i = 0; i < imgarr.length; i++)
            {
                String lineContent = imgarr[i].substring(0, imgarr[i].indexOf('>') + 1);
                // Only pieces with both a src attribute and a rawFileId parameter are parsed;
                // other images are ignored.
                if (lineContent.contains("src=") && lineContent.contains("rawFileId"))
                {
                    try
                    {
                        String rawFileId = null, mimeType = null;
                        String filename = null;
                        StoredFileDO fileData = new StoredFileDO();
                        filename = lineContent.substring(0, lineContent.indexOf('?'));
                        lineContent = lineContent.substring(lineContent.indexOf('?'), lineContent.indexOf('>') + 1);
                        // Parameter names are not checked: the value after the first '=' up to the
                        // first '&' is taken as the id, and the value after the next '=' up to the
                        // quote closing src is taken as the MIME type.
                        rawFileId = lineContent.substring(lineContent.indexOf('=') + 1, lineContent.indexOf('&'));
                        mimeType = lineContent.substring(lineContent.indexOf('=', lineContent.indexOf('&')) + 1, lineContent.indexOf('\"'));
                        filename = filename.substring(filename.lastIndexOf('/') + 1);
                        GuidKey imageGuid = new GuidKey(rawFileId);
                        imageGuid = (GuidKey) imageGuid.convertFromString(rawFileId);
                        fileData.setRawFileId(imageGuid);
                        fileData.setFileName(filename);
                        fileData.setMimeType(mimeType);
                        // The size lookup also confirms that the stored file still exists; a
                        // missing file throws and that image is skipped.
                        fileData.setFileSize(fileStorage.getFileSize(imageGuid));
                        inlineImages.add(fileData);
                    }
                    catch (FileNotFoundException fileNF)
                    {
                        // fall here if the file is not present in the FileStore anymore
                    }
                    catch (StringIndexOutOfBoundsException malformedLink)
                    {
                        // the image link does not have the expected parameters, so it is skipped
                    }
                }
            }
        }
    }

    /**
     * Adds inline images from the specifed form field to the specifed folder if it does not already contain them.
     * 
     * @param request
     * @param formField specifies the latest content that may or may not contain new inline images
     * @param sessionKey
     * @param folderDO the folder object
     * @param projectKey
     * @throws NoSuchObjectException
     */
    public static void addImagesNoDuplicates(
        HttpServletRequest request,
        String formField,
        UserSessionKey sessionKey,
        FolderDO folderDO,
        ProjectKey projectKey)
        throws NoSuchObjectException
    {
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        // Holds the images parsed from the new content, minus those the folder already has as
        // attachments.
        ArrayList inlineImages = new ArrayList(); // filtered

        if (formField.equals(folderDO.getDescription()))
        {
            return;// not changed so just return without any additional processing.
        }

        if (formField.contains("<img"))
        {
            processImages(sessionKey, inlineImages, formField);
            // get the list of all the attachments already present for this folder to avoid duplicates.
            List<AttachmentData> attachmentList =
                attachmentService.listAttachments(folderDO.getId(), false, new UserSessionKey[]{sessionKey});
            // check if the inline image exists in the attachments if yes then remove it from the inline
            // list
            for (int i = 0; i < attachmentList.size(); i++)
            {
                AttachmentData attachRow = attachmentList.get(i);
                for (int j = inlineImages.size() - 1; j >= 0; j--)
                {
                    StoredFileDO storedFile = (StoredFileDO) inlineImages.get(j);
                    // An image counts as already attached only when both its file name and its raw
                    // file id match an attachment.
                    if (storedFile.getFileName().equals(attachRow.getFileName()) && storedFile.getRawFileId().equals(new GuidKey(attachRow.getRawFileId())))
                    {
                        inlineImages.remove(j);
                    }
                }
            }
            // add images
            getCoreService().addImages(
                projectKey,
                (StoredFileDO[]) inlineImages.toArray(new StoredFileDO[0]),
                folderDO,
                new UserSessionKey[]{sessionKey});
        }
    }

    /**
     * Enables the orchestrate component for this project. </br> If the Orchestrate
     * integrated app is disabled or down then a warning message will be displayed.
     * 
     * @param projectData
     * @param request
     * @throws RBACPermissionDeniedException
     */
    public static void enableOrchestrateComponent(ProjectDO projectData, HttpServletRequest request)
        throws RBACPermissionDeniedException
    {
        // Enables the "EventQ" pluggable component for the project. A disabled app logs an error
        // and shows a "disabled" warning. A missing component logs a warning only and shows no
        // message. Any other system failure shows a "down" warning. Permission errors propagate to
        // the caller.
        PluggableService pluggableComponent = ServiceUtil.getPluggableService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        // enable orchestrate component for this project.
        try
        {

            pluggableComponent.enablePluggableComponent(
                projectData.key(),
                "EventQ",
                new UserSessionKey[]{sessionKey});
        }
        catch (IntegratedAppDisabledException ide)
        {
            // log the exception trace
            smLogger.error(ide.getMessage(), ide);
            // add a warning message
            SessionMessages.addSessionMessage(
                request,
                "sfmain",
                "create_project.orchestrate_app.disabled.warning",
                projectData.getTitle());

        }
        catch (NoSuchObjectException e)
        {
            // if Orchestrate is not installed, ignore the error
            smLogger.warn(e.getMessage());
        }
        catch (SfSystemException e)
        {
            smLogger.error(e.getMessage(), e);
            SessionMessages.addSessionMessage(
                request,
                "sfmain",
                "create_project.orchestrate_app.down.warning",
                projectData.getTitle());
        }
    }

    /**
     * Every core service call in this class goes through here.
     */
    private static CoreService getCoreService()
    {
        return ServiceUtil.getCoreService();
    }
}
