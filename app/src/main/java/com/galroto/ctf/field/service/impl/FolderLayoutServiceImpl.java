package com.galroto.ctf.field.service.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.field.ejb.impl.FolderLayoutHelperBean;
import com.galroto.ctf.field.service.FolderLayoutService;
import com.galroto.ctf.field.service.FolderLayoutServiceRemote;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderLayoutKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Part of the Service layer. Defines the ejb API for the service. This API
 * consists of a local and a remote interface - Corresponding to
 * FolderLayoutService and FolderLayoutServiceRemote, respectively.
 * <p>
 * This class is a singleton session bean with bean-managed concurrency. Calls
 * pass through the <code>SessionInterceptor</code>.
 * <p>
 * The folder layout service bean exposes a set of methods for creating, editing,
 * deleting, setting, and getting a folder's layout. The work is delegated to
 * the injected {@link FolderLayoutHelperBean}.
 * @see FolderLayoutService
 * @see FolderLayoutServiceRemote
 * @see SessionInterceptor
 */
@Profiled
@Singleton
@Local(FolderLayoutService.class)
@Remote(FolderLayoutServiceRemote.class)
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class FolderLayoutServiceImpl extends Service implements FolderLayoutService {

    /**
     * With bean-managed concurrency the container takes no lock on this singleton, so calls from
     * every client reach this one helper at the same time. Keep per-call state out of fields here.
     */
    @Inject
    private FolderLayoutHelperBean mFolderLayoutHelper;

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
    @Override
    public FolderLayoutDO createFolderLayout(FolderKey folderKey, FieldKey fieldKey, String fieldName,
            String fieldLabel, int displayOrder, String fieldType, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException {

        // The session key is not forwarded. Every other argument goes to the helper unchanged, so
        // layout rules and failures all come from the helper.
        return mFolderLayoutHelper.createFolderLayout(folderKey, fieldKey, fieldName, fieldLabel, displayOrder,
                fieldType);
    }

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
    @Override
    public FolderLayoutDO createFolderLayout(FolderKey folderKey, FieldKey fieldKey, String fieldName,
            String fieldLabel, String fieldType, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ObjectAlreadyExistsException {

        // This overload differs from the one above only in having no displayOrder, so the helper
        // decides the position.
        return mFolderLayoutHelper.createFolderLayout(folderKey, fieldKey, fieldName, fieldLabel, fieldType);
    }

    /**
     * Retrieves and returns the FolderLayoutDO for the specified FolderLayout.
     * 
     * @param key
     *            FolderLayoutKey indicating the given FolderLayout.
     * @return FolderLayoutDO for the given FolderLayout.
     * @throws NoSuchObjectException
     *             if the specified folder layout does not exist.
     */
    public FolderLayoutDO getFolderLayoutData(FolderLayoutKey key, UserSessionKey... sessionKey)
            throws NoSuchObjectException {

        // This looks up a single layout entry by its own key. Use getFolderLayout for a whole
        // folder.
        return mFolderLayoutHelper.getFolderLayoutData(key);
    }

    /**
     * Retrieves and returns a list of FolderLayoutDOs for all fields in the
     * given folder's layout.
     * 
     * @param folder
     *            FolderKey indicating the folder to retrieve field layouts for.
     * @return List&lt;FolderLayoutDO&gt; containing all fields in the given
     *         folder's layout.
     */
    @SuppressWarnings("unchecked")
    public List<FolderLayoutDO> getFolderLayout(FolderKey folder, UserSessionKey... sessionKey) {

        // This declares no NoSuchObjectException, unlike the by-name lookup below.
        return mFolderLayoutHelper.getFolderLayout(folder);
    }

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
    @SuppressWarnings("unchecked")
    public List<FolderLayoutDO> getFolderLayoutByFolderAndName(FolderKey folder, String name, UserSessionKey... sessionKey)
            throws NoSuchObjectException {

        // The name selects fields, so several layout entries can match within one folder.
        return mFolderLayoutHelper.getFolderLayoutByFolderAndName(folder, name);
    }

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
    @SuppressWarnings("unchecked")
    public void setFolderLayout(FolderKey folder, List<FolderLayoutDO> folderLayoutDOs, UserSessionKey... sessionKey)
            throws NoSuchObjectException {

        // The list describes the folder's whole new layout, not entries to add.
        mFolderLayoutHelper.setFolderLayout(folder, folderLayoutDOs);
    }

    /**
     * Deletes the specified folder layout if it exists.
     * 
     * @param key
     *            FolderLayoutKey indicating the folder layout to delete.
     */
    public void deleteFolderLayout(FolderLayoutKey key, UserSessionKey... sessionKey) {

        // Three overloads share this name, keyed by layout, field id and folder. A bare null
        // argument matches all three and does not compile, so cast it.
        mFolderLayoutHelper.deleteFolderLayout(key);
    }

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
    public void changeFolderLayoutLabel(FolderLayoutKey key, String label, UserSessionKey... sessionKey)
            throws NoSuchObjectException {

        // Only the label changes. Position and field association stay as they are.
        mFolderLayoutHelper.changeFolderLayoutLabel(key, label);
    }

    /**
     * Deletes folder layouts for the specified Field.
     * 
     * @param fieldId
     *            the field id
     * @throws NoSuchObjectException
     *             the no such object exception
     */
    @Override
    public void deleteFolderLayout(String fieldId, UserSessionKey... sessionKey) throws NoSuchObjectException {

        // This overload takes a plain field id, not a FieldKey, and removes that field's entries
        // across layouts.
        mFolderLayoutHelper.deleteFolderLayout(fieldId);
    }

    /**
     * Deletes folder layouts for the specified Folder.
     * 
     * @param folder
     *            the folder
     * @throws NoSuchObjectException
     *             the no such object exception
     */
    public void deleteFolderLayout(FolderKey folder, UserSessionKey... sessionKey) throws NoSuchObjectException {

        // This removes every layout entry of one folder.
        mFolderLayoutHelper.deleteFolderLayout(folder);
    }

    /**
     * Copies the folder layout from the folder with the given FolderKey, to the
     * folder with the given destination FolderKey.
     * 
     * @param folderKeySource
     *            the folder key source
     * @param folderKeyTarget
     *            the folder key target
     */

    @Override
    public void copyLayout(FolderKey folderKeySource, FolderKey folderKeyTarget, UserSessionKey... sessionKey) {

        // Argument order sets the direction: the first folder's layout is copied onto the second.
        // Swapping them overwrites the source.
        mFolderLayoutHelper.copyLayout(folderKeySource, folderKeyTarget);
    }

}
