/*
 * Handles artifacts-view preferences by resolving the current user through TransactionService and
 * UserService, checking input with the validator, and reading and writing through the repository.
 * Each stored preference belongs to one user surrogate id. A shared preference is kept as a copy
 * owned by the system user with its default flag set, so every method finds the shared one with
 * findDefaultTeamArtifactsViewPreference and the system user's id. Creating or updating a shared
 * preference first removes any other shared copy, which keeps at most one reachable that way per
 * project.
 */
package com.galroto.ctf.ejb.artifactsview.services;

import com.galroto.ctf.common.exceptions.ArtifactsViewPreferenceAlreadyExistsException;
import com.galroto.ctf.common.exceptions.InvalidArtifactsViewPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchArtifactsViewPreferenceException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.artifactsview.domain.TeamArtifactsViewPreferenceRepository;

import java.util.Iterator;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class TeamArtifactsViewPreferenceHelperImpl implements
		TeamArtifactsViewPreferenceHelper {

	/**
	 * Checks project id, name and uniqueness before create; the other methods use only its project
	 * id check.
	 */
	@Inject
	private TeamArtifactsViewPreferenceValidator validator;

	@Inject
	private TeamArtifactsViewPreferenceRepository repository;

	@Inject
	private TransactionService transactionService;

	@Inject
	UserService userService;

	@Override
	public TeamArtifactsViewPreference create(String preferenceName,
			String projectId, String visibleColumns, boolean defaultPreference,
			String sortColumns, String sortOrders, boolean shared)
			throws InvalidProjectException, NoSuchObjectException,
			ArtifactsViewPreferenceAlreadyExistsException,
			InvalidArtifactsViewPreferenceException {
		// Resolves the caller first, since every read and write below is keyed by the user's
		// surrogate id rather than the session key.
		String currentUserKey = transactionService
				.getCurrentUserKeyExceptionIfNull();
		User currentUser = userService.getUserDataById(currentUserKey);
		TeamArtifactsViewPreference createdPreference = null;
		// Validation runs before any write, so a bad or duplicate name leaves existing defaults
		// and shared copies untouched; uniqueness is checked for the current user only, not for
		// the system user.
		validator.validate(preferenceName, projectId,
				currentUser.getSurrogateId());
		// if default preference then clear existing default
		if (defaultPreference) {
			// One default per user: the old default is unset and saved before the new preference
			// is stored with the flag.
			clearExistingDefaultPreference(projectId,
					currentUser.getSurrogateId());
		}
		if (shared) {
			User systemUser = userService
					.getSystemUserData();
			// Removes the current shared copy of the project before adding the new one, so the
			// system user keeps a single default.
			clearExistingSharedPreference(projectId,
					systemUser
					.getSurrogateId());
			// The system copy is always stored as default, which is what marks it as shared, and
			// it is the object returned; the caller also gets an own copy with the requested
			// default flag. Example: create("Bugs", p, cols, false, sc, so, true) stores a system
			// "Bugs" with default true and a user "Bugs" with default false.
			createdPreference = repository.create(preferenceName, projectId,
					systemUser.getSurrogateId(), visibleColumns, true,
					sortColumns, sortOrders, shared);
			 repository.create(preferenceName, projectId,
					currentUser.getSurrogateId(), visibleColumns, defaultPreference,
					sortColumns, sortOrders, shared);
		} else {
			createdPreference = repository.create(preferenceName, projectId,
					currentUser.getSurrogateId(), visibleColumns,
					defaultPreference, sortColumns, sortOrders, shared);
		}
		return createdPreference;
	}

	@Override
	public TeamArtifactsViewPreference getTeamArtifactsViewPreference(
			String preferenceName, String projectId)
			throws NoSuchArtifactsViewPreferenceException, NoSuchObjectException,
			InvalidProjectException {
		User currentUser = userService.getUserDataById(transactionService
				.getCurrentUserKeyExceptionIfNull());
		validator.validateProjectId(projectId);
		TeamArtifactsViewPreference preference = repository
				.findTeamArtifactsViewPreference(preferenceName, projectId,
						currentUser.getSurrogateId());
		if (preference == null) {
			throw new NoSuchArtifactsViewPreferenceException(preferenceName);
		}
		return preference;
	}

	@Override
	public Iterable<TeamArtifactsViewPreference> listTeamArtifactsViewPreferences(
			String projectId) throws InvalidProjectException,
			NoSuchObjectException {
		validator.validateProjectId(projectId);
		User currentUser = userService.getUserDataById(transactionService
				.getCurrentUserKeyExceptionIfNull());
		return repository.listTeamArtifactsViewPreferences(projectId,
				currentUser.getSurrogateId());
	}

	@Override
	public void update(String preferenceName, String projectId,
			String modifiedVisibleColumns, boolean modifiedDefaultPreference,
			String modifiedSortColumns, String modifiedSortOrders,
			boolean shared) throws NoSuchArtifactsViewPreferenceException,
			NoSuchObjectException, InvalidProjectException {
		User currentUser = userService.getUserDataById(transactionService
				.getCurrentUserKeyExceptionIfNull());
		User systemUser = userService
				.getSystemUserData();
		// A shared copy under another name is deleted here, so the lookup after the try block
		// finds none and creates one. Example: shared "Open" exists and "Bugs" is updated with
		// shared true: "Open" is removed, then a system "Bugs" is created.
		if (shared) {
			TeamArtifactsViewPreference currentShared = repository.findDefaultTeamArtifactsViewPreference(projectId, systemUser.getSurrogateId());
			if (currentShared != null && !currentShared.getName().equals(preferenceName)) {
				clearExistingSharedPreference(projectId, systemUser.getSurrogateId());
			}
		}
		try {
			// Goes through the public lookup, which also validates the project id and throws when
			// the caller has no copy of this name.
			TeamArtifactsViewPreference preference = getTeamArtifactsViewPreference(
					preferenceName, projectId);
			// Clearing runs before the caller's copy is changed, so the new default flag is the
			// last value written.
			if (modifiedDefaultPreference) {
				clearExistingDefaultPreference(projectId,
						currentUser.getSurrogateId());
			}
			updateSourcePreference(modifiedSortColumns, modifiedSortOrders,
					modifiedDefaultPreference, modifiedVisibleColumns, shared,
					preference);
			repository.update(preference);
		} catch (NoSuchArtifactsViewPreferenceException e) {
			// the user has no own copy; only the shared copy is updated below
			if (!shared) {
				// Without shared there is no system copy to write, so a missing own copy is an
				// error for the caller.
				throw e;
			}
		}
		if (shared) {
			// Looked up again because the clear above may have deleted it; the system copy is
			// written with default true so it stays findable as the shared preference.
			TeamArtifactsViewPreference existingPreference = repository.findDefaultTeamArtifactsViewPreference(projectId, systemUser.getSurrogateId());
			if (existingPreference == null) {
				repository.create(preferenceName, projectId,
						systemUser.getSurrogateId(), modifiedVisibleColumns, true,
						modifiedSortColumns, modifiedSortOrders, shared);					
			} else {
				updateSourcePreference(modifiedSortColumns, modifiedSortOrders, true, modifiedVisibleColumns, shared, existingPreference);
				repository.update(existingPreference);
			}
		}
	}

	/**
	 * Copies all five editable fields onto the given object without saving it; each caller follows
	 * with repository.update.
	 */
	private void updateSourcePreference(String modifiedSortColumns,
			String modifiedSortOrders, boolean modifiedDefault,
			String modifiedVisibleColumns, boolean shared,
			TeamArtifactsViewPreference sourcePreference) {
		sourcePreference.setSortColumns(modifiedSortColumns);
		sourcePreference.setSortOrders(modifiedSortOrders);
		sourcePreference.setDefaultPreference(modifiedDefault);
		sourcePreference.setVisibleColumns(modifiedVisibleColumns);
		sourcePreference.setShared(shared);
	}

	/**
	 * Unsets the flag on the default the repository returns for this user and project, and saves
	 * it; with no default it does nothing.
	 */
	private void clearExistingDefaultPreference(String projectId,
			int userSurrogateId) {
		TeamArtifactsViewPreference existingDefaultPreference = repository
				.findDefaultTeamArtifactsViewPreference(projectId,
						userSurrogateId);
		if (existingDefaultPreference != null) {
			existingDefaultPreference.setDefaultPreference(false);
			repository.update(existingDefaultPreference);
		}
	}

	@Override
	public void deleteTeamArtifactsViewPreference(String preferenceName,
			String projectId) throws NoSuchObjectException,
			InvalidProjectException, NoSuchArtifactsViewPreferenceException {
		validator.validateProjectId(projectId);
		User currentUser = userService.getUserDataById(transactionService
				.getCurrentUserKeyExceptionIfNull());
		TeamArtifactsViewPreference teamArtifactsViewPreference = repository
				.findTeamArtifactsViewPreference(preferenceName, projectId,
						currentUser.getSurrogateId());
		// A missing own copy, or one marked shared, means the system copy of this name is deleted
		// and findAndUpdateSharedTeamArtifactsViewPreferences is called for the project; the
		// caller's own copy, when present, is deleted afterwards.
		if (teamArtifactsViewPreference == null
				|| teamArtifactsViewPreference.isShared()) {
			User systemUser = userService
					.getSystemUserData();
			TeamArtifactsViewPreference systemUserPreference = repository
					.findTeamArtifactsViewPreference(preferenceName, projectId,
							systemUser.getSurrogateId());
			repository.deleteTeamArtifactsViewPreference(systemUserPreference);
			repository.findAndUpdateSharedTeamArtifactsViewPreferences(
					projectId, systemUser.getSurrogateId());
		}
		if (teamArtifactsViewPreference != null) {
			repository
					.deleteTeamArtifactsViewPreference(teamArtifactsViewPreference);
		}
	}

	/**
	 * Deletes the system user's default, which is the current shared preference, then calls
	 * findAndUpdateSharedTeamArtifactsViewPreferences for the project; with no shared preference
	 * nothing changes.
	 */
	private void clearExistingSharedPreference(String projectId,
			int systemUserSurrogateId) {
		TeamArtifactsViewPreference existingSharedPreference = repository
				.findDefaultTeamArtifactsViewPreference(projectId,
						systemUserSurrogateId);

		if (existingSharedPreference != null) {
			repository
					.deleteTeamArtifactsViewPreference(existingSharedPreference);
			repository.findAndUpdateSharedTeamArtifactsViewPreferences(
					projectId, systemUserSurrogateId);
		}

	}

	@Override
	public Iterable<TeamArtifactsViewPreference> getTeamArtifactsViewPreferencesIncludingShared(
			String projectId) throws NoSuchObjectException,
			InvalidProjectException {
		String currentUserKey = transactionService
				.getCurrentUserKeyExceptionIfNull();
		User currentUser = userService.getUserDataById(currentUserKey);
		User systemUser = userService.getSystemUserData();
		validator.validateProjectId(projectId);
		// Fetched separately so its content can be compared with each entry of the merged list.
		TeamArtifactsViewPreference sharedPreference = repository
				.findDefaultTeamArtifactsViewPreference(projectId,
						systemUser.getSurrogateId());
		Iterable<TeamArtifactsViewPreference> listIncludingShared = repository
				.findTeamArtifactsViewPreferencesIncludingShared(projectId,
						currentUser.getSurrogateId(),
						systemUser.getSurrogateId());
		// With no shared preference the merged list is returned without filtering.
		if (sharedPreference != null) {
			Iterator<TeamArtifactsViewPreference> iterator = listIncludingShared
					.iterator();
			while (iterator.hasNext()) {
				TeamArtifactsViewPreference preference = iterator.next();
				// keep the shared copy itself in the list
				if (preference.getUserSurrogateId() == systemUser
						.getSurrogateId()) {
					continue;
				}
				// if content of preference is equal to shared preference then
				// remove from iterator
				if (preference.getName().equals(sharedPreference.getName())
						&& preference.getVisibleColumns().equals(
								sharedPreference.getVisibleColumns())
						&& preference.getSortColumns().equals(
								sharedPreference.getSortColumns())
						&& preference.getSortOrders().equals(
								sharedPreference.getSortOrders())) {
					// Default and shared flags are not compared. Example: a user copy "Bugs" with
					// the same columns and sort as the shared "Bugs" is dropped even when it is
					// the user's default, while one with different sort orders stays, so both are
					// listed.
					iterator.remove();
				}
			}
		}
		return listIncludingShared;
	}

}
