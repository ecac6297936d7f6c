package com.galroto.ctf.field.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderLayoutKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

/**
 * Local business interface of the FolderLayoutServiceImpl session bean.
 */
public interface FolderLayoutService {

    /**
     * Creates and returns a FolderLayoutDO for the specified folder and field.
     *
     * @param folderKey
     *            FolderKey for the given folder.
     * @param fieldKey
     *            FieldKey for the given field.
     * @param fieldName
     *            name of field to associate with folder layout.
     * @param fieldLabel
     *            label of field in folder layout.
     * @param displayOrder
     *            display order of field in folder layout.
     * @param fieldType
     *            type of field to associate in folder layout.
     * @return FolderLayoutDO indicating the folder layout created.
     * @throws NoSuchObjectException
     *             if the specified folder does not exist.
     * @throws ObjectAlreadyExistsException
     *             if a folder layout with the specified id already exists.
     */
    FolderLayoutDO createFolderLayout(FolderKey folderKey, FieldKey fieldKey, String fieldName, String fieldLabel,
            int displayOrder, String fieldType, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException;

    /**
     * Creates and returns a FolderLayoutDO for the specified folder and field,
     * without an explicit display order.
     *
     * @param folderKey
     *            FolderKey for the given folder.
     * @param fieldKey
     *            FieldKey for the given field.
     * @param fieldName
     *            name of field to associate with folder layout.
     * @param fieldLabel
     *            label of field in folder layout.
     * @param fieldType
     *            type of field to associate in folder layout.
     * @return FolderLayoutDO indicating the folder layout created.
     * @throws NoSuchObjectException
     *             if the specified folder does not exist.
     * @throws ObjectAlreadyExistsException
     *             if a folder layout with the specified id already exists.
     */
    FolderLayoutDO createFolderLayout(FolderKey folderKey, FieldKey fieldKey, String fieldName, String fieldLabel,
            String fieldType, UserSessionKey... sessionKey) throws NoSuchObjectException, ObjectAlreadyExistsException;

    /**
     * Retrieves and returns the FolderLayoutDO for the specified FolderLayout.
     *
     * @param key
     *            FolderLayoutKey indicating the given FolderLayout.
     * @return FolderLayoutDO for the given FolderLayout.
     * @throws NoSuchObjectException
     *             if the specified folder layout does not exist.
     */
    FolderLayoutDO getFolderLayoutData(FolderLayoutKey key, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Retrieves and returns a list of FolderLayoutDOs for all fields in the
     * given folder's layout.
     *
     * @param folder
     *            FolderKey indicating the folder to retrieve field layouts for.
     * @return List&lt;FolderLayoutDO&gt; containing all fields in the given
     *         folder's layout.
     */
    List<FolderLayoutDO> getFolderLayout(FolderKey folder, UserSessionKey... sessionKey);

    /**
     * Retrieves and returns a list of FolderLayoutDOs for all fields in the
     * given folder's layout which are associated with any field that has the
     * given name.
     *
     * @param folder
     *            FolderKey indicating the folder to retrieve field layouts for.
     * @param name
     *            String indicating the name of the field to retrieve layout
     *            locations for.
     * @return List&lt;FolderLayoutDO&gt; containing all fields in the given
     *         folder's layout that have the given name.
     * @throws NoSuchObjectException
     *             if the specified folder does not exist.
     */
    List<FolderLayoutDO> getFolderLayoutByFolderAndName(FolderKey folder, String name, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Changes the specified folder's layout to the given FolderLayoutDOs.
     *
     * @param folder
     *            FolderKey indicating the given folder.
     * @param folderLayoutDOs
     *            List&lt;FolderLayoutDO&gt; indicating the new folder layout.
     * @throws NoSuchObjectException
     *             if the given folder does not exist.
     */
    void setFolderLayout(FolderKey folder, List<FolderLayoutDO> folderLayoutDOs, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Deletes the specified folder layout if it exists.
     *
     * @param key
     *            FolderLayoutKey indicating the folder layout to delete.
     */
    void deleteFolderLayout(FolderLayoutKey key, UserSessionKey... sessionKey);

    /**
     * Changes the specified folder layout's label.
     *
     * @param key
     *            FolderLayoutKey indicating the given folder layout.
     * @param label
     *            String indicated the new value for the folder layout's label.
     * @throws NoSuchObjectException
     *             if the given folder layout does not exist.
     */
    void changeFolderLayoutLabel(FolderLayoutKey key, String label, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Deletes folder layouts for the specified Field.
     *
     * @param fieldId
     *            the field id
     * @throws NoSuchObjectException
     *             the no such object exception
     */
    void deleteFolderLayout(String fieldId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Deletes folder layouts for the specified Folder.
     *
     * @param folder
     *            the folder
     * @throws NoSuchObjectException
     *             the no such object exception
     */
    void deleteFolderLayout(FolderKey folder, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Copies the folder layout from the folder with the given FolderKey, to the
     * folder with the given destination FolderKey.
     *
     * @param folderKeySource
     *            the folder key source
     * @param folderKeyTarget
     *            the folder key target
     */
    void copyLayout(FolderKey folderKeySource, FolderKey folderKeyTarget, UserSessionKey... sessionKey);
}
