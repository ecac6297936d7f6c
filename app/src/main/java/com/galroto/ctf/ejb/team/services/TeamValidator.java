/*
 * Validates team create and edit input before it is persisted, throwing InvalidTeamException at
 * the first failed rule. Creation runs a fixed sequence of checks: name, parent project match,
 * members and owner, duplicate among siblings, then duplicate among ancestors. It asks
 * TeamRepository for sibling names and parent chains, CoreService for project membership, and
 * UserService for the site admin list. The parent id "team-root" marks a top-level team, and the
 * ancestor walk stops there.
 */
package com.galroto.ctf.ejb.team.services;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTeamException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.Validator;
import com.galroto.ctf.ejb.team.domain.TeamRepository;
import com.jalvinex.sf.common.team.TeamDataConverter;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.team.TeamList;
import com.jalvinex.sf.server.services.team.TeamRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent scope gives each injection point its own validator instance. The instance holds no
 * state of its own beyond the three injected services.
 */
@Dependent
public class TeamValidator extends Validator {
    
    @Inject
    TeamRepository teamRepository;

    @Inject
    CoreService    coreService;

    @Inject
    UserService    userService;

    /**
     * Validates the fields of a new team: name, parent team project, members and uniqueness of the name
     * among the sibling and ancestor teams.
     * 
     * @param title
     *            Team Name
     * @param project
     *            Project Object
     * @param parentTeam
     * @param teamOwnerUserName
     * @param memberUserNames
     * @param memberSurrogateIds
     * @throws InvalidTeamException
     * @throws NoSuchObjectException
     */

    public void validateTeamFields(String title, ProjectDO project, Team parentTeam, String teamOwnerUserName,
            List<String> memberUserNames, List<Integer> memberSurrogateIds) throws InvalidTeamException,
            NoSuchObjectException {
        String parentTeamId = null;
        validateTeamName(title);
        validateParentTeamProject(project, parentTeam);
        validateTeamMembers(teamOwnerUserName, memberUserNames, memberSurrogateIds, project.getId().getGuid());
        // A null parent means a top-level team, so the "team-root" sentinel is used both for the
        // sibling lookup and as the stop value for validateHierarchy.
        if (parentTeam == null) {
            parentTeamId = "team-root";
        } else {
            parentTeamId = parentTeam.getId();
        }
        // The title is lowercased before the lookup. Any case-insensitive match against existing
        // sibling names therefore depends on how the repository compares.
        boolean isChildTeamExists = teamRepository.isChildTeamByNameExists(project.getId().toString(), parentTeamId,
                title.toLowerCase());
        if (isChildTeamExists) {
            throw new InvalidTeamException("Attempt to create a duplicate team.");
        }
        // The ancestor check runs only after the sibling check passes. A name already used by any
        // team up the chain is rejected too, not just names used by siblings.
        validateHierarchy(title, parentTeamId);
    }

    /**
     * Validating team name. emptiness and length
     * 
     * @param teamName
     * @throws InvalidTeamException
     */
    public void validateTeamName(String teamName) throws InvalidTeamException {
        // Blank content is rejected first, so the length check only runs on names that
        // StringUtil.isEmptyContents accepted.
        if (StringUtil.isEmptyContents(teamName)) {
            throw new InvalidTeamException("Attempt to create empty team name: ");
        }
        // The limit is inclusive: a 64-character name passes and a 65-character name throws.
        if (teamName.length() > 64) {
            throw new InvalidTeamException("Team name should not be more than 64 characters");
        }
    }

    /**
     * for a given team check wether project provided is valid or not.
     * 
     * @param project
     * @param parentTeam
     * @throws InvalidTeamException
     */
    public void validateParentTeamProject(ProjectDO project, Team parentTeam) throws InvalidTeamException {
        // Top-level teams have no parent project to compare, so they pass this check without any
        // lookup.
        if (parentTeam != null) { // If !=null then assert that project is
            // consistent
            if (!parentTeam.getProjectId().equals(project.getId().getGuid())) {
                throw new InvalidTeamException("Attempt to create empty team name: ");
            }
        }
    }

    /**
     * validating team members for a valid project member and checking whether team owner is one of the team members
     * 
     * @param teamOwnerUserName
     * @param memberUserNames
     * @param memberSurrogateIds
     * @param projectId
     * @throws InvalidTeamException
     */
    public void validateTeamMembers(String teamOwnerUserName, List<String> memberUserNames,
            List<Integer> memberSurrogateIds, String projectId) throws InvalidTeamException {
        // A non-empty member list triggers full member validation. A null or empty list only
        // allows a team with no owner.
        if (memberUserNames != null && memberUserNames.size() > 0) {
            // When an owner is given, it must appear among the members. For example, owner "bob"
            // with members ["alice"] throws.
            if (!StringUtil.isEmpty(teamOwnerUserName) && !memberUserNames.contains(teamOwnerUserName))
                throw new InvalidTeamException("Team owner should be a member of the team.");
            // The site admins are fetched once before the loop, and their usernames are collected
            // so that each member check is a list lookup.
            User[] siteAdmins = userService.getSiteAdmins(new String[0]);
            List<String> siteAdminNames = new ArrayList<String>();
            for (User siteAdminUser : siteAdmins) {
                siteAdminNames.add(siteAdminUser.getUsername());
            }
            ProjectKey projKey = new ProjectKey(projectId);
            for (String memberUserName : memberUserNames) {
                try {
                    // The "admin" user and site admins skip the project membership check. Every
                    // other member must belong to the project.
                    if (!"admin".equals(memberUserName) && !siteAdminNames.contains(memberUserName)) {
                        // A member who is not a project member throws immediately, so later
                        // members are not checked.
                        if (!coreService.isProjectMember(projKey, memberUserName, new UserSessionKey[0])) {
                            throw new InvalidTeamException("Invalid team member.");
                        }
                    } 
                } catch (NoSuchObjectException e) {
                    // ignored
                } catch (InvalidUsernameException e) {
                    // An unknown or malformed username reported by CoreService is turned into the
                    // same invalid-member error.
                    throw new InvalidTeamException("Invalid team member.");
                }
            }
            // The size comparison runs after the membership loop, so membership errors surface
            // first. memberSurrogateIds must be non-null whenever names are given, because size()
            // is called on it.
            if (memberUserNames.size() != memberSurrogateIds.size()) {
                throw new InvalidTeamException("Invalid team member list.");
            }
        } else {
            // With no members, an owner name alone is rejected, while no owner and no members
            // passes.
            if (!StringUtil.isEmpty(teamOwnerUserName)) {
                throw new InvalidTeamException("Team owner should be a member of the team.");
            }
        }
    }

    /**
     * for update Team.
     * 
     * @param newTitle
     * @param teamOwnerUserName
     * @param memberUserNames
     * @param memberSurrogateIds
     * @param projectId
     * @param parentId
     * @param oldTitle
     * @return boolean
     * @throws InvalidTeamException
     * @throws NoSuchObjectException
     */
    
    public boolean validateTeamForUpdate(String newTitle, String teamOwnerUserName, List<String> memberUserNames,
            List<Integer> memberSurrogateIds, String projectId, String parentId, String oldTitle)
            throws InvalidTeamException, NoSuchObjectException {

        boolean isChildTeamExistsWithSameName = false;
        // Titles are compared ignoring case. Renaming "Dev" to "dev" counts as unchanged.
        boolean isTitleEqual = newTitle.equalsIgnoreCase(oldTitle);
        validateTeamName(newTitle);
        validateTeamMembers(teamOwnerUserName, memberUserNames, memberSurrogateIds, projectId);
        // The sibling lookup only runs when the title really changed. parentId is used as given,
        // with no "team-root" substitution here.
        if (!isTitleEqual) {
            isChildTeamExistsWithSameName = teamRepository.isChildTeamByNameExists(projectId, parentId, newTitle
                    .toLowerCase());
            if (isChildTeamExistsWithSameName) {
                throw new InvalidTeamException("Attempt to create a duplicate team.");
            }
        }

        // The result is true when the title changed (ignoring case), which tells the caller a
        // rename happened.
        return !isTitleEqual;
    }

    /**
     * checking the incoming project id
     * 
     * @param project
     * @throws InvalidProjectException
     */
    public void validateTeamProject(ProjectDO project) throws InvalidProjectException {
        // A project is accepted only if it is non-null, has a path, and that path is not a special
        // branch. Anything else raises InvalidProjectException.
        if (project != null && project.getPath() != null && !ProjectPath.isSpecialBranch(project.getPath())) {
            return;
        } else {
            throw new InvalidProjectException();
        }
    }

    /**
     * Checks that no ancestor team up to the root has the given name.
     * 
     * @param teamName
     * @param parentId
     * @throws NoSuchObjectException
     * @throws InvalidTeamException
     */
    public void validateHierarchy(String teamName, String parentId)
            throws NoSuchObjectException, InvalidTeamException {
        String title = null;
        Team team;
        // Walks up the parent chain with one findTeamById per level until the root sentinel is
        // reached. parentId must be non-null at every step. For example, "QA" under chain Dev → QA
        // → root throws at the QA ancestor.
        while (!parentId.equals("team-root")) {
            team = teamRepository.findTeamById(parentId, false);
            title = team.getTitle();
            // Ancestor titles are compared ignoring case, so "qa" collides with "QA".
            if (teamName.equalsIgnoreCase(title)) {
                throw new InvalidTeamException("Attempt to create a duplicate team.");
            }
            parentId = team.getParentTeamId();
        }

    }

    /**
     * For an edit, the new name must clash neither with any ancestor nor with any team in the
     * supplied descendant list.
     */
    public void validateHierarchyForEdit(Iterable<Team> teamChildHeirarchyList, String teamId, String teamName,
            String parentId) throws NoSuchObjectException, InvalidTeamException {
        String childTeamRowTitle = null;
        validateHierarchy(teamName, parentId);
        // The descendant teams are converted to TeamRow entries, and their titles are checked
        // case-insensitively, one by one.
        TeamList<TeamRow> innerList = TeamDataConverter.convertToTeamList(teamChildHeirarchyList);
        for (int i = 0; i < innerList.size(); i++) {
            TeamRow childTeamRow = innerList.get(i);
            childTeamRowTitle = childTeamRow.getTitle();
            if (teamName.equalsIgnoreCase(childTeamRowTitle)) {
                throw new InvalidTeamException("Attempt to create a duplicate team.");
            }
        }
    }
}
