package com.galroto.ctf.tracker.ejb.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.model.FolderPreference;
import com.galroto.ctf.common.repository.FolderPreferenceRepository;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.apps.tracker.ListFolderPreferencesQuery;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.common.FolderPreferenceDO;
import com.jalvinex.sf.server.services.core.FolderPreferenceList;
import com.jalvinex.sf.server.services.core.FolderPreferenceRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPreferenceKey;
import com.jalvinex.sf.server.types.PlanningAppFolderKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Stores column and sort preferences per user and folder, where the folder is a tracker or a
 * planning folder. Preferences owned by the user "system" are the shared ones. Each user and
 * folder has at most one default, and the methods below keep it that way.
 */
@Dependent
public class FolderPreferenceHelperBean {

    @Inject
    FolderPreferenceRepository fPreferenceRepo;

    @EJB
    AuthenticationService      authService;

    @EJB
    UserService                userService;

    /**
     * Creates a folder preference using the given arguments and returns a <code>FolderPreferenceDO</code> object for
     * the newly created folder preference.
     * 
     * @param name The name of the folder preference to be created
     * @param folderKey <code>FolderKey</code> representing the folder for which the folder preference is being created
     * @param userName Username of the user for whom the folder preference is being created
     * @param visibleColumns List of field names which are to be visible in the folder preference being created
     * @param defaultPreference Set to <code>true</code> if the preference is to be set as the default preference
     * @param sortColumns List of field names to be sorted on. In order of having highest to lowest sort priority.
     *        Example <code>List</code> [field1, field2, field3]
     * @param sortOrders List of sort orders to be sorted in. In order of having highest to lowest sort priority.
     *        Example <code>List</code> [Ascending, Descending, Ascending]
     * @return <code>FolderPreferenceDO</code> of the newly created folder preference
     * @throws InvalidUsernameException
     * @throws NoSuchObjectException
     * @throws ObjectAlreadyExistsException
     */
    public FolderPreferenceDO createFolderPreference(String name, FolderKey folderKey, String userName,
            List visibleColumns, boolean defaultPreference, List sortColumns, List sortOrders)
            throws InvalidUsernameException, NoSuchObjectException, ObjectAlreadyExistsException {
        // Each list is stored as a single string joined with ",". The sort columns and sort orders
        // lists pair up by position, highest priority first.
        String userid = getUserIdFromUsername(userName);
        String visibleColsStr = StringUtil.listToString(visibleColumns, ",");
        String sortColsStr = StringUtil.listToString(sortColumns, ",");
        String sortOrdersStr = StringUtil.listToString(sortOrders, ",");
        // The old default is cleared before the new row is created, so the lookup finds only the
        // previous default. After create, the new row is the one default for this user and folder.
        if (defaultPreference) {
            try {
                FolderPreference defaultPreferenceBean = fPreferenceRepo.findDefaultFolderPreference(
                        folderKey.getGuid(), userid);
                // If preference is being created for system user, remove the old default
                // system user preference. Otherwise unset the old default of this user
                if (userName.equals("system")) {
                    fPreferenceRepo.remove(defaultPreferenceBean);
                } else {
                    defaultPreferenceBean.setDefaultPreference(false);
                }
            } catch (NoResultException nse) {
                // No previous default preference
            } catch (EJBException ejbe) {
                throw new SfSystemException(ejbe);
            }
        }
        FolderPreference folderPreference = fPreferenceRepo.create(name, folderKey, userid, visibleColsStr,
                defaultPreference, sortColsStr, sortOrdersStr);
        // Reloads by key, so the caller gets the data as stored, including the username resolved
        // back from the user id.
        return getFolderPreferenceData(new FolderPreferenceKey(folderPreference.getId()));
    }

    /**
     * Returns <code>FolderPreferenceDO</code> for the folder preference whose <code>FolderPreferenceKey</code> is
     * passed in.
     * 
     * @param key <code>FolderPreferenceKey</code> of the folder preference for which the data is being requested
     * @return <code>FolderPreferenceDO</code> corresponding to the folder preference whose
     *         <code>FolderPreferenceKey</code> was passed in
     * @throws NoSuchObjectException
     */
    public FolderPreferenceDO getFolderPreferenceData(FolderPreferenceKey key) throws NoSuchObjectException {
        FolderPreference folderPreference;
        try {
            folderPreference = fPreferenceRepo.find(key.getGuid());
            // A row is accepted only when its id equals the requested guid exactly. Any other row
            // is reported as missing.
            if (!folderPreference.getId().equals(key.getGuid())) {
                throw new NoSuchObjectException(key.getGuid());
            }
        } catch (NoResultException ne) {
            throw new NoSuchObjectException(key.getGuid());
        }
        return getFolderPreferenceData(folderPreference);
    }

    /**
     * Updates the folder preference for <code>FolderPreferenceDO</code>.
     * 
     * @param folderPreferenceDO content of the folder preference being saved
     * @param visibleColumns List of field names which are to be visible in the folder preference being saved
     * @throws NoSuchObjectException
     * @throws InvalidUsernameException
     */
    public void setFolderPreferenceData(FolderPreferenceDO folderPreferenceDO, List visibleColumns)
            throws NoSuchObjectException, InvalidUsernameException {
        FolderPreference folderPreference;
        try {
            folderPreference = fPreferenceRepo.find(folderPreferenceDO.getKey().getGuid());
        } catch (NoResultException ne) {
            throw new NoSuchObjectException(folderPreferenceDO.getKey().getGuid());
        }
        folderPreference.setName(folderPreferenceDO.getName());
        folderPreference.setFolderId(folderPreferenceDO.getFolderKey().getGuid());
        String userId = getUserIdFromUsername(folderPreferenceDO.getUserName());
        folderPreference.setUserId(userId);
        // When saving as default, any other default of the same user and folder is unset, never
        // removed, even for "system". The preference being saved is skipped, so it keeps its flag.
        if (folderPreferenceDO.getDefaultPreference()) {
            try {
                FolderPreference defaultPreferenceBean = fPreferenceRepo.findDefaultFolderPreference(
                        folderPreferenceDO.getFolderKey().getGuid(), userId);
                if (!defaultPreferenceBean.getId().equals(folderPreferenceDO.getKey().getGuid())) {
                    defaultPreferenceBean.setDefaultPreference(false);
                }
            } catch (NoResultException nse) {
                // No previous default preference
            }
        }
        folderPreference.setDefaultPreference(folderPreferenceDO.getDefaultPreference());
        // Visible columns come from the argument and are joined with ",". Sort columns and orders
        // are copied from the object as already-joined strings.
        folderPreference.setVisibleColumns(StringUtil.listToString(visibleColumns, ","));
        folderPreference.setSortColumns(folderPreferenceDO.getSortColumns());
        folderPreference.setSortOrders(folderPreferenceDO.getSortOrders());
    }

    private FolderPreferenceDO getFolderPreferenceData(FolderPreference folderPreference) throws NoSuchObjectException {
        FolderPreferenceDO folderPreferenceData = new FolderPreferenceDO();
        folderPreferenceData.setKey(new FolderPreferenceKey(folderPreference.getId()));
        folderPreferenceData.setName(folderPreference.getName());
        String folderId = folderPreference.getFolderId();
        FolderKey folderKey;
        // Tracker ids start with the tracker type prefix; anything else is a planning folder
        if (folderId.startsWith(TrackerType.getType().getPrefix())) {
            folderKey = new TrackerKey(folderId);
        } else {
            folderKey = new PlanningAppFolderKey(folderId);
        }
        folderPreferenceData.setFolderKey(folderKey);
        // The username is looked up from the stored user id on each conversion.
        String username = getUsernameFromUserId(folderPreference.getUserId());
        folderPreferenceData.setUserName(username);
        folderPreferenceData.setVisibleColumns(folderPreference.getVisibleColumns());
        folderPreferenceData.setDefaultPreference(folderPreference.getDefaultPreference());
        folderPreferenceData.setSortColumns(folderPreference.getSortColumns());
        folderPreferenceData.setSortOrders(folderPreference.getSortOrders());
        return folderPreferenceData;
    }

    /**
     * Deletes the folder preference with <code>key</code>.
     * 
     * @param key the key of folder preference to delete
     */
    public void deleteFolderPreference(FolderPreferenceKey key) {
        // Deleting a shared preference also deletes the current user's private preference when it
        // has the same name and folder and identical visible columns, sort columns and sort
        // orders. A copy that differs in any of these is kept. A missing preference, or a failed
        // lookup, becomes an SfSystemException.
        FolderPreference folderPreferenceLocal;
        try {
            folderPreferenceLocal = fPreferenceRepo.find(key.getGuid());
            // The preference counts as shared only when its owner id equals the id resolved for
            // "system".
            if (folderPreferenceLocal.getUserId().equals(getUserIdFromUsername("system"))) {
                UserDO userData = authService.getCurrentUserData(false, new UserSessionKey[0]);
                // If the current user has a preference with same name, same values
                // for visible columns, sort columns and sort orders, remove it as well.
                try {
                    FolderPreference privatePreferenceLocal = fPreferenceRepo
                            .findFolderPreferenceByNameUserAndFolder(folderPreferenceLocal.getName(), userData.getId()
                                    .getGuid(), folderPreferenceLocal.getFolderId());
                    if (folderPreferenceLocal.getVisibleColumns().equals(privatePreferenceLocal.getVisibleColumns())
                            && folderPreferenceLocal.getSortColumns().equals(privatePreferenceLocal.getSortColumns())
                            && folderPreferenceLocal.getSortOrders().equals(privatePreferenceLocal.getSortOrders())) {
                        fPreferenceRepo.remove(privatePreferenceLocal);
                    }
                } catch (NoResultException e) {
                    // Continue to delete the system preference
                }
            }
            fPreferenceRepo.remove(folderPreferenceLocal);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        } catch (NoResultException nse) {
            throw new SfSystemException(nse);
        } catch (EJBException ejbe) {
            throw new SfSystemException(ejbe);
        }
    }

    /**
     * Returns <code>FolderPreferenceList</code> with the folder preferences accessible by a user for a folder.
     * 
     * @param folderKey <code>FolderKey</code> representing the folder for which the folder preferences are required
     * @param userName Username of the user for whom the folder preferences are requested
     * @param includeSharedPreference True if the system shared default preference should be included in the list.
     *        False otherwise.
     * @return <code>FolderPreferenceList</code> with the folder preferences as PreferenceRow
     */
    public FolderPreferenceList listColumnPreferences(FolderKey folderKey, String userName,
            boolean includeSharedPreference) {
        // Without the shared preference, the query result is returned as is. With it, rows
        // identical to the system default are dropped and one row for the shared preference is
        // appended at the end.
        FolderPreferenceList preferenceList = ListFolderPreferencesQuery.executeQuery(folderKey, userName);
        if (!includeSharedPreference) {
            return preferenceList;
        }
        // Replace candidates that duplicate the shared system default preference
        // with the shared preference itself.
        try {
            // Only the system user's default preference counts as the shared one. If there is
            // none, the list comes back unchanged.
            FolderPreference sharedPreference = fPreferenceRepo.findDefaultFolderPreference(folderKey.getGuid(),
                    getUserIdFromUsername("system"));
            boolean hasDefault = false;
            Iterator it = preferenceList.iterator();
            // Only replaced preferences (same name, same columns, same
            // sort columns, same sort order) may be removed from the list
            while (it.hasNext()) {
                FolderPreferenceRow folderPreferenceRow = (FolderPreferenceRow) it.next();
                if (folderPreferenceRow.getName().equals(sharedPreference.getName())
                        && folderPreferenceRow.getVisibleColumns().equals(sharedPreference.getVisibleColumns())
                        && folderPreferenceRow.getSortColumns().equals(sharedPreference.getSortColumns())
                        && folderPreferenceRow.getSortOrders().equals(sharedPreference.getSortOrders())) {
                    // A dropped row never sets hasDefault, even if it was the user's default.
                    // Example: the user's only default is an identical copy of the shared
                    // preference, so the copy is removed and the shared row becomes the default.
                    it.remove();
                } else if (folderPreferenceRow.getDefaultPreference()) {
                    hasDefault = true;
                }
            }
            FolderPreferenceRow sharedPreferenceRow = new FolderPreferenceRow();
            // If no other candidate is set as default, set the shared preference as default
            sharedPreferenceRow.setDefaultPreference(!hasDefault);
            sharedPreferenceRow.setId(new FolderPreferenceKey(sharedPreference.getId()));
            sharedPreferenceRow.setName(sharedPreference.getName());
            sharedPreferenceRow.setFolderKey(folderKey);
            // The owner name is set directly to "system" rather than resolved from the stored user
            // id.
            sharedPreferenceRow.setUserName("system");
            sharedPreferenceRow.setVisibleColumns(sharedPreference.getVisibleColumns());
            sharedPreferenceRow.setSortColumns(sharedPreference.getSortColumns());
            sharedPreferenceRow.setSortOrders(sharedPreference.getSortOrders());
            preferenceList.add(sharedPreferenceRow);
        } catch (InvalidUsernameException ibe) {
            throw new SfSystemException(ibe);
        } catch (NoResultException nse) {
            // No shared preference present
        }
        return preferenceList;
    }

    private String getUserIdFromUsername(String username) throws InvalidUsernameException {
        User user = userService.getUserPOJOUsingCache(username, new UserSessionKey[0]);
        return user.getId();
    }

    private String getUsernameFromUserId(String userid) throws NoSuchObjectException {
        return NewServiceLookupUtil.getInstance().getNewUserService().getUsername(userid, new String[0]);
    }
}
