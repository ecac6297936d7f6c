/*
 * Manages teams inside projects: creating, updating, deleting, copying and reading them, and
 * building per-team summaries. Team rows go through TeamRepository and memberships through
 * TeamMembershipRepository, both keyed by user and team surrogate ids, so usernames are resolved
 * to surrogate ids through UserService before validation and persistence. Profile pictures are
 * stored through FileStorageService, and their view link is built from the configured root URL.
 * Each create, update, delete and membership removal ends by sending a team event with a before
 * and an after team. The read paths add members and profile picture data to each returned team.
 */
package com.galroto.ctf.ejb.team.services;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.configuration.Configuration;
import com.galroto.ctf.common.exceptions.DeleteTeamException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTeamException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.team.domain.TeamMembership;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.configuration.ConfigurationService;
import com.galroto.ctf.common.services.event.EventService;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.team.TeamSummaryDataPoint;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.team.domain.TeamMembershipRepository;
import com.galroto.ctf.ejb.team.domain.TeamRepository;
import com.galroto.ctf.ejb.user.domain.UserRepository;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.server.jpa.transform.team.ChildTeamsEffortSummaryData;
import com.galroto.ctf.server.jpa.transform.team.ChildTeamsPriorityCountSummaryData;
import com.galroto.ctf.server.jpa.transform.team.ChildTeamsStatusClassCountSummaryData;
import com.galroto.ctf.server.team.jpa.JPATeamMembership;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.team.service.TeamServiceRemote;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Singleton with bean-managed concurrency, so the container does not serialize calls; each
 * business call runs in a required transaction and passes through the session-context and license
 * interceptors.
 */
@Singleton
@Local (TeamService.class)
@Remote(TeamServiceRemote.class)
@TransactionAttribute( TransactionAttributeType.REQUIRED)
@Interceptors( { SessionContextInterceptor.class, LicenseInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class TeamServiceImpl
        implements TeamService{

    // Used only by getTeamMembersList, to log at debug level the lookup failures it swallows.
    private static final Logger smLogger = Logger.getLogger(TeamServiceImpl.class);

    // Supplies the current user key and the session key passed to every file storage call.
    @Inject
    TransactionService transactionService;

    @Inject
    CoreService coreService;
    
    @Inject
    private FileStorageService fileStorageService;

    @Inject
    TeamRepository teamRepository;

    // Checks project, fields, update rules, hierarchy and license before the repositories are
    // written.
    @Inject
    private TeamValidator validator;

    @Inject
    private EventService eventService;

    @Inject
    UserService userService;

    @Inject
    UserRepository userRepository;

    // Membership rows hold user surrogate ids against a team surrogate id, separate from the team
    // row itself.
    @Inject
    TeamMembershipRepository membershipRepository;

    @Inject
    private ConfigurationService configurationService;
    
    // Lists users holding a permission on a project and reports whether the caller has the
    // required licenses.
    @Inject
    AccessControlService accessService;
    
  

    /**
     * Create a team
     *
     * @param title
     * @param description
     * @param projectId
     * @param parentTeamId
     * @param teamOwnerUserName
     * @param profileDetails
     * @param memberUserNames
     * @return
     * @throws NoSuchObjectException
     * @throws InvalidProjectException
     * @throws InvalidTeamException 
     * @throws PermissionDeniedException 
     */
    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Team create( String title, String description, String projectId, String parentTeamId, String teamOwnerUserName, Map<String, String> profileDetails,
                       List<String> memberUserNames, String... userSessionKey ) throws NoSuchObjectException,
            InvalidProjectException, InvalidTeamException, PermissionDeniedException {
        // Validate project exists
        ProjectDO project = getProjectData( new ProjectKey( projectId ) );
        // The project is validated before the parent team, the users or the profile file are
        // looked up.
        validator.validateTeamProject( project );

        // Validate parent team exists - if not root parentTeamId specified
        Team parentTeam = null;
        // "team-root" marks a top-level team and has no team row to load; any other parent id must
        // resolve, or getTeamData throws NoSuchObjectException.
        if ( !"team-root".equals( parentTeamId ) ) {
            parentTeam = getTeamData( parentTeamId );
        }

        // Get current user id
        String currentUserId = transactionService.getCurrentUserKey();
        // A null or empty owner name yields 0, which is stored as the owner when no owner is
        // given.
        int teamOwnerSurrogateId = getTeamOwnerSurrogateId(teamOwnerUserName);
        List<Integer> teamMemberSurrogateIds = getTeamMemberSurrogateIds(memberUserNames);
        // The creator's surrogate id is recorded on each membership row created below.
        int currentUserSurrogateId = userService.getUserDataById( currentUserId).getSurrogateId();
        // Validation receives both the member names and their resolved ids, and it runs before any
        // file or team row is written.
        validator.validateTeamFields(title, project, parentTeam, teamOwnerUserName, memberUserNames,teamMemberSurrogateIds);
        String profileFileId = null;
		// Expected keys are "fileKey", "mime" and "size"; size is parsed with new Long, so a
		// non-numeric size throws NumberFormatException.
		if (profileDetails != null) {
			profileFileId = profileDetails.get("fileKey");
			try {
				StoredFileDO storedFile = fileStorageService.createStoredFile(
						new GuidKey(profileFileId), "TeamProfile",
						profileDetails.get("mime"), new Long(profileDetails.get("size")),
						new UserSessionKey[] {transactionService.getUserSessionKeyAnonymousIfNull() });
				// The stored file's guid becomes the profile id; if the file already exists the
				// exception is swallowed and the uploaded fileKey is kept as the id.
				profileFileId = storedFile.getId().getGuid();
			} catch (ObjectAlreadyExistsException e) {

			}
		}
        // Create team
        Team team =
                teamRepository.create( title, description, projectId, parentTeamId, currentUserId, teamOwnerSurrogateId, profileFileId );

        // Each membership is stamped with the team's creation date, and the list is set on the
        // team so the returned object carries its members without a reload.
        if ( teamMemberSurrogateIds != null && teamMemberSurrogateIds.size() > 0 ) {
            List<JPATeamMembership> members = new ArrayList<JPATeamMembership>();
        	
            for(int memberSurrogateId : teamMemberSurrogateIds){
            	JPATeamMembership member = membershipRepository.create( memberSurrogateId, currentUserSurrogateId, team.getSurrogateId(),
                		team.getDateCreated() );
            	members.add(member);
            }
        	team.setTeamMembers(members);

        }
        
  		// The link is the configured root URL, then "/global/do/viewTeamProfile/", then the team
  		// id; it is set only when a profile file was given.
  		if (profileFileId != null) {
  			Configuration configuration = this.configurationService.getConfiguration();
        	String rootUrl = configuration.getRootUrl();
        	String profilePictureLink = rootUrl +"/global/do/viewTeamProfile/" + team.getId();
        	team.setProfilePictureLink(profilePictureLink);
  		}

        // Notify Team Event
        eventService.notifyTeamEvent( team, team, "create" );

        // Return new team
        return team;
    }

	// Maps an owner username to its surrogate id; an unknown name surfaces as
	// InvalidTeamException, and an absent name yields 0.
	private int getTeamOwnerSurrogateId(String teamOwnerUserName)
			throws InvalidTeamException {
		int teamOwnerSurrogateId = 0;
		if (!StringUtil.isEmpty(teamOwnerUserName)) {
			try {
				teamOwnerSurrogateId = userService.getUserData(
						teamOwnerUserName).getSurrogateId();
			} catch (InvalidUsernameException ex) {
				throw new InvalidTeamException(
						"Invalid team owner name.");
			}
		}
		return teamOwnerSurrogateId;
	}

	// Never returns null: null or empty input gives an empty list, and otherwise the ids follow
	// the order of the users the lookup returns.
	private List<Integer> getTeamMemberSurrogateIds(
			List<String> memberUserNames) {
		List<Integer> teamMemberSurrogateIds = new ArrayList<Integer>();
		if (memberUserNames != null && memberUserNames.size() > 0) {
			Iterable<User> users = userService.listUsersByUsernames(
					memberUserNames, false);
			for (User user : users) {
				teamMemberSurrogateIds.add(user.getSurrogateId());
			}
		}
		return teamMemberSurrogateIds;
	}


    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Iterable<User> getTeamMembers(String teamId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException {
        
        // getTeamData throws NoSuchObjectException for an unknown id and loads only non-deleted
        // memberships.
        Team team = getTeamData(teamId);
        Iterable<? extends TeamMembership> teamMembers = team.getTeamMembers();
        List<String> userIdsList = new ArrayList<String>();
        for(TeamMembership teamMember : teamMembers) {
            // User ids are built as the user type prefix followed by the member's surrogate id,
            // the form listUsersByIds takes.
            userIdsList.add(UserType.getType().getPrefix() + teamMember.getUserSurrogateId());
        }
        // An empty team returns at once, so the user service is never called with an empty id
        // list.
        if (userIdsList.size() == 0) {
            return Collections.emptyList();
        }
		return userService.listUsersByIds(userIdsList);
    }

    /**
     * Provider mapping to accessService.listUsersWithPermissionOnObject()
     * Returns null if the project is locked or cannot be read.
     * 
     * @param projectPath - project that the search needs to be performed on. 
     * @param filters  on the members list
     * @param includeMemberSuperUsers
     * @param includeAllSuperUsers
     * @return UserList
     */
    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public List getTeamMembersList(ProjectPath projectPath, FilterAndCombiner filters,
        boolean includeMemberSuperUsers, boolean includeAllSuperUsers, String... userSessionKey) throws PermissionDeniedException{
    	
    	// The result stays null when the project is locked or a lookup fails, so callers must
    	// handle null.
    	UserList userList = null;
    	
    	try{
            ProjectKey projectKey = coreService.getProjectKey(projectPath, new UserSessionKey[] {});
    		ProjectDO projectDO = coreService.getProjectData(projectKey, new UserSessionKey[] {});
    		// A locked project skips the permission query entirely and null is returned.
    		if(!projectDO.getLocked()){
        		// CATEGORY_VIEW is used as the permission to check
    			userList = accessService.listUsersWithPermissionOnObject (projectKey,  TrackerAppFolderType.CATEGORY_VIEW.VIEW, filters,
    				includeMemberSuperUsers,  includeAllSuperUsers,
    				true, false, false, false,0,200); 
    		}
    	}catch(NoSuchObjectException ex){
    		// Both failure types are logged only when debug is enabled and are otherwise
    		// swallowed, giving the same null as a locked project.
    		if(smLogger.isDebugEnabled()){
    			smLogger.debug("Error while getting project members or site admins list", ex);
    		}
    	}catch(SearchQuerySyntaxException ex){
    		if(smLogger.isDebugEnabled()){
    			smLogger.debug("Error while getting project members or site admins list", ex);
    		}    	
    	}
  
    	return userList;
    }



    /**
     * Get all teams associated with a given project. If no teams are associated then an empty collection will be
     * returned.
     *
     * @param projectId
     * @return
     * @throws InvalidProjectException
     * @throws PermissionDeniedException 
     */
    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Iterable<Team> getTeams( String projectId, String... userSessionKey ) throws InvalidProjectException, PermissionDeniedException {
        // Resolves to the three-argument overload, so deleted teams are excluded, members are not
        // loaded and the license is verified.
        return getTeams( projectId, false, new String[0] );
    }
    
    // Passes verifyLicense as false, so the validator's license check is skipped; copyTeams reads
    // source teams through this.
    public Iterable<Team> getTeamsIgnoreLicense( String projectId, String... userSessionKey ) throws InvalidProjectException, PermissionDeniedException {
        return getTeams( projectId, false, false, false, new String[0] );
    }


    /**
     * Get all teams associated with a given project. If no teams are associated then an empty collection will be
     * returned.
     *
     * @param projectId
     * @param includeDeletedTeams
     * @param includeTeamMembers
     * @param verifyLicense
     * @return
     * @throws InvalidProjectException
     * @throws PermissionDeniedException 
     */
    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Iterable<Team> getTeams( String projectId, boolean includeDeletedTeams, boolean includeTeamMembers, boolean verifyLicense, String... userSessionKey )
            throws InvalidProjectException, PermissionDeniedException {

    	// The license check runs before any repository read.
    	if(verifyLicense){
    		validator.verifyUserLicense();
    	}
    	
        Iterable<Team> teams = teamRepository.findTeamsForProject( projectId, includeDeletedTeams );
        // Members are loaded only on request, but the profile picture is always loaded, which
        // costs one stored-file lookup per team with a profile.
        for ( Team team : teams ) {
        	if ( includeTeamMembers ) {
        		loadTeamMembers( team, includeDeletedTeams);
        	}
        	loadTeamProfilePicture(team);
        }
        return teams;

    }
    
    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Iterable<Team> getChildTeams( String teamId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException {
    	return getChildTeams(teamId, false, userSessionKey);
    }
    
    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Iterable<Team> getChildTeams( String teamId, boolean includeTeamMembers, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException {
        // Loads the starting team only to learn its project; an unknown id throws
        // NoSuchObjectException.
        Team teamData = getTeamData( teamId);
        
        // All non-deleted teams of the project are read once and grouped by parent id in memory,
        // so the hierarchy walk needs no further queries.
        Iterable<Team> teamList = teamRepository.findTeamsForProject( teamData.getProjectId(), false );
        Map<String, List<Team>> parentChildRelMap = new HashMap<String, List<Team>>();
        
        for (Team team : teamList) {
        	List<Team> children = parentChildRelMap.get(team.getParentTeamId());
        	if (children == null) {
        		children = new ArrayList<Team>();
        		parentChildRelMap.put(team.getParentTeamId(), children);
        	}
        	children.add(team);
        }
        
        // Returns descendants depth-first, each parent before its children, and excludes the
        // starting team: if A has children B and C and B has child D, the result is B, D, C.
        Iterable<Team> teamChildHeirarcyList = addTeamChildData(teamId, parentChildRelMap);
        
        for ( Team team : teamChildHeirarcyList ) {
			if (includeTeamMembers) {
        		loadTeamMembers(team, false);
        	}
			loadTeamProfilePicture(team);
        }
        return teamChildHeirarcyList;
    }
    
	// Recursive walk over the parent-to-children map; a team with no entry in the map yields an
	// empty list, which ends the recursion.
	private List<Team> addTeamChildData(String parentTeamId, Map<String, List<Team>> parentChildRelMap) {
        
		List<Team> totalChildInfo = new ArrayList<Team>();
		
		List<Team> nodeChildren=parentChildRelMap.get(parentTeamId);
		
        if(nodeChildren!=null && !nodeChildren.isEmpty()){
			
            Iterator<Team> childrenIterator=nodeChildren.iterator();
            
			while(childrenIterator.hasNext()){
				
				Team child= childrenIterator.next();
				totalChildInfo.add(child); 
				totalChildInfo.addAll(addTeamChildData(child.getId(), parentChildRelMap));
			}
			
			return totalChildInfo;
		}
		
		return totalChildInfo;
	}

    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Iterable<Team> getAllTeams( String... userSessionKey ) throws PermissionDeniedException {
        // Delegates with includeDeletedTeams false.
        return getAllTeams( false, userSessionKey );
    }

	@Override
	@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Team getTeamData( String teamId, String... userSessionKey ) throws NoSuchObjectException, PermissionDeniedException {
        // Resolves to the three-argument overload, which reads a non-deleted team without the
        // license check.
        return getTeamData( teamId, false, new String[0] );
    }
    
    // Reads a non-deleted team without the license check.
    public Team getTeamData( boolean verifyLicense, String teamId, String... userSessionKey ) throws NoSuchObjectException {
        return getTeamData( teamId, false, false, new String[0] );
    }

    // Replaces the team's member list with a fresh repository read; the flag decides whether
    // removed memberships are included.
    private void loadTeamMembers( Team team, boolean includeDeletedMembers ) {
    	Iterable<TeamMembership> teamMembers = membershipRepository.getTeamMembers( team.getSurrogateId(), includeDeletedMembers );
        team.setTeamMembers( teamMembers );
    }

    public void setTeamData( Team team, String... userSessionKey ) throws VersionMismatchException, NoSuchObjectException,
            PermissionDeniedException {


    }

    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public void setTeamData( String teamId, String title, String description, String teamOwnerUserName, Map<String, String> profileDetails,
                             List<String> memberUserNames, int version, String... userSessionKey ) throws VersionMismatchException,
            NoSuchObjectException, InvalidTeamException, PermissionDeniedException {

        // Get current user id
        String currentUserId = transactionService.getCurrentUserKey();
		// The owner name is resolved first, so an unknown owner fails before any read or write.
		int teamOwnerSurrogateId = getTeamOwnerSurrogateId(teamOwnerUserName);
        int currentUserSurrogateId = userService.getUserDataById( currentUserId).getSurrogateId();
        
		// The detached copy keeps the team as it was before this update; it supplies the original
		// title for validation, the old profile id and the event's before value, while currentTeam
		// is the one updated.
		Team teamDataByDetached = getDetachedTeam(teamId);
        Team currentTeam = getTeamData( teamId );
        
		List<Integer> teamMemberSurrogateIds = getTeamMemberSurrogateIds(memberUserNames);


        // Validate and throw exception if version mismatch
        if ( currentTeam.getVersion() != version ) {
            // Optimistic concurrency: if the caller read version 3 but the stored team is now at
            // 4, the update is refused before any file or row changes.
            throw new VersionMismatchException( teamId );
        }
        boolean isValid = validator.validateTeamForUpdate(title,teamOwnerUserName,memberUserNames,teamMemberSurrogateIds, currentTeam.getProjectId(),currentTeam.getParentTeamId(),teamDataByDetached.getTitle());
        if (isValid) {
        	// Hierarchy checks run only when the field validation returns true, and they are given
        	// the team's full descendant list.
        	validator.validateHierarchyForEdit(getChildTeams(teamId, userSessionKey), teamId, title, currentTeam.getParentTeamId());
        }
        UserSessionKey sessionKey = transactionService.getUserSessionKeyAnonymousIfNull();
		String profileFileId = null;
        // Three cases: an empty map deletes the existing picture and leaves the profile id null; a
        // non-empty map deletes the old picture and stores the new one; a null map keeps the
        // existing profile id.
        if (profileDetails !=null && profileDetails.isEmpty()) {
        	if (teamDataByDetached.getProfileFileId()!=null) {
        		fileStorageService.deleteFile(new StoredFileKey(teamDataByDetached.getProfileFileId()),new UserSessionKey[]{sessionKey});
			}
		}else if (profileDetails !=null) {
			profileFileId = profileDetails.get("fileKey");
			if (teamDataByDetached.getProfileFileId()!=null) {
        		fileStorageService.deleteFile(new StoredFileKey(teamDataByDetached.getProfileFileId()),new UserSessionKey[]{sessionKey});
			}
			try {
				StoredFileDO storedFile = fileStorageService.createStoredFile(
						new GuidKey(profileFileId), "TeamProfile", profileDetails
								.get("mime"), new Long(profileDetails.get("size")),new UserSessionKey[]{sessionKey});
				// As in create, an already existing file keeps the uploaded fileKey as the profile
				// id.
				profileFileId = storedFile.getId().getGuid();
			} catch (ObjectAlreadyExistsException e) {

			}
		}else if(profileDetails==null){
			profileFileId = teamDataByDetached.getProfileFileId();
		}
		

        // Invoke team update
        teamRepository.setTeam( currentTeam, title, description, currentUserId, teamOwnerSurrogateId, profileFileId );

        // The membership set is replaced by the resolved ids, and the updating user's surrogate id
        // is recorded as the modifier.
        membershipRepository.update( currentTeam.getSurrogateId(), teamMemberSurrogateIds, currentUserSurrogateId);

        // Reloaded after the write so the event's after team carries the new member list.
        loadTeamMembers( currentTeam, false);
        // Notify Team Event
        eventService.notifyTeamEvent( teamDataByDetached, currentTeam, "update" );

    }

    /**
     * @param teamId
     *
     * @param userSessionKey
     */
    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public void deleteTeam( String teamId,  String... userSessionKey ) throws NoSuchObjectException,
            DeleteTeamException, PermissionDeniedException {
    	
		// Validate for if team contains any child
		if (hasChild(teamId)) {
			// A team with children cannot be deleted, so a hierarchy has to be removed from its
			// leaves upward.
			throw new DeleteTeamException("You can not perform delete operation due to team has child.");
		}    	

        // Get current user
        String currentUserId = transactionService.getCurrentUserKey();
        int currentUserSurrogateId = userService.getUserDataById( currentUserId).getSurrogateId();
        Team currentTeam = getTeamData( teamId );

        // Delete Team
        teamRepository.deleteTeam( currentTeam, currentUserId);
        // An empty id list passed to update clears all of the team's memberships.
        List<Integer> membersList = new ArrayList<Integer>();
        // Update team membership
        membershipRepository.update( currentTeam.getSurrogateId(), membersList, currentUserSurrogateId);
        // Reloads with deleted memberships included, so the delete event's team still carries the
        // members just removed.
        loadTeamMembers( currentTeam, true);
        // The profile file is deleted only after the team row and its memberships are removed.
        if(currentTeam.getProfileFileId()!=null){
        fileStorageService.deleteFile(new StoredFileKey(currentTeam.getProfileFileId()),new UserSessionKey[]{transactionService.getUserSessionKeyAnonymousIfNull()});
        }
        eventService.notifyTeamEvent(currentTeam, currentTeam, "delete");

    }
    
    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public boolean hasChild(String teamId, String... userSessionKey ) throws PermissionDeniedException{
    	return teamRepository.hasChild(teamId);
    }

    /**
     * Clones all teams associated with a given source project to a target project.
     *
     * @param sourceProjectId
     * @param targetProjectId
     * @return
     * @throws PermissionDeniedException 
     */
    public Map<String, String> copyTeams(String sourceProjectId, String targetProjectId, String... userSessionKey) throws PermissionDeniedException {

        // Get current user id
        String currentUserId = transactionService.getCurrentUserKey();
        // Maps each source team id to its new target id so that children can be re-parented onto
        // the copies.
        Map<String, String> teamsMap = new HashMap<String, String>();
        try {
			// Parent remapping needs each parent copied before its children in this iteration; a
			// parent id not yet in the map looks up as null.
			Iterable<Team> teamsList = getTeamsIgnoreLicense(sourceProjectId);
			Iterator<Team> iterator = teamsList.iterator();
			/**
			 * If parent is root team and raw id then no need to change
			 * parent id. If parent is team and internal id, need to get
			 * actual parent id from map otherwise.
			 **/
			while (iterator.hasNext()) {
				Team teamRow = iterator.next();
				String parentTeamId = teamRow.getParentTeamId();
				// Top-level teams keep "team-root" as their parent; this compare ignores case,
				// unlike the one in create.
				if (!"team-root"
						.equalsIgnoreCase(parentTeamId)) {
					parentTeamId = teamsMap.get(parentTeamId);
				}

				// Only title and description are copied: the copy gets owner 0, no profile file
				// and no members.
				Team targetTeam = teamRepository.create(teamRow.getTitle(),
						teamRow.getDescription(), targetProjectId,
						parentTeamId, currentUserId, 0,null);
				loadTeamMembers(targetTeam, false);
				
				eventService.notifyTeamEvent(targetTeam, targetTeam, "create");
				teamsMap.put(teamRow.getId(), targetTeam.getId());
			}
		} catch (InvalidProjectException e) {
			// Checked lookup failures are wrapped in the unchecked SfSystemException, so the
			// method declares only PermissionDeniedException.
			throw new SfSystemException(e);
		} catch (PermissionDeniedException e) {
			throw new SfSystemException(e);
		}
        return teamsMap;
    }

    /**
     * @param projectKey
     * @return
     */
    private ProjectDO getProjectData( ProjectKey projectKey ) throws InvalidProjectException {
        ProjectDO project;

        try {
            // An unknown project is reported as InvalidProjectException rather than
            // NoSuchObjectException.
            project = coreService.getProjectData( projectKey );
        } catch ( NoSuchObjectException e ) {
            throw new InvalidProjectException();
        }
        return project;
    }


    // Returns null when the project is unknown.
    private List<String> getChildProjectIds(ProjectKey parentProjectKey){
	    List<String> childProjectIds = null;
	    try {
	    	childProjectIds = coreService.getAllChildProjectIds(parentProjectKey);
	    } catch ( NoSuchObjectException e ){
	    	
	    }
	    return childProjectIds;
    }
    
    // Returns null when the caller lacks permission to list group members.
    private List<String> getMemberProjectIds(ProjectKey projectGroupKey){
	    List<String> memberProjectIds = null;
	    try {
	    	memberProjectIds = coreService.getMemberProjectIDs(projectGroupKey);
	    } catch ( RBACPermissionDeniedException e ){
	    	
	    }
	    return memberProjectIds;
    }

    // Returns null when the project is unknown; removeTeamMembership then treats the project as
    // not a group.
    private ProjectPath getProjectPath(ProjectKey projectKey){
    	ProjectPath projectPath = null;
	    try {
	    	projectPath = coreService.getProjectPath(projectKey);
	    } catch ( NoSuchObjectException e ){
	    	
	    }
	    return projectPath;
    }   
    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Iterable<Team> getAllTeams( boolean includeDeletedTeams, String... userSessionKey ) throws PermissionDeniedException {

        // Returns teams across all projects, without members or profile data.
        return teamRepository.findAllTeams( includeDeletedTeams);

    }


    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Iterable<Team> getTeams( String projectId, boolean includeDeletedTeams, String... userSessionKey )
            throws InvalidProjectException, PermissionDeniedException {

        // Verifies the license and skips member loading.
        return getTeams( projectId, includeDeletedTeams, false, true, new String[0] );
    }

    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Team getTeamData( String teamId, boolean includeDeletedTeams, String... userSessionKey ) throws NoSuchObjectException,
            PermissionDeniedException {
        // Skips the license check and passes the deleted-teams flag through.
        return getTeamData( teamId, false, includeDeletedTeams, new String[0] );
    }

    // The optional license check throws SfSystemException; an unknown id throws
    // NoSuchObjectException with the id in the message; members are loaded with the same deleted
    // flag as the team.
    public Team getTeamData( String teamId, boolean verifyLicense, boolean includeDeletedTeams, String... userSessionKey )
            throws NoSuchObjectException {
    	
    	if (verifyLicense){
    		verifyUserLicense();
    	}
    
        Team teamObj = teamRepository.findTeamById( teamId, includeDeletedTeams );
        if ( teamObj == null ) {
            throw new NoSuchObjectException( "team id : " + teamId );
        } else {
            loadTeamMembers( teamObj, includeDeletedTeams);
            loadTeamProfilePicture( teamObj );
            return teamObj;
        }
    }
    @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public void removeTeamMembership( String userName, String projectId, String... userSessionKey ) throws NoSuchObjectException,
            PermissionDeniedException {
    	// The system user, not the caller, is recorded as the modifier of each team changed here.
    	User systemUser = userService.getSystemUserData();
    	String systemUserId = systemUser.getId();

    	int systemUserSurrogateId = systemUser.getSurrogateId();
    	int removeUserSurrogateId = userRepository.findUserByUsername( userName).getSurrogateId();
    	List<String> projectIds = null;
        // Builds the project scope: a project group expands to its member projects and any other
        // project to its child projects, then the project itself is added; for project P with
        // children C1 and C2 the scope is C1, C2, P. A null projectId means teams in all projects.
        if (projectId != null) {
            ProjectKey projectkey = new ProjectKey(projectId);
            ProjectPath projectPath = getProjectPath(projectkey);
			if (projectPath != null && projectPath.isProjectGroup()) {
            	projectIds = getMemberProjectIds(projectkey);
            }
            else{
            	projectIds = getChildProjectIds(projectkey);
            }
			if (projectIds != null) {
				projectIds.add(projectId);
			} else {
				projectIds = new ArrayList<String>();
				projectIds.add(projectId);
			}
        }
    	// Team ids are rebuilt as "team" plus the membership's team surrogate id, for example
    	// "team17" for surrogate 17.
    	Iterable<TeamMembership> membershipList = membershipRepository.getTeamMembership(removeUserSurrogateId);
    	Iterator<TeamMembership> iterator = membershipList.iterator();
    	while(iterator.hasNext()){
    		TeamMembership teamMembershipRow = iterator.next();
    		// The detached read keeps the team before removal as the event's before value.
    		Team teamDataByDetached = getDetachedTeam("team" + teamMembershipRow.getTeamSurrogateId());
    		Team team = getTeamData("team" + teamMembershipRow.getTeamSurrogateId());
    		// Deleted teams and teams outside the scope are left untouched.
    		if ( !team.getIsDeleted() && (projectId == null || projectIds.contains(team.getProjectId()))) {
    			List<Integer> teamMemberSurrogateIds = new ArrayList<Integer>();
    			int teamOwnerSurrogateId = 0;
    			Iterable<? extends TeamMembership> teamMembers = team.getTeamMembers();
    	        // The new member list is every current member except the user being removed.
    	        for (TeamMembership teamMember : teamMembers) {
    	            if (removeUserSurrogateId != teamMember.getUserSurrogateId()) {
    	                teamMemberSurrogateIds.add(teamMember.getUserSurrogateId());
    	    		}
    	        }
        		// If the removed user owned the team the owner becomes 0; otherwise the existing
        		// owner is kept.
        		if ( removeUserSurrogateId!=team.getTeamOwnerSurrogateId() ) {
        			teamOwnerSurrogateId = team.getTeamOwnerSurrogateId();
        		}
        		// Title, description and profile file are written back unchanged; only owner and
        		// modifier can differ.
        		teamRepository.setTeam( team, team.getTitle(), team.getDescription(),systemUserId,
        				teamOwnerSurrogateId,team.getProfileFileId() );

        		membershipRepository.update( team.getSurrogateId(), teamMemberSurrogateIds, systemUserSurrogateId);
        		loadTeamMembers( team, false);
        		eventService.notifyTeamEvent(teamDataByDetached, team, "update");    			
    		}

    	}
    }

    /**
     * @param projectId
     * @param parentTeamId
     *
     * @param userSessionKey
     */
	@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Collection<TeamSummaryDataPoint> getTeamsSummaryData( String projectId, String parentTeamId, String... userSessionKey )
            throws InvalidProjectException, PermissionDeniedException {

        // Check if the project is valid
        getProjectData( new ProjectKey( projectId ) );

        // Only the direct children of parentTeamId are summarized.
        Iterable<Team> firstLevelTeams = teamRepository.findChildTeams( projectId, parentTeamId );

        // Create an empty data point for each child team
        Map<String, TeamSummaryDataPoint> teamSummaryMap = new LinkedHashMap<String, TeamSummaryDataPoint>();
        // The LinkedHashMap keeps the repository's team order, and every child gets a data point
        // up front, so teams with no items still appear with default counts.
        for(Team team : firstLevelTeams){
        	TeamSummaryDataPoint emptyDataPoint = new TeamSummaryDataPoint();
        	emptyDataPoint.setTeamId(team.getId());
        	emptyDataPoint.setTeamName(team.getTitle());
        	// Marks whether this child has children of its own.
        	emptyDataPoint.setParent(teamRepository.hasChild(team.getId()));
        	teamSummaryMap.put(team.getId(),emptyDataPoint );
        }
        // Set the Open and Closed items
        List<ChildTeamsStatusClassCountSummaryData> openCloseCounts = teamRepository.
        		getChildTeamsStatusClassCountSummaryData(projectId, parentTeamId);

        // Only status classes "Open" and "Close" are recorded, matched ignoring case; any other
        // class is skipped.
        for(ChildTeamsStatusClassCountSummaryData statusClassCountSummaryData: openCloseCounts){
        	TeamSummaryDataPoint dataPoint = teamSummaryMap.get(statusClassCountSummaryData.getTeamId());
        	if("Open".equalsIgnoreCase(statusClassCountSummaryData.getStatusClass())) {
        		dataPoint.setTotalOpen(statusClassCountSummaryData.getCount());
        	}
        	else if("Close".equalsIgnoreCase(statusClassCountSummaryData.getStatusClass())){
        		dataPoint.setTotalClosed(statusClassCountSummaryData.getCount());
        	}
        }
        
        // Set the Priority items
        List<ChildTeamsPriorityCountSummaryData> priorityCounts = teamRepository.getChildTeamsPriorityCountSummaryData(projectId, parentTeamId);
        
        // Priorities 0 through 5 each go to their own field; any other priority value is skipped.
        for ( ChildTeamsPriorityCountSummaryData priorityCountData:priorityCounts){
        	TeamSummaryDataPoint dataPoint = teamSummaryMap.get(priorityCountData.getTeamId());
        	if ( 1 == priorityCountData.getPriority()) {
        		dataPoint.setPriority1(priorityCountData.getCount());
        	}
        	else if (2 == priorityCountData.getPriority()){
        		dataPoint.setPriority2(priorityCountData.getCount());
        	}
        	else if ( 3 == priorityCountData.getPriority()) {
        		dataPoint.setPriority3(priorityCountData.getCount());
        	}
        	else if ( 4 == priorityCountData.getPriority()) {
        		dataPoint.setPriority4(priorityCountData.getCount());
        	}
        	else if ( 5 == priorityCountData.getPriority()) {
        		dataPoint.setPriority5(priorityCountData.getCount());
        	}
        	else if ( 0 == priorityCountData.getPriority()) {
        		dataPoint.setPriority0(priorityCountData.getCount());
        	}
        	
       }

       // Set the effort Items
       List<ChildTeamsEffortSummaryData> effortSums = teamRepository.getChildTeamsEffortSummaryData(projectId, parentTeamId);
       // The repository's actual, estimated and remaining effort and points sums are copied as
       // given.
       for ( ChildTeamsEffortSummaryData effortSummaryData : effortSums ){
    	   TeamSummaryDataPoint dataPoint = teamSummaryMap.get(effortSummaryData.getTeamId());
    	   dataPoint.setActEffort(effortSummaryData.getSumActEffort());
    	   dataPoint.setEstEffort(effortSummaryData.getSumEstEffort());
    	   dataPoint.setRemEffort(effortSummaryData.getSumRemEffort());
    	   dataPoint.setPoints(effortSummaryData.getSumPoints());
       }
                      
       // Copied into a list and wrapped read-only, so callers cannot change the returned
       // collection.
       List<TeamSummaryDataPoint> values = new ArrayList<TeamSummaryDataPoint>(teamSummaryMap.values());

        return Collections.unmodifiableCollection( values );

    }
    
    // Reads the team and its memberships through the detached repository paths; members are set
    // only when that read returns non-null.
    private Team getDetachedTeam(String teamId){
    	Team teamDetached = teamRepository.findTeamByIdDetached(teamId);
    	Iterable<TeamMembership> members = membershipRepository.getTeamMembersDetached(teamDetached.getSurrogateId());
    	if(members != null){
    		teamDetached.setTeamMembers(members);
    	}
    	return teamDetached;
    }
    
    // With a profile id, fills the raw file key, size, mime type and view link from the stored
    // file; without one, the link is set to an empty string. If the stored file is not found, the
    // exception is swallowed and the team is returned without these fields.
    private void loadTeamProfilePicture(Team team){
    	try {
			if(team.getProfileFileId()!=null){
				StoredFileDO storedFile = fileStorageService.getStoredFileData(new StoredFileKey(team.getProfileFileId()),
						new UserSessionKey[]{transactionService.getUserSessionKeyAnonymousIfNull()});
				team.setProfileRawFileKey(storedFile.getRawFileId().getGuid());
				team.setProfileFileSize(storedFile.getFileSize());
				team.setProfileMimeType(storedFile.getMimeType());
				Configuration configuration = this.configurationService.getConfiguration();
				String rootUrl = configuration.getRootUrl();
				String profilePictureLink = rootUrl +"/global/do/viewTeamProfile/" + team.getId();
				team.setProfilePictureLink(profilePictureLink);
				}else{
					team.setProfilePictureLink("");
	        	}
		} catch (NoSuchObjectException e) {
			
		}
    }

	@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Iterable<Team> getActiveTeamsByIds(String projectId, List<String> teamIds, String... userSessionKey) throws InvalidProjectException, PermissionDeniedException {
		if (teamIds != null) {
			// Removes null and empty-string entries from the caller's list in place, so an
			// unmodifiable list throws UnsupportedOperationException.
			teamIds.removeAll(Arrays.asList(null,""));
		}
    	// An empty or null list returns an empty result without a repository query.
    	if (teamIds != null && !teamIds.isEmpty()) {
    		return teamRepository.findActiveTeamsByIds(projectId, teamIds);
    	}
        return Collections.emptyList();        
    }
	
	@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Iterable<Team> getTeams(List<String> projectIds, String...userSessionKey) throws InvalidProjectException, PermissionDeniedException {
		if (projectIds != null) {
			// Cleans the caller's list in place, the same way getActiveTeamsByIds does.
			projectIds.removeAll(Arrays.asList(null,""));
		}
    	if (projectIds != null && !projectIds.isEmpty()) {
    		return teamRepository.findTeamsForProjects(projectIds);
    	}
        return Collections.emptyList();
    }
	
	@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
    public Iterable<User> getBasicDataOfTeamMembers(String teamId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException {
        // Like getTeamMembers, but passes surrogate ids directly to a lookup that returns basic
        // user data.
        Team team = getTeamData(teamId);
        Iterable<? extends TeamMembership> teamMembers = team.getTeamMembers();
        List<Integer> userSurrogateIdsList = new ArrayList<Integer>();
        for(TeamMembership teamMember : teamMembers) {
        	userSurrogateIdsList.add(teamMember.getUserSurrogateId());
        }
        if (userSurrogateIdsList.size() == 0) {
            return Collections.emptyList();
        }
		return userService.listUsersBasicDataBySurrogateIds(userSurrogateIdsList);
    }

  	// Requires both the ALM and TRACKERS licenses and throws the unchecked SfSystemException when
  	// the access service reports either absent; getTeamData runs it only when verifyLicense is
  	// true.
  	private void verifyUserLicense(){
		
		Set<LicenseType> requiredLicenseSet = new HashSet<LicenseType>();
		requiredLicenseSet.add(LicenseType.ALM);
		requiredLicenseSet.add(LicenseType.TRACKERS);
		
		if (!accessService.hasRequiredLicense(requiredLicenseSet)) {
			throw new SfSystemException(
					"User does not have permission to perform this action");
		}
		
	}
}
