/*
 * Declares create, read, list, update and delete of artifact view preferences held per project,
 * each named by a preference name together with a project id. Every method ends in String varargs
 * for the session key rather than UserSessionKey, and every one declares NoSuchObjectException and
 * InvalidProjectException.
 */
package com.galroto.ctf.artifactsview.service;

import com.galroto.ctf.common.exceptions.ArtifactsViewPreferenceAlreadyExistsException;
import com.galroto.ctf.common.exceptions.InvalidArtifactsViewPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchArtifactsViewPreferenceException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;

/**
 * Local business interface of the TeamArtifactsViewPreferenceServiceImpl session bean.
 */
public interface TeamArtifactsViewPreferenceService {

    /**
     * Column and sort settings travel as plain Strings whose format the signature does not fix;
     * update below takes the same fields in the same order.
     */
    TeamArtifactsViewPreference create(String preferenceName, String projectId, String visibleColumns,
            boolean defaultPreference, String sortColumns, String sortOrders, boolean shared, String... userSessionKey)
            throws NoSuchObjectException, InvalidProjectException, ArtifactsViewPreferenceAlreadyExistsException,
            InvalidArtifactsViewPreferenceException;

    TeamArtifactsViewPreference getTeamArtifactsViewPreference(String preferenceName, String projectId,
            String... userSessionKey) throws NoSuchArtifactsViewPreferenceException, NoSuchObjectException,
            InvalidProjectException;

    Iterable<TeamArtifactsViewPreference> listTeamArtifactsViewPreferences(String projectId, String... userSessionKey)
            throws InvalidProjectException, NoSuchObjectException;

    void update(String preferenceName, String projectId, String modifiedVisibleColumns,
            boolean modifiedDefaultPreference, String modifiedSortColumns, String modifiedSortOrders,
            boolean modifiedShared, String... userSessionKey) throws NoSuchArtifactsViewPreferenceException,
            NoSuchObjectException, InvalidProjectException;

    /**
     * Declares NoSuchArtifactsViewPreferenceException alongside the project exceptions, as get and
     * update do.
     */
    void deleteTeamArtifactsViewPreference(String preferenceName, String projectId, String... userSessionKey)
            throws NoSuchObjectException, InvalidProjectException, NoSuchArtifactsViewPreferenceException;

    /**
     * Takes the same arguments and returns the same Iterable type as
     * listTeamArtifactsViewPreferences, so only the method name tells the two apart.
     */
    Iterable<TeamArtifactsViewPreference> getTeamArtifactsViewPreferencesIncludingShared(String projectId,
            String... userSessionKey) throws NoSuchObjectException, InvalidProjectException;
}
