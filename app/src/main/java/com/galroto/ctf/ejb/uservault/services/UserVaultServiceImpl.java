/*
 * Reads and changes one user's per-project vault, a JSON string, for recently visited, last
 * visited, generic vault entries and starred projects. Each public method first calls
 * getUserVault, which checks login, gets the current user, validates the project and loads that
 * user's vault for the project. A UserVaultData key is then mapped to a UserVaultJsonSpec, and
 * UserVaultHelper reads or rewrites the JSON at that spec's path. Changed JSON is written back
 * through UserVaultRepository. Starred projects are always kept in the vault of the root project.
 */
package com.galroto.ctf.ejb.uservault.services;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchJsonPathException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.uservault.domain.UserVault;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.ejb.Validator;
import com.galroto.ctf.ejb.annotation.GenericValidator;
import com.galroto.ctf.ejb.uservault.domain.UserVaultRepository;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * This Singleton bean provides service methods to add, update and delete vault items from the
 * User Vault. User Vault objects are stored as JSON strings. The following interaction
 * is involved between the classes in this package:
 * <ul>
 *     <li>UserVaultJsonSpecHelper - Identifies the JSON path of the user vault item for manipulation and retrieval</li>
 *     <li>UserVaultHelper - handles retrieval and parsing a specified JSON path. For example it reads the
 *     JSONArray at a particular JSON path and adds or removes an item from the array.</li>
 *     <li>UserVaultServiceImpl - Manages the vault update in a transaction.</li>
 * </ul>
 *
 * @see UserVaultHelper
 * @see UserVaultJsonSpec
 * @see UserVaultJsonSpecHelper
 */
@Singleton
@Local(UserVaultService.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors(SessionContextInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class UserVaultServiceImpl implements UserVaultService {
    /**
     * Used only to log, at debug level, a JSON path that is missing from a vault.
     */
    private static final Logger LOGGER = Logger.getLogger(UserVaultServiceImpl.class);

    @Inject
    private AuthenticationService authenticationService;

    @Inject
    private CoreService coreService;

    /**
     * Persists a vault's rewritten JSON string.
     */
    @Inject
    private UserVaultRepository userVaultRepository;

    /**
     * Loads vaults and reads or rewrites the JSON arrays inside a vault's value.
     */
    @Inject
    private UserVaultHelper userVaultHelper;

    /**
     * Maps a UserVaultData key to its JSON spec, and filters stored ids down to the active ones
     * for a project.
     */
    @Inject
    private UserVaultJsonSpecHelper userVaultJsonSpecHelper;

    @Inject
    @GenericValidator
    private Validator validator;

    /**
     * Pushes id onto the array at the spec's path, passing false as the last argument. The update
     * is recorded only when the JSON actually changes.
     */
    @Override
    public void updateRecentlyVisited(UserVaultData vaultData,
                                      String id,
                                      String projectId,
                                      String... userSessionKey) throws InvalidProjectException,
            NoSuchObjectException,
            PermissionDeniedException {
        UserVault userVault = getUserVault(projectId);
        UserVaultJsonSpec jsonElement = userVaultJsonSpecHelper.getUserVaultJsonSpec(vaultData);
        String updatedJsonString = userVaultHelper.pushOntoArray(userVault.getValue(), jsonElement, id, false);
        // A push that leaves the string the same skips the repository write. equals is called on
        // the stored value, so that value must not be null here.
        if (!userVault.getValue().equals(updatedJsonString)) {
            userVaultRepository.update(userVault, updatedJsonString);
        }
    }

    @Override
    public String getRecentlyVisited(UserVaultData vaultData,
                                     String projectId,
                                     String... userSessionKey) throws InvalidProjectException,
            NoSuchObjectException,
            PermissionDeniedException {
        UserVault userVault = getUserVault(projectId);
        UserVaultJsonSpec recenltyVisited = userVaultJsonSpecHelper.getUserVaultJsonSpec(vaultData);
        return getRecentlyVisitedObjectId(projectId, userVault, recenltyVisited);
    }

    /**
     * Reads the id list at the spec's path; a missing path leaves the list empty. It returns the
     * first stored id that is non-empty and active, or "" if there is none. Example: stored [a,
     * "", b] with active ids [b] gives b.
     */
    private String getRecentlyVisitedObjectId(String projectId, UserVault userVault, UserVaultJsonSpec recenltyVisited) {
        List<String> ids = Collections.emptyList();
        try {
            ids = userVaultHelper.getValue(userVault.getValue(), recenltyVisited.getPath());
        } catch (NoSuchJsonPathException e) {
            LOGGER.debug("Unable to find the specified path : ", e);
        }
        // Active ids are worked out once for the whole list. The loop then follows the stored
        // order, so the first stored match wins, not the first entry in activeIds.
        List<String> activeIds = userVaultJsonSpecHelper.getActiveIds(recenltyVisited, projectId, ids);
        for (String id : ids) {
            if (!StringUtil.isEmpty(id) && activeIds.contains(id)) {
                return id;
            }
        }
        return "";
    }

    /**
     * Loads the vault once and resolves every requested key against it. A null or empty set
     * returns an empty map, and both return paths hand back the same map.
     */
    @Override
    public EnumMap<UserVaultData, String> getRecentlyVisited(EnumSet<UserVaultData> vaultDataSet,
                                                             String projectId,
                                                             String... userSessionKey) throws InvalidProjectException,
            NoSuchObjectException,
            PermissionDeniedException {
        UserVault userVault = getUserVault(projectId);
        EnumMap<UserVaultData, String> objectIdsMap = new EnumMap<UserVaultData, String>(UserVaultData.class);
        if (vaultDataSet != null && !vaultDataSet.isEmpty()) {
            for (UserVaultData vaultData : vaultDataSet) {
                UserVaultJsonSpec recenltyVisited = userVaultJsonSpecHelper.getUserVaultJsonSpec(vaultData);
                objectIdsMap.put(vaultData, getRecentlyVisitedObjectId(projectId, userVault, recenltyVisited));
            }
            return objectIdsMap;
        }
        return objectIdsMap;
    }

    /**
     * The order matters: the login check comes before reading the current user, and project
     * validation comes before the vault lookup. Every public method in this class goes through
     * here.
     */
    private UserVault getUserVault(String projectId) throws InvalidProjectException, PermissionDeniedException {
        validator.isLoggedIn();
        User user = authenticationService.getCurrentUserPOJO();
        validator.validateProject(projectId);

        return userVaultHelper.getUserVault(user, projectId);
    }

    @Override
    public String getLastVisited(UserVaultData vaultData,
                                 String projectId,
                                 String... userSessionKey) throws InvalidProjectException,
            NoSuchObjectException,
            PermissionDeniedException {
        UserVault userVault = getUserVault(projectId);

        UserVaultJsonSpec recenltyVisited = userVaultJsonSpecHelper.getUserVaultJsonSpec(vaultData);
        return getLastVisitedObjectId(projectId, userVault, recenltyVisited);
    }

    /**
     * Only the first stored id is checked. If it is inactive the result is "", even when later ids
     * are active. Example: stored [a, b] with only b active gives "" here, but b from
     * getRecentlyVisitedObjectId.
     */
    private String getLastVisitedObjectId(String projectId, UserVault userVault, UserVaultJsonSpec recenltyVisited) {
        List<String> ids = Collections.emptyList();
        try {
            ids = userVaultHelper.getValue(userVault.getValue(), recenltyVisited.getPath());
        } catch (NoSuchJsonPathException e) {
            LOGGER.debug("Unable to find the specified path : ", e);
        }
        // Returning early avoids calling subList on a null list, and avoids asking for active ids
        // of an empty list.
        if (ids == null || ids.isEmpty()) {
            return "";
        }

        // subList(0, 1) is copied into a new ArrayList, so the helper gets a list of its own
        // rather than a view of the stored list.
        List<String> activeIds = userVaultJsonSpecHelper.getActiveIds(recenltyVisited, projectId, new ArrayList<String>(ids.subList(0, 1)));
        if (activeIds == null || activeIds.isEmpty()) {
            return "";
        }

        return activeIds.get(0);
    }

    /**
     * Same single-load, per-key pattern as the bulk recently-visited method, using the
     * first-id-only rule for each key.
     */
    @Override
    public EnumMap<UserVaultData, String> getLastVisited(EnumSet<UserVaultData> vaultDataSet,
                                                         String projectId,
                                                         String... userSessionKey) throws InvalidProjectException,
            NoSuchObjectException,
            PermissionDeniedException {
        UserVault userVault = getUserVault(projectId);

        EnumMap<UserVaultData, String> objectIdsMap = new EnumMap<UserVaultData, String>(UserVaultData.class);
        if (vaultDataSet != null && !vaultDataSet.isEmpty()) {
            for (UserVaultData vaultData : vaultDataSet) {
                UserVaultJsonSpec recenltyVisited = userVaultJsonSpecHelper.getUserVaultJsonSpec(vaultData);
                objectIdsMap.put(vaultData, getLastVisitedObjectId(projectId, userVault, recenltyVisited));
            }
            return objectIdsMap;
        }
        return objectIdsMap;
    }

    /**
     * Returns the raw stored list at the spec's path, without filtering for active ids. A missing
     * path returns Collections.emptyList(), which is immutable, so callers must not add to it.
     */
    @Override
    public List<String> getUserVaultEntry(UserVaultData vaultData,
                                          String projectId,
                                          String... userSessionKey) throws InvalidProjectException,
            NoSuchObjectException,
            PermissionDeniedException {
        UserVault userVault = getUserVault(projectId);
        UserVaultJsonSpec jsonElement = userVaultJsonSpecHelper.getUserVaultJsonSpec(vaultData);
        List<String> vaultEntryList = Collections.emptyList();
        try {
            vaultEntryList = userVaultHelper.getValue(userVault.getValue(), jsonElement.getPath());
        } catch (NoSuchJsonPathException e) {
            LOGGER.debug("Unable to find the specified path : ", e);
        }
        return vaultEntryList;
    }

    /**
     * Adds id when addNewEntry is true and removes it otherwise. As with updateRecentlyVisited,
     * the vault is written only when the JSON string changes.
     */
    @Override
    public void updateUserVaultEntry(UserVaultData vaultData,
                                     String id,
                                     boolean addNewEntry,
                                     String projectId,
                                     String... userSessionKey) throws InvalidProjectException,
            NoSuchObjectException,
            PermissionDeniedException {
        UserVault userVault = getUserVault(projectId);
        UserVaultJsonSpec jsonElement = userVaultJsonSpecHelper.getUserVaultJsonSpec(vaultData);
        String updatedJsonString = null;
        if (addNewEntry) {
            updatedJsonString = userVaultHelper.pushOntoArray(userVault.getValue(), jsonElement, id, false);
        } else {
            updatedJsonString = userVaultHelper.removeFromArray(userVault.getValue(), jsonElement, id);
        }

        if (!userVault.getValue().equals(updatedJsonString)) {
            userVaultRepository.update(userVault, updatedJsonString);
        }
    }

    /**
     * Favorites are per user rather than per project. They live in the vault of the root project,
     * whose id comes from CoreService. The path here is the literal "starredProjects", not a spec
     * object, and a missing path gives an empty mutable list.
     */
    @Override
    public List<String> getFavoriteProjects(String... userSessionKey) throws InvalidProjectException,
            PermissionDeniedException {
        String rooot_project_id = coreService.getProjectKey(ProjectPath.ROOT_PROJECT_PATH).getGuid();

        UserVault userVault = getUserVault(rooot_project_id);

        List<String> starredProjectList = new ArrayList<String>();
        try {
        	starredProjectList = userVaultHelper.getValue(userVault.getValue(), "starredProjects");
        } catch (NoSuchJsonPathException e) {
            LOGGER.debug("Unable to find the specified path : ", e);
        }

        return starredProjectList;
    }

    /**
     * Adds or removes starredProjectId in the STARRED_PROJECTS array of the root project's vault.
     */
    @Override
    public void updateFavoriteProject(String starredProjectId,
    								  boolean isStarred,
    		 						  String... userSessionKey) throws InvalidProjectException,
            PermissionDeniedException {

        String rooot_project_id = coreService.getProjectKey(ProjectPath.ROOT_PROJECT_PATH).getGuid();

        UserVault userVault = getUserVault(rooot_project_id);
        String updatedJsonString = null;

        if (isStarred) {
            updatedJsonString = userVaultHelper.pushOntoArray(userVault.getValue(),UserVaultJsonSpec.STARRED_PROJECTS, starredProjectId, false);
        } else {
            updatedJsonString = userVaultHelper.removeFromArray(userVault.getValue(), UserVaultJsonSpec.STARRED_PROJECTS, starredProjectId);
        }
        // Unlike the other update methods, this always writes, even when the push or remove left
        // the JSON unchanged.
        userVaultRepository.update(userVault, updatedJsonString);
    }

}
