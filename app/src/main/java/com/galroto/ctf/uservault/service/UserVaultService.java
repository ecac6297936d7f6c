/*
 * Declares vault operations keyed by a UserVaultData kind and a project id: reading and updating
 * recently visited ids, reading last visited values, reading and updating entry lists, and reading
 * and starring favorite projects. The recently visited and last visited reads each have a bulk
 * form that takes an EnumSet of kinds and returns an EnumMap from kind to value. Every method ends
 * with varargs string session keys, so callers may pass none.
 */
package com.galroto.ctf.uservault.service;

import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

/**
 * Local business interface of the UserVaultServiceImpl session bean.
 */
public interface UserVaultService {

    /**
     * Takes the id to record under the given kind within projectId; getRecentlyVisited is the
     * matching read.
     */
    void updateRecentlyVisited(UserVaultData vaultData, String id, String projectId, String... userSessionKey)
            throws InvalidProjectException, NoSuchObjectException, PermissionDeniedException;

    String getRecentlyVisited(UserVaultData vaultData, String projectId, String... userSessionKey)
            throws InvalidProjectException, NoSuchObjectException, PermissionDeniedException;

    EnumMap<UserVaultData, String> getRecentlyVisited(EnumSet<UserVaultData> vaultDataSet, String projectId,
            String... userSessionKey) throws InvalidProjectException, NoSuchObjectException, PermissionDeniedException;

    String getLastVisited(UserVaultData vaultData, String projectId, String... userSessionKey)
            throws InvalidProjectException, NoSuchObjectException, PermissionDeniedException;

    EnumMap<UserVaultData, String> getLastVisited(EnumSet<UserVaultData> vaultDataSet, String projectId,
            String... userSessionKey) throws InvalidProjectException, NoSuchObjectException, PermissionDeniedException;

    List<String> getUserVaultEntry(UserVaultData vaultData, String projectId, String... userSessionKey)
            throws InvalidProjectException, NoSuchObjectException, PermissionDeniedException;

    void updateUserVaultEntry(UserVaultData vaultData, String id, boolean addNewEntry, String projectId,
            String... userSessionKey) throws InvalidProjectException, NoSuchObjectException, PermissionDeniedException;

    /**
     * The favorite project methods take no project id and, unlike the vault-data methods, do not
     * declare NoSuchObjectException.
     */
    List<String> getFavoriteProjects(String... userSessionKey) throws InvalidProjectException, PermissionDeniedException;

    void updateFavoriteProject(String starredProjectId, boolean isStarred, String... userSessionKey)
            throws InvalidProjectException, PermissionDeniedException;
}
