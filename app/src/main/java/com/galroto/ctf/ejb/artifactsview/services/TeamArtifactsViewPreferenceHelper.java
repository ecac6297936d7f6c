/*
 * Declares the operations on the named artifacts-view preferences of a project: create, read one
 * by name, list, update, delete, and list together with the project's shared preference. No method
 * takes a user; the implementation in this package resolves the current user itself and keeps a
 * shared preference as a copy owned by the system user.
 */
package com.galroto.ctf.ejb.artifactsview.services;

import com.galroto.ctf.common.exceptions.ArtifactsViewPreferenceAlreadyExistsException;
import com.galroto.ctf.common.exceptions.InvalidArtifactsViewPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchArtifactsViewPreferenceException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;

public interface TeamArtifactsViewPreferenceHelper {
    
    /**
     * Fails with ArtifactsViewPreferenceAlreadyExistsException when the current user already has
     * this name in the project; when shared is true the implementation returns the system user's
     * copy, not the caller's.
     */
    public TeamArtifactsViewPreference create(String  preferenceName,  String projectId, String  visibleColumns,
        boolean defaultPreference, String sortColumns, String sortOrders, boolean shared)
                        throws InvalidProjectException, NoSuchObjectException, ArtifactsViewPreferenceAlreadyExistsException,
                        InvalidArtifactsViewPreferenceException;

    public TeamArtifactsViewPreference getTeamArtifactsViewPreference(String preferenceName, String projectId)
                        throws NoSuchArtifactsViewPreferenceException, NoSuchObjectException, InvalidProjectException;

    public Iterable<TeamArtifactsViewPreference> listTeamArtifactsViewPreferences(
                    String projectId) throws InvalidProjectException, NoSuchObjectException;
    
    public void update(String preferenceName, String projectId, String modifiedVisibleColumns,
                    boolean modifiedDefaultPreference, String modifiedSortColumns, String modifiedSortOrders
                   , boolean shared) throws NoSuchArtifactsViewPreferenceException, NoSuchObjectException, InvalidProjectException;

    /**
     * In the implementation, deleting a name whose own copy is missing or marked shared also
     * deletes the system user's copy of that name.
     */
    public void deleteTeamArtifactsViewPreference(String preferenceName, String projectId)
                    throws NoSuchObjectException, InvalidProjectException, NoSuchArtifactsViewPreferenceException;
    
   /**
    * Merges the caller's preferences with the shared one and leaves out caller copies whose
    * content equals it.
    */
   public Iterable<TeamArtifactsViewPreference> getTeamArtifactsViewPreferencesIncludingShared(String projectId) throws NoSuchObjectException, InvalidProjectException;
}
