package com.galroto.ctf.core.ejb;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IProject;
import com.galroto.ctf.core.model.AncestorProject;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Project;
import com.jalvinex.sf.common.BadParameterException;
import com.jalvinex.sf.common.ChangeParentNotAllowedException;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.InvalidParentProjectException;
import com.jalvinex.sf.common.InvalidParentProjectIdException;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.common.ParentProjectPermissionDeniedException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.SelfParentException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.PostProcessorFilter;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectAdminsInfo;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.ExtraDetailedProjectList;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectStatus;
import com.jalvinex.sf.server.services.core.RemoveOnlyProjectAdminException;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;

import java.util.List;
import java.util.Set;

public interface ProjectHelper
{

	/**
	 * Checks projectTitle against existing titles for projectPath and reports a clash only by
	 * throwing ObjectAlreadyExistsException; a normal return means no clash was found. Calling it
	 * first lets a caller reject a duplicate title before any creation work starts. The create
	 * methods still declare the same exception, so this check does not replace handling it there.
	 */
	public void verifyUniqueTitle(ProjectPath projectPath, String projectTitle) throws ObjectAlreadyExistsException;

	/**
	* Creates a top level or sub-project project underneath a parent project. If creation of the
	* project fails then any transactions involved in creating the project are rolled back.
	*
	* @param parentProject - Can be null for top level projects (required if creating sub-projects)
	* @param title
	* @param description project description (optional)
	*
	* @return a ProjectDO reference
	* @exception BadParameterException if the project title does not meet the project naming
	* 	conventions or is reserved or a parent path is required
	 * @throws ObjectAlreadyExistsException
	 * @throws InvalidNameException
	 * @throws InvalidUsernameException
	 */
	public ProjectDO createProject(Project parentProject, String title,
		String description, String iconData, String projectVisibility) throws ObjectAlreadyExistsException, BadParameterException, InvalidUsernameException, InvalidNameException;

	/**
	 * Creates a top level or sub-project project underneath a parent project. If creation of the
	 * project fails then any transactions involved in creating the project are rolled back.<br>
	 * This method creates a project, but does NOT attempt to create the default project home page
	 * or associated folder. This is used in cases where more control over how default applications
	 * are installed is needed.
	 *
	 * @param parentProject - Can be null for top level projects (required if creating sub-projects)
	 * @param title
	 * @param description project description (optional)
	 *
	 * @return a ProjectDO reference
	 * @exception BadParameterException if the project title does not meet the project naming
	 * 	conventions or is reserved or a parent path is required
	 * @exception ObjectAlreadyExistsException
	 * @throws InvalidNameException
	 * @throws InvalidUsernameException
	 */
	public ProjectDO createProjectWithoutHomePage(Project parentProject,
		String title, String description, String iconData, String projectVisibility) throws ObjectAlreadyExistsException, BadParameterException, InvalidUsernameException, InvalidNameException;

	/**
	 * Creates a top level or sub-project project underneath a parent project. If creation of the
	 * project fails then any transactions involved in creating the project are rolled back and
	 * base transactions don't throw exceptions (rollback only).
	 *
	 * @param parentProject - Can be null for top level projects (required if creating sub-projects)
	 * @param title
	 * @param description project description (optional)
	 *
	 * @return a ProjectDO reference
	 * @exception InvalidNameException if the project title does not meet the project naming
	 * 	conventions
	 * @exception ObjectAlreadyExistsException if the project title is reserved (e.g. Image, Folder,
	 * 	etc) or a parent path is required
	 */
	public ProjectDO createBaseProject(Project parentProject, String title,
		String description, String projectVisibility) throws ObjectAlreadyExistsException, InvalidNameException;

	/**
	 * Creates a top level or sub-project project underneath a parent project. If creation of the
	 * project fails then any transactions involved in creating the project are rolled back and
	 * base transactions don't throw exceptions (rollback only).
	 *
	 * @param parentProject - Can be null for top level projects (required if creating sub-projects)
	 * @param title
	 * @param description project description (optional)
	 *
	 * @return a ProjectDO reference
	 * @exception InvalidNameException if the project title does not meet the project naming
	 * 	conventions
	 * @exception ObjectAlreadyExistsException if the project title is reserved (e.g. Image, Folder,
	 * 	etc) or a parent path is required
	 */
	public ProjectDO createBaseProject(Project parentProject, String title,
		String description, String projectVisibility, boolean useHomePage) throws ObjectAlreadyExistsException, InvalidNameException;

	/**
     * Creates a top level or sub-project project underneath a parent project. If creation of the
     * project fails then any transactions involved in creating the project are rolled back and
     * base transactions don't throw exceptions (rollback only).
     *
     * @param parentProject - Can be null for top level projects (required if creating sub-projects)
     * @param title
     * @param description project description (optional)
     *
     * @return a ProjectDO reference
     * @exception InvalidNameException if the project title does not meet the project naming
     * 	conventions
     * @exception ObjectAlreadyExistsException if the project title is reserved (e.g. Image, Folder,
     * 	etc) or a parent path is required
     */
    public ProjectDO createBaseProject(Project parentProject, String title,
        String description, String projectVisibility, boolean useHomePage, ProjectStatus projectStatus) throws ObjectAlreadyExistsException, InvalidNameException;

	/**
	 * Creates a top level or sub-project project underneath a parent project. If creation of the
	 * project fails then any transactions involved in creating the project are rolled back and
	 * base transactions don't throw exceptions (rollback only).
	 * <p>
	 * This method creates a project, but does NOT attempt to create the default project home page
	 * or associated folder. This is used in cases where more control over how default applications
	 * are installed is needed.
	 * </p>
	 *
	 * @see ProjectHelper#createBaseProject(Project, String, String, String)
	 **/
	public ProjectDO createBaseProjectWithoutHomePage(Project parentProject, String title,
		String description, String projectVisibility, boolean useTemplate) throws ObjectAlreadyExistsException, InvalidNameException;

	/**
	 * Creates a top level or sub-project project underneath a parent project. If creation of the
	 * project fails then any transactions involved in creating the project are rolled back and
	 * base transactions don't throw exceptions (rollback only).
	 * <p>
	 * This method creates a project, but does NOT attempt to create the default project home page
	 * or associated folder. This is used in cases where more control over how default applications
	 * are installed is needed.
	 * </p>
	 *
	 * @see ProjectHelper#createBaseProject(Project, String, String, String)
	 **/
	public ProjectDO createBaseProjectWithoutHomePage(Project parentProject, String title,
		String description, String projectVisibility, boolean useTemplate, boolean createDefaultFolders) throws ObjectAlreadyExistsException, InvalidNameException;

	/**
	 * Returns <code>true</code> if the user with
	 * <code>username</code> is a member of the project <code>project</code>
	 * @throws InvalidUsernameException
	 */
	public boolean isProjectMember(Project project, String username) throws InvalidUsernameException;

	/**
	 * Returns <code>true</code> if the user with
	 * <code>userKey</code> is a member of the project <code>project</code>
	 */
	public boolean isProjectMember(Project project, UserKey userKey);

	/**
	 * Removes the parent links of the project with this id, the reverse of addProjectParent. An
	 * unknown id is reported as InvalidProjectIdException, not NoSuchObjectException.
	 * ParentRoleUsedInChildProjectsException reports that a parent's role is still used in child
	 * projects; addProjectParent and every deleteProject form declare the same exception. This
	 * method also declares RBACPermissionDeniedException, whereas addProjectParent reports its
	 * permission failure as ParentProjectPermissionDeniedException.
	 */
	public void removeProjectParents(String projectId)
		throws InvalidProjectIdException, RBACPermissionDeniedException,
		ParentRoleUsedInChildProjectsException;

	/**
	 * Associates a child project with a parent project.
	 **/
	public void addProjectParent(String childProjectId, String parentProjectId) throws SelfParentException, InvalidParentProjectException, ParentProjectPermissionDeniedException,
			InvalidProjectIdException, InvalidParentProjectIdException, ChangeParentNotAllowedException, ParentRoleUsedInChildProjectsException;
	/**
	 * Adds <code>username</code> to a projects membership
	 *
	 * @param project The project
	 * @param username The user being added
	 * @throws InvalidUsernameException If <code>username</code> does not exist
	 * @throws RBACPermissionDeniedException If the current user is not allowed to invite the user
	 * to the project
	 */
	public void addProjectMember(Project project, String username)
		throws InvalidUsernameException, RBACPermissionDeniedException;

	/**
	 * Remove the activeStatus attribute of a particular project member
	 *
	 * @param project The project - must be valid.
	 * @param loginName The member to remove the active status from
	 * @throws InvalidUsernameException
	 * @throws RemoveOnlyProjectAdminException
	 **/
	 public void removeProjectMember(Project project, String loginName) throws InvalidUsernameException, RemoveOnlyProjectAdminException;

	 /**
	 * Remove the project membership of a particular user.
	 *
	 * @param project
	 *            The project
	 * @param loginName
	 *            The login name of the user
	 * @throws InvalidUsernameException
	 **/
	 public void removeProjectMemberForced(Project project, String loginName) throws InvalidUsernameException;

	/**
	* This method returns the list groups assigned to the project.
	* Postconditions:
	* - membership is populated for group members
	**/
	public GroupList getProjectGroups(Project project);

	/**
	 * This method returns the groups of the project, specifying the filter to use.
	 * <p>
	 * See the <code>Filter</code> object for details.
	 * </p>
	 * @param project The project the groups are part of
	 * @param filter what to filter by
	 * @return All the groups of the project that match the <code>filter</code>.
	 * @throws SearchQuerySyntaxException Indicates problem with the query defined in filter.
	 **/
	public GroupList getProjectGroups(Project project, Filter filter)
		throws SearchQuerySyntaxException;

	/**
	 * This method returns the list groups assigned to the project.
	 *
	 * @param project The project whose groups we want
	 * @param enabled
	 *             if <code>true</code>, find only enabled groups, otherwise find all
	 **/
	public GroupList getProjectGroups(Project project, boolean enabled);

	/**
	 * Method to return all members in a project.
	 * <p>
	 * Postconditions:
	 * </p>
	 * <ul>
	 * <li>memberships will not be populated for the project, user and role lists</li>
	 * <li>the project, user and role lists will be populated</li>
	 * </ul>
	 *
	 **/
	public ProjectMemberList getProjectMembers(Project projectPath);

	/**
	 * Method to return all members in a project.
	 * <p>
	 * Postconditions:
	 * </p>
	 * <ul>
	 * <li>memberships will not be populated for the project, user and role lists</li>
	 * <li>the project, user and role lists will be populated</li>
	 * </ul>
	 *
	 * @param projectPath The project to get all members for.
	 * @param enabled
	 *    If <code>true</code> restrict returned members to those that are
	 *    still enabled and active.
	 *
	 **/
	public ProjectMemberList getProjectMembers(Project projectPath, boolean enabled);

	/**
	 * Method to return all members in a project matching the filter.
	 *
	 * @param projectPath The project to get all members for.
	 * @param filter Specify conditions for the search query.
	 * @throws SearchQuerySyntaxException
	 *            Indicates problem with the query defined in filter.
	 **/
	public ProjectMemberList getProjectMembers(Project projectPath, Filter filter) throws SearchQuerySyntaxException;

	/**
	 * Method to return all members in a project matching the filter.
	 *
	 * @param projectPath The project to get all members for.
	 * @param filter Specify conditions for the search query.
	 * @param enabledOnly
	 *            if set to true, only active project members will be returned
	 * @throws SearchQuerySyntaxException
	 *            Indicates problem with the query defined in filter.
	 **/
	public ProjectMemberList getProjectMembers(Project projectPath, Filter filter, boolean enabledOnly)
		throws SearchQuerySyntaxException;

	/**
	 * Method to return all members in a project. The list is paged using [0, maxRecords] and the
	 * number of overall rows matching this incoming filter, provided enabledOnly is true, is
	 * available in the return type
	 *
	 * <p>
	 * Postconditions:
	 * </p>
	 * <ul>
	 * <li>memberships will not be populated for the project, user and role lists</li>
	 * <li>the project, user and role lists will be populated</li>
	 * </ul>
	 *
	 * @param projectPath
	 *            The project to get all members for.
	 * @param filter
	 *            Specify conditions for the search query.
	 *            The field names for user attributes would typically be in the format of
	 *            UserDO.[fieldname], all field names must
	 *            be in their entirety, Ex. "UserDO.firstName" or "UserDO.loginName".  Contains
	 *            and Not-Contains are fuzzy matches, they are case insensitive, if ?am is
	 *            specified "pam", "sam", "tam", "sam2" all match it.
	 *            Equals, Not-Equals must be exact matches, this search is also case insensitive.
	 * @param enabledOnly
	 *            if set to true, only active project members will be returned else this search
	 *            will return all active and inactive project members
	 * @param row
	 *            The first row to be displayed.
	 * @param maxRecords
	 *            The number of records to display
	 * @return
	 *            All members in the project as page with number of rows matching this incoming
	 *            filter, provided enabledOnly is true will be available in the return type
	 * @throws SearchQuerySyntaxException
	 *            Indicates problem with the query defined in filter.
	 *
	 **/
	public ProjectMemberList getProjectMembers(Project projectPath,
		Filter filter, boolean enabledOnly, int row, int maxRecords) throws SearchQuerySyntaxException;

	/**
	 * Method to return the posters of a project restricted to the given statuses.
	 *
	 * @param projectPath The project
	 * @param statuses The statuses to restrict to
	 *
	 * @return A UserList based on the query parameters
	 */
	public UserList getProjectPosters(Project projectPath, String[] statuses);



	/**
	 * Method to return all members of a project matching the filter and also return all users that created an item.
	 *
	 * <p>
	 * Preconditions:  None
	 * </p>
	 * <p>
	 * Postconditions:
	 * </p>
	 * <ul>
	 * <li>If no match, the list will be null</li>
	 * </ul>
	 *
	 * @param folderPath a folder
	 * @param filter A filter for the project member list
	 * @param enabledOnly Whether or not to only search for enabled users
	 *
	 * @return A ProjectMemberList based on the query parameters
	 */
	public ProjectMemberList getProjectMembersAndItemCreators(Folder folderPath, Filter filter, boolean enabledOnly);

	/**
	 * Get a list of project admins from all child projects of the specified project
	 **/
	public UserList getProjectsProjectAdmins(ProjectKey projectKey) throws NoSuchObjectException;

	/**
	 * Method to return all members of a project matching the filter and also return all users that editted an item.
	 *
	 * <p>
	 * Preconditions: None
	 * </p>
	 * <p>
	 * Postconditions:
	 * </p>
	 * <ul>
	 * <li>If no match, the list will be null.</li>
	 * </ul>
	 *
	 * @param folderPath a folder
	 * @param filter A filter for the project member list
	 * @param enabledOnly Whether or not to only search for enabled users
	 *
	 * @return A ProjectMemberList based on the query parameters
	 */
	public ProjectMemberList getProjectMembersAndItemEditors(Folder folderPath, Filter filter,	boolean enabledOnly);

	/**
	 * Method to return all members of a project matching the filter and also return all users that created a sub folder of this folder.
	 *
	 * <p>
	 * Preconditions: None
	 * </p>
	 * <p>
	 * Postconditions:
	 * </p>
	 * <ul>
	 * <li>If no match, the list will be null</li>
	 * </ul>
	 *
	 * @param folderPath a folder
	 * @param filter A filter for the project member list
	 * @param enabledOnly Whether or not to only search for enabled users
	 *
	 * @return A ProjectMemberList based on the query parameters
	 */
	public ProjectMemberList getProjectMembersAndFolderCreators(Folder folderPath, Filter filter,	boolean enabledOnly);

	/**
	 * Get list of all projects, to which the user
	 * has the given permission.
	 *
	 * @return Return list of projects.
	 *
	 * @throws RBACPermissionDeniedException If the loginname
	 * calling this method is the anonymous project member.
	 */
	public ProjectList getProjectListForUser(String loginName,
		String permission) throws RBACPermissionDeniedException, InvalidUsernameException;

	/**
	 * Filtered get list of all projects, to which the project member
	 * has the given permission.
	 *
	 * @param loginName
	 *            The login name of the project member.
	 * @param permission
	 *            The name of the API permission.
	 * @param useParentRoles
	 * 			  Should we get projects where the user has the permission to the parent project only?
	 * @param filter
	 *            Specify conditions for the search query.
	 *            The field names of project would typically be in the format of
	 *            Project.[fieldname], all field names must
	 *            be in their entirety, Ex. "Project.title". The filter pattern should be
	 *            ProjectList.*OPERATION*.Project.[fieldname] where the *OPERATION* can be EQUAL, NOT_EQUAL, CONTAINS, NOT_CONTAINS. Ex:
	 *            ProjectList.CONTAINS.Project.title. Similarly the filter pattern for ProjectMemberList is
	 *            ProjetMemberList.*OPERATION*.ProjectMember.[fieldname] and for UserList is
	 *            UserList.*OPERATION*.User.[fieldname]
	 * @return A list of projects
	 * @throws RBACPermissionDeniedException
	 *             If the loginname
	 *             calling this method is the anonymous project member.
	 * @throws SearchQuerySyntaxException
	 *            Indicates problem with the query defined in filter.
	 */
	public ProjectList getProjectListForUser(String loginName,
		String permission, boolean useParentRoles, Filter filter)
		throws RBACPermissionDeniedException, InvalidUsernameException, SearchQuerySyntaxException;

	/**
	 * Method to return all members of a project and also return all assigned members of the folder.
	 * <p>
	 * Preconditions: None
	 * </p>
	 * <p>
	 * Postconditions:
	 *   If no match, the list will be null
	 * </p>
	 *
	 * @param folderPath a folder
	 * @param enabledOnly Whether or not to only search for enabled users
	 *
	 * @return A UserList based on the query parameters
	 */
	public UserList getProjectMembersAndAssignedMembers(Folder folderPath, boolean enabledOnly);

	/**
	 * Get list of all projects, to which the user
	 * has the given permission.
	 *
	 * @return Return list of projects.
	 *
	 * @throws RBACPermissionDeniedException If the loginname
	 * calling this method is the anonymous project member.
	 */
	public ProjectList getProjectListForUser(String loginName,
		String permission, boolean includeUnauthenticatedOperations)
		throws RBACPermissionDeniedException, InvalidUsernameException;

	/**
	 * Filtered get list of all projects, to which the project member
	 * has the given permission.
	 *
	 * @param loginName
	 *            The login name of the project member.
	 * @param permission
	 *            The name of the API permission.
	 * @param includeUnauthenticatedOperations
	 *            Whether or not to include unauthenticated operations
	 * @param filter
	 *            Specify conditions for the search query.
	 * @param enabledOnly
	 *            Whether or not to only search for enabled entities
	 * @return A list of projects
	 * @throws RBACPermissionDeniedException
	 *             If the loginname
	 *             calling this method is the anonymous project member.
	 * @throws SearchQuerySyntaxException
	 *            Indicates problem with the query defined in filter.
	 */
	public ProjectList getProjectListForUser(String loginName, String permission,
			boolean includeUnauthenticatedOperations, Filter filter, boolean enabledOnly)
			throws RBACPermissionDeniedException, InvalidUsernameException, SearchQuerySyntaxException;

	/**
	 * Return a list of all projects, both enabled and disabled
	 *
	 * @param username The user login name
	 * @return Return list of projects or an empty project list.
	 **/
	public ProjectList getUserProjects(String username) throws InvalidUsernameException;

	/**
	 * Return a list of all projects, both enabled and disabled
	 *
	 * @param userPath The user login name
	 * @param includeDescendants Include descendants of project.
	 * @return Return list of projects or an empty project list.
	 **/
	public ProjectList getUserProjects(String userPath,
		boolean includeDescendants) throws InvalidUsernameException;

	/**
	 * Return a list of all projects, both enabled and disabled
	 *
	 * @param userPath The user login name.
	 * @return Return list of projects or an empty project list.
	 **/
	public ProjectList getUserProjects(String userPath, boolean useProjectHierarchy,
		boolean shouldFilter) throws InvalidUsernameException;

	/**
	 * Return all the projects the specified user is a member of.
	 *
	 * @param userPath The user login name, blank if current login name
	 * @param useProjectHierarchy set to true if project hierarchy should be included
	 * @param shouldFilter set to true if the result should be project access permission filtered
	 * @param enabledOnly set to true if only active projects should be returned.
	 *
	 * @return Return list of projects or an empty project list.
	 **/
	public ProjectList getUserProjects(String userPath, boolean useProjectHierarchy,
     	boolean shouldFilter, boolean enabledOnly) throws InvalidUsernameException;

	/**
	 *  Get a list of projects of a user
	 *
	 * @param loginName
	 *
	 * @return Return list of projects
	 */
	public ProjectList getProjectsForUser(String loginName) throws InvalidUsernameException;

	/**
	 *  Get a list of projects of a user
	 *
	 * @param loginName
	 * @param enabledOnly
	 *             if <code>true</code>, find only enabled projects, otherwise find all
	 *
	 * @return Return list of projects
	 */
	public ProjectList getProjectsForUser(String loginName, boolean enabledOnly) throws InvalidUsernameException;

	/**
	 * Get a list of full project paths for all projects a user has access permission to
	 *
	 * @param userDO
	 *
	 * @return a list of all virtual project path of which the user is a member
	 */
	public Set<String> getAllProjectPathsForUser(UserDO userDO);

	/**
	 * Find the project for the <code>projectPath</code>.
	 **/
	public Project getProjectLocal(ProjectPath path);

	/**
	 * get project key from project path object
	 * @param path
	 * @return
	 */
	public ProjectKey getProjectKey(ProjectPath path);

	/**
	 * Find the project by primary key,
	 * throw NoSuchObjectException if not found.
	 **/
	public Project getProjectLocal(ProjectKey projectKey) throws NoSuchObjectException;

	/**
	* This method returns the full project path corresponding to the project.
	*
	 **/
	public ProjectPath getProjectPath(IProject iProject);

	/**
	* This method returns the hydrated ProjectPath corresponding to the projectKey.
	*
	* @exception NoSuchObjectException If a project specified by projectKey does not exist
	**/
	public ProjectPath getProjectPath(ProjectKey projectKey) throws NoSuchObjectException;

	/**
	 * Method to return a projectDO with the specified projectDO key.
	 *
	 * @param projectKey
	 * @return The projectDO
	 * @throws NoSuchObjectException
	 *
	 **/
	public ProjectDO getProjectData(ProjectKey projectKey)
		throws NoSuchObjectException;
	/**
	 * Method to return a projectDO with the specified projectDO key.
	 *
	 * @param projectKey
	 * @param hydrateFilePath
	 *            If <code>true</code> the <code>FilePath</code> objects associated with the
	 *            <code>Content</code> objects will be populated with location information.
	 * @param hydrateSubProjects
	 *             If <code>true</code> the IDs of sub-projects will be populated in the returned
	 *             {@link ProjectDO}.  Else it will NOT be populated.
	 * @return The projectDO
	 * @throws NoSuchObjectException
	 *
	 **/
	public ProjectDO getProjectData(ProjectKey projectKey, boolean hydrateFilePath, boolean hydrateSubProjects)
		throws NoSuchObjectException;

	/**
	 * Get the data for a projectDO
	 *
	 * @param project The project whose data is required.
	 * @return The projectDO.
	 */
	public ProjectDO getProjectData(Project project);

	/**
	 * Filtered, detailed counterpart of getSubprojectList(ProjectKey): it returns a
	 * DetailedProjectList instead of a ProjectList. The filter is treated as a search query, so a
	 * malformed filter raises SearchQuerySyntaxException. An unknown projectKey raises
	 * NoSuchObjectException, and a caller without access raises RBACPermissionDeniedException.
	 */
	public DetailedProjectList getDetailedSubprojectList(ProjectKey projectKey, Filter filter) throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException;

	/**
	 * Get the number of immediate child projects of a particular project
	 *
	 * @param projectKey
	 * @return
	 * @throws NoSuchObjectException
	 */
	public int getSubprojectCount(ProjectKey projectKey) throws NoSuchObjectException, RBACPermissionDeniedException;

	/**
	 * Get a list of all full project paths being the project's path
	 * and all its descendant's paths.
	 *
	 * @param projectKey project id
	 * @return List containing all child projects
	 * @throws NoSuchObjectException
	 */
	public List<String> getAllChildProjectPaths(ProjectKey projectKey) throws NoSuchObjectException;

	/**
	 * Get a list of all full project paths being the project's path
	 * and all its descendant's paths.
	 *
	 * @param projectPath
	 * @return
	 * @throws NoSuchObjectException
	 */
	public List<String> getAllChildProjectPaths(ProjectPath projectPath) throws NoSuchObjectException;

	/**
	 * Get a list of all full project IDs being the projectKey projectKey
	 * and all its descendant's projectKeys.
	 *
	 * @param projectKey
	 * @throws NoSuchObjectException
	 */
	public List<String> getAllChildProjectIds(ProjectKey projectKey) throws NoSuchObjectException;

	/**
	 * Get a list of all projects that are descendents of this project.
	 *
	 * @param projectKey project id
	 * @return List containing all child projects
	 * @throws NoSuchObjectException If the project does not exist.
	 *
	 **/
	public ProjectList getAllDescendants(ProjectKey projectKey) throws NoSuchObjectException;

	/**
	 * Get the project hierarchy from an existing ProjectKey.
	 *
	 * @param projectKey
	 *            project id
	 * @return project hierarchy list
	 * @throws NoSuchObjectException
	 *             If the project does not exist.
	 **/
	public List<String> getAllAncestors(ProjectKey projectKey) throws NoSuchObjectException;

	/**
	 * Get a list of full project paths of all projects below this project, which
	 * the current user can browse.
	 *
	 * @throws NoSuchObjectException If a project specified by projectKey does not exist
	 **/
	public ProjectList getSubprojectList(ProjectKey projectKey) throws NoSuchObjectException, RBACPermissionDeniedException;

	/**
	 * Get a list of full project paths for the direct descendant projects of the project
	 * to which the caller has read access.
	 *
	 * @param projectKey
	 * @param enabledOnly
	 *            if <code>true</code>, find only enabled subprojects, otherwise return both
	 *            enabled and disabled subprojects
	 * @throws NoSuchObjectException If a project specified by projectKey does not exist
	 **/
	public ProjectList getSubprojectList(ProjectKey projectKey, boolean enabledOnly) throws NoSuchObjectException, RBACPermissionDeniedException;

	/**
	 * Get deep list of subprojects of a project to which the caller has read access.
	 *
	 * @param projectKey Project to get subprojects for
	 * @param depth The depth to go down.
	 * @throws NoSuchObjectException If a project specified by projectKey does not exist
	 **/
	public ProjectList getSubprojectList(ProjectKey projectKey, int depth) throws NoSuchObjectException, RBACPermissionDeniedException;

	/**
	 * Method to set this projectDO.
	 *
	 * @param project The project whose data is set.
	 * @param projectData This is a reference to the new projectDO.
	 */
	public void setProjectData(Project project, ProjectDO projectData) throws VersionMismatchException;

	/**
	 * This method deletes a project and all its contained items synchronously.
	 *
	 * @param project The project to delete
	 * @param includeSubProject Delete the subprojects as well
	 **/
	public void deleteProjectAndContainedItemsSynchronously(Project project,
			boolean includeSubProject) throws ParentRoleUsedInChildProjectsException,
			ChildProjectsFoundException;
	/**
	 * This method deletes a project and its children.
	 *
	 * @param project The project to delete
	 * @param includeSubproject Delete the subprojects as well
	 **/
	public void deleteProject(Project project, boolean includeSubproject,
			boolean rememberToBlowAwayArtifacts, boolean failIfOutgoingReferences)
			throws ParentRoleUsedInChildProjectsException, ChildProjectsFoundException;

	/**
	 * This method deletes a project.
	 *
	 * @param project The project to delete
	 **/
	public void deleteProject(Project project) throws
			ParentRoleUsedInChildProjectsException, ChildProjectsFoundException;

	/**
	 * This method deletes a project and optionally its children.
	 *
	 * @param project The project to delete
	 * @param includeSubproject Delete the subprojects as well
	 **/
    public void deleteProject(Project project, boolean includeSubproject)
            throws ParentRoleUsedInChildProjectsException,
            ChildProjectsFoundException;

	/**
	 * Returns List of projects to which the user has VIEW permissions.
	 *
	 * @throws RBACPermissionDeniedException If caller not authenticated
	 * @throws SearchQuerySyntaxException
	 * 	 Indicates problem with the query defined in filter.
	 **/
	public ProjectList getProjectList(Filter filter) throws SearchQuerySyntaxException, RBACPermissionDeniedException;
	/**
	 * Returns List of projects to which the user has VIEW permissions.
	 *
	 * @throws RBACPermissionDeniedException If caller not authenticated
	 * @throws SearchQuerySyntaxException
	 * 	 Indicates problem with the query defined in filter.
	 **/
	public ProjectList getProjectList(Filter filter, boolean includeUnauthenticatedOperations) throws SearchQuerySyntaxException, RBACPermissionDeniedException;

	/**
	 * Returns List of projects to which the project member has VIEW permissions.
	 **/
	public ProjectList getNoDetailProjectList(Filter filter) throws SearchQuerySyntaxException, RBACPermissionDeniedException ;

    /**
     * Returns List of projects to which the member has VIEW permissions.
     *
     * @throws RBACPermissionDeniedException If caller not authenticated
     * @throws SearchQuerySyntaxException
     * 	 Indicates problem with the query defined in filter.
     **/
	public DetailedProjectList getDetailedProjectList(Filter filter, boolean includeUnauthenticatedOperations)
		throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    /**
     * Returns List of projects to which the project member has VIEW permissions.
     *
     * @throws RBACPermissionDeniedException If caller not authenticated
     * @throws SearchQuerySyntaxException
     * 	 Indicates problem with the query defined in filter.
     **/
	public DetailedProjectList getDetailedProjectList(Filter filter, boolean includeUnauthenticatedOperations, boolean showEnabledProjectOnly)
		throws SearchQuerySyntaxException, RBACPermissionDeniedException;

	/**
	 * Get a list of all projects that the specified project member has
	 * the specified permission to. Scope is used to limit the list of projects.
	 *
	 * @param projectMemberKey The loginName to check permissions on
	 * @param operation The operation to check
	 * @param scope The fully qualified project path to limit the scope in.
	 * @return A List of projects matching the restrictions.
	 **/
	public ProjectList getProjectsForOperation(String projectMemberKey, Operation operation, String scope) throws InvalidUsernameException;

	/**
	 * Searches projects and categories in one call, taking a separate filter for each and
	 * returning both kinds of result in one ExtraDetailedProjectList. Unlike
	 * getExtraDetailedProjectList, it takes no category path to search under, and both filters are
	 * plain Filter rather than PostProcessorFilter. A malformed query in either filter raises
	 * SearchQuerySyntaxException.
	 */
	public ExtraDetailedProjectList searchProjectsAndCategories(Filter projectFilter, Filter categoryFilter) throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException;

	/**
	 * This method returns a ExtraDetailedProjectList, which contains all visible immediate child
	 * projects and subcategories, which match the child project filter and substcategory filter.
	 *
	 * @param categoryPath Return all categories and projects, which are immediate children of this categoryPath.
	 * @param nonMemberViewCategoryPaths Any category or a subtree of a category, which is in this list, will be returned even if the current
	 *     user is not a member of that category.
	 * @param childProjectFilter Filter for immediate child projects of categoryPath.
	 * @param childCategoryFilter Filter for immediate child categories of categoryPath.
	 * @return The category, all the subcategories and all the child projects of category.
	 * @throws NoSuchObjectException Category not found.
	 * @throws RBACPermissionDeniedException Current user has no view category permission.
	 * @throws SearchQuerySyntaxException Invalid filter.
	 */
	public ExtraDetailedProjectList getExtraDetailedProjectList(FolderPath categoryPath, FolderPath[] nonMemberViewCategoryPaths, Filter childProjectFilter, PostProcessorFilter childCategoryFilter)
		throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException;

	/**
	 * This method checks if the project with the projectPath exists.
	 * @param projectPath
	 * @return
	 */
	public boolean doesProjectExist(ProjectPath projectPath);

	/**
	 * this is used to setup the default project structure for a new Sourceforge installation.
	 *
	 */
	public void initializeProjectHierarchy();

	/**
	 * Check if this project is the sub project of the other project
	 */
	public boolean isSubProject(Project parentProject, Project childProject);

	/**
	 * Check if this project is the child project of the other project
	 */
	public boolean isChildProject(Project parentProject, Project childProject);

	/**
	 * Enable an application in a project
	 */
	public void enableApplication(Project project, String applicationName);

	/**
	 * Create a default page for a particular project
	 */
	public void createDefaultProjectHome(ProjectDO projectDO, boolean createHomePage);

	/**
	 * Enable all the applications for this project that are not already enabled.
	 * @throws NoSuchObjectException
	 *             if the project referenced does not exist
	 */
	public void enableAllApplications(ProjectKey projectKey) throws NoSuchObjectException;

	/**
	 * Disable an application in a project
	 */
	public void disableApplication(Project project, String applicationName);

	/**
	 * List the restricted members of a project.
	 **/
	public List listRestrictedMembers(ProjectKey projectKey);

	/**
	 * List the activeRestrictedMembers of a project.
	 * @return a list of activeRestrictedMembers
	 */
	public List listActiveRestrictedMembers(ProjectKey projectKey);

	/**
	 * Returns the ancestors of path as a PathList. It accepts the general Path type rather than
	 * ProjectPath. getAllAncestors(ProjectKey) returns ids as strings and declares
	 * NoSuchObjectException; this method declares no checked exception.
	 */
	public PathList listAncestors(Path path);

	/**
	 * Returns a NamedValues structure with the keys being the project ids and the values the project hierarchies for these projects.
	 */
	public NamedValues getProjectsHierarchy(List projects);

	/**
	 * For a project Id return the string that displays the hierarchy for that project.
	 */
	public String getProjectHierarchy(String projectId);

	/**
	 * Companion of getProjectHierarchy(String). Both take a project id, but this one returns the
	 * hierarchy as a DataList instead of a single display string. Neither declares a checked
	 * exception for an unknown id.
	 */
	public DataList getProjectHierarchyPathDataList(String projectId);

	/**
	 * Getter for the immediate parent project of a given project
	 *
	 * @param projectId the ID of the project to query
	 * @return the primary immediate parent ID or null if this is a root project
	 */
	public String getPrimaryParent(String projectId);

	/**
	 * Looks up project admins for a whole list of projects in one call and returns them together
	 * in a ProjectAdminsInfo. The list is raw, so the compiler does not check what its elements
	 * are. getProjectsProjectAdmins(ProjectKey) instead covers the child projects of a single
	 * project and declares NoSuchObjectException.
	 */
	public ProjectAdminsInfo getProjectAdmins(List projects);

	/**
	 * Getter for the immediate parents project of a given project
	 *
	 * @param projectId the ID of the project to query
	 * @return the immediate parent IDs
	 */
	public List getPrimaryParents(String projectId);

	/**
	 * Sets the current quota value for this project,
	 * in bytes.
	 *
	 * @param projectKey
	 * @param quota
	 * @throws NoSuchObjectException
	 * @throws RBACPermissionDeniedException
	 **/
	public void setProjectQuota(ProjectKey projectKey, long quota) throws NoSuchObjectException, RBACPermissionDeniedException;

	/**
	 * Gets the latest quota - see setProjectQuota.
	 *
	 * @param projectKey
	 * @return
	 * @throws NoSuchObjectException if the project referenced does not exist
	 *
	 **/
	public long getProjectQuota(ProjectKey projectKey) throws NoSuchObjectException;

	/**
	 * Returns list of projects to which the project member has VIEW permissions that are allowed to be parents
	 * to the specified project.
	 **/
	public DetailedProjectList getPotentialParentProjects(Project project, Filter filter) throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException;


	/**
	 * Set up the Source Forge Project
	 */
	public void initializeSourceForge();

	/**
	 * Migrates existing projects in the database
	 * to use a project page instead.
	 */
	public void migrateProjectsToUseProjectPages();

	/**
	 * Set the created by attribute for a projectDO, which has none.
	 */
	public void setCreatedByUser(String username);

	/**
	 * Find a ID for a projectDO which doesnt match any other ID
	 */
	public String findNewId(String oldId, String projectPath);


	/**
	 * Single-argument counterpart of findNewId: only projectId is passed, with no baseId.
	 */
	public String findNewIdWithoutProject(String projectId);

	/**
	 * Migrates remote publish targets to the current format
	 */
	public void migrateRemotePublishing();

	/**
	 * Retrieve all parents of a project.
	 *
	 * @param projectId
	 *            the ID of the project
	 * @param useAncestorTable
	 *            whether to use the ancestor table
	 * @return the list of parents; may be empty
	 */
	public List getAllParents(String projectId, boolean useAncestorTable);


	/**
	 * Creates the AncestorProject that links project to parentProject and returns it. Both arguments
	 * are Project, so swapping them still compiles but links the pair the other way round.
	 * parentType is passed separately from the two Project objects.
	 */
	public AncestorProject createAncestorProject(Project project, Project parentProject, String parentType);

}
