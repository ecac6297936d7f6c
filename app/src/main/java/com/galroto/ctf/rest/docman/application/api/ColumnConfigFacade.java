/*
 * Carries out column-configuration requests for document folders by calling the core, field and
 * document services. Create, read and update first map the given document folder to its project's
 * "docman.root" folder. Preferences and the list of available columns are therefore stored and
 * read against that root, so every folder of a project shares one configuration space. Delete
 * works from the preference key alone. Each session key varargs array is passed through to the
 * services unchanged.
 */
package com.galroto.ctf.rest.docman.application.api;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.model.FolderPreference;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.rest.docman.entities.FolderPreferenceEntity;
import com.galroto.ctf.rest.docman.entities.GetColumnConfigEntity;
import com.galroto.ctf.rest.docman.entities.PatchColumnConfigEntity;
import com.galroto.ctf.rest.docman.entities.PostColumnConfigEntity;
import com.galroto.ctf.rest.docman.util.FieldUtil;
import com.jalvinex.sf.server.services.common.FolderPreferenceDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderPreferenceKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ColumnConfigFacade {

    @Inject
    private CoreService coreService;

    @Inject
    private FieldService fieldService;

    @Inject
    private DocumentService documentService;

    public FolderPreferenceEntity createFolderPreference(String docFolderId, PostColumnConfigEntity configRequest,
            UserDO userDO, UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException, ObjectAlreadyExistsException
    {
        // The requesting user's name is stored as the owner of the new preference.
        String userName = userDO.getUsername();
        //get the root folderKey
        FolderKey rootFolderKey = getRootFolderKey(docFolderId, sessionKey);
        // create preference
        FolderPreferenceDO preferenceDO = coreService.createFolderPreference(configRequest.getName(), rootFolderKey,
                userName, configRequest.getVisibleColumns(), configRequest.isDefaultPreference(),
                configRequest.getSortColumn(), configRequest.getSortOrder(), sessionKey);
        return new FolderPreferenceEntity(preferenceDO);
    }

    public GetColumnConfigEntity getColumnConfigInfo(String folderId, boolean includeSharedPreference, String userName,
            UserSessionKey... sessionKey)
            throws NoSuchObjectException
    {
        //get the root folderKey
        FolderKey rootFolderKey = getRootFolderKey(folderId, sessionKey);
        // The root key is handed over as its GUID string, and getColumnPreferences turns it back
        // into a FolderKey through coreService.getFolderKey.
        List<FolderPreference> preferenceList = getColumnPreferences(rootFolderKey.getGuid(), userName,
                includeSharedPreference, sessionKey);
        // Columns come from every field defined on the root folder, not on the folder that was
        // requested.
        Map<String, Map<String, String>> allColumns = getAllColumns(rootFolderKey, sessionKey);
        // The response combines the available columns, the matching preferences and the root key
        // the two were resolved against.
        return new GetColumnConfigEntity(allColumns, preferenceList, rootFolderKey);
    }

    public void setFolderPreferenceData(String docFolderId, PatchColumnConfigEntity configRequest, UserDO userDO,
            UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException, ObjectAlreadyExistsException
    {
        //get the root folderKey
        FolderKey rootFolderKey = getRootFolderKey(docFolderId, sessionKey);
        // Builds a new transfer object from the request body rather than loading the stored
        // preference. The request's key tells the core service which preference to overwrite, and
        // the folder key is always the project root.
        FolderPreferenceDO preferenceDO = new FolderPreferenceDO();
        preferenceDO.setFolderKey(rootFolderKey);
        preferenceDO.setDefaultPreference(configRequest.isDefaultPreference());
        preferenceDO.setKey(new FolderPreferenceKey(configRequest.getKey()));
        preferenceDO.setName(configRequest.getName());
        preferenceDO.setSortColumns(configRequest.getSortColumn());
        preferenceDO.setSortOrders(configRequest.getSortOrder());
        preferenceDO.setUserName(userDO.getUsername());
        // Visible columns travel as a separate argument instead of being set on the preference
        // object.
        coreService.setFolderPreferenceData(preferenceDO, configRequest.getVisibleColumns(), sessionKey);
    }

    public void deleteFolderPreference(String folderpreferencekey, UserSessionKey... sessionKey)
    {
        // No folder lookup happens on delete: only the preference key string from the path is
        // used.
        FolderPreferenceKey key = new FolderPreferenceKey(folderpreferencekey);
        coreService.deleteFolderPreference(key, sessionKey);
    }

    private Map<String, Map<String, String>> getAllColumns(FolderKey folderKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException
    {
        FieldDO[] fields = fieldService.getAllFields(folderKey, sessionKey);
        // FieldUtil flattens the field definitions into the nested string map that is sent to
        // clients as the set of selectable columns.
        return FieldUtil.getColumnMapWithoutDependency(fields);
    }

    private List<FolderPreference> getColumnPreferences(String docFolderId, String userName,
            boolean includeSharedPreference, UserSessionKey... sessionKey)
            throws NoSuchObjectException
    {
        // Turns the GUID string back into a FolderKey so the preference listing can be filtered by
        // folder, user and the shared flag.
        FolderKey folderKey = coreService.getFolderKey(docFolderId, sessionKey);
        return coreService.listColumnPreferences(folderKey, userName, includeSharedPreference, sessionKey);
    }

    private FolderKey getRootFolderKey(String folderId, UserSessionKey... sessionKey)
            throws NoSuchObjectException
    {
        // Two steps find the root. The folder's path gives the project path, and the project path
        // plus the name "docman.root" locates the root document folder. An unknown folder ID fails
        // here with NoSuchObjectException.
        FolderPath folderPath = coreService.getFolderPath(new DocumentFolderKey(folderId), sessionKey);
        return documentService
                .getDocumentFolderKey(folderPath.getProjectPath().toString(), "docman.root", sessionKey);
    }
}
