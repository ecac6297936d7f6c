/*
 * Exposes the preference operations as a singleton EJB under a local and a remote interface,
 * forwarding each call to the injected helper. The class-level REQUIRED attribute makes every
 * method join the caller's transaction or start one, so the several repository writes a helper
 * call can make, such as the two copies created for a shared preference, run in one transaction.
 * SessionContextInterceptor wraps every call. Bean-managed concurrency means the container takes
 * no lock on this singleton, so concurrent calls are not serialized by it.
 */
package com.galroto.ctf.ejb.artifactsview.services;

import com.galroto.ctf.artifactsview.service.TeamArtifactsViewPreferenceService;
import com.galroto.ctf.artifactsview.service.TeamArtifactsViewPreferenceServiceRemote;
import com.galroto.ctf.common.exceptions.ArtifactsViewPreferenceAlreadyExistsException;
import com.galroto.ctf.common.exceptions.InvalidArtifactsViewPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchArtifactsViewPreferenceException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;
import com.galroto.ctf.ejb.SessionContextInterceptor;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Singleton
@Local(TeamArtifactsViewPreferenceService.class)
@Remote(TeamArtifactsViewPreferenceServiceRemote.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors({ SessionContextInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class TeamArtifactsViewPreferenceServiceImpl implements
		TeamArtifactsViewPreferenceService {

    
    // The implementation shown is dependent-scoped and holds only injected services, so this
    // singleton keeps one helper instance for its whole life.
    @Inject
    private TeamArtifactsViewPreferenceHelper helper;
    
    
    @Override
    public TeamArtifactsViewPreference create(String preferenceName, String projectId, String visibleColumns,
                    boolean defaultPreference, String sortColumns, String sortOrders, boolean shared, String... userSessionKey)
                    throws NoSuchObjectException, InvalidProjectException, ArtifactsViewPreferenceAlreadyExistsException,
                    InvalidArtifactsViewPreferenceException {
        // userSessionKey is accepted for the interface but not passed on; the helper reads the
        // current user from TransactionService instead.
        return helper.create(preferenceName, projectId, visibleColumns, defaultPreference, sortColumns, sortOrders, shared);
    }

    @Override
    public TeamArtifactsViewPreference getTeamArtifactsViewPreference(String preferenceName, String projectId, String... userSessionKey)
                    throws NoSuchArtifactsViewPreferenceException, NoSuchObjectException, InvalidProjectException {
        return helper.getTeamArtifactsViewPreference(preferenceName, projectId);
    }

    @Override
    public Iterable<TeamArtifactsViewPreference> listTeamArtifactsViewPreferences(String projectId,
                    String... userSessionKey) throws InvalidProjectException, NoSuchObjectException {
        
        return helper.listTeamArtifactsViewPreferences(projectId);
    }

    @Override
    public void update(String preferenceName, String projectId, String modifiedVisibleColumns,
                    boolean modifiedDefaultPreference, String modifiedSortColumns, String modifiedSortOrders, boolean modifiedShared,  String ... userSessionKey)
                    throws  NoSuchArtifactsViewPreferenceException, NoSuchObjectException, InvalidProjectException {
        // modifiedShared becomes the helper's shared flag; when true the helper also rewrites or
        // recreates the system copy.
        helper.update(preferenceName, projectId, modifiedVisibleColumns, modifiedDefaultPreference, modifiedSortColumns, modifiedSortOrders, modifiedShared);
    }

    @Override
    public void deleteTeamArtifactsViewPreference(String preferenceName, String projectId, String... userSessionKey)
                    throws NoSuchObjectException, InvalidProjectException, NoSuchArtifactsViewPreferenceException {
            // For a name the caller shares, or has no own copy of, the helper removes the system
            // copy as well.
            helper.deleteTeamArtifactsViewPreference(preferenceName, projectId);
    }

	@Override
	public Iterable<TeamArtifactsViewPreference> getTeamArtifactsViewPreferencesIncludingShared(
			String projectId, String... userSessionKey)
			throws NoSuchObjectException, InvalidProjectException {
		// The helper filters out caller copies equal to the shared preference before returning.
		return helper.getTeamArtifactsViewPreferencesIncludingShared(projectId);
	}
              
}
