package com.galroto.ctf.scm.ejb.impl;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.scm.model.AuthorizedKeys;
import com.galroto.ctf.scm.repository.AuthorizedKeysRepository;
import com.galroto.ctf.scm.repository.ScmRepository;
import com.galroto.ctf.scm.service.ScmAccessChangeEventPass;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.scm.CommitCountQuery;
import com.jalvinex.sf.server.apps.scm.CommitListQuery;
import com.jalvinex.sf.server.apps.scm.RepositoryListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.fields.scm.RepositoryFields;
import com.jalvinex.sf.server.integration.scm.ManagedScmAdapter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.IntegrationAdapter;
import com.jalvinex.sf.server.services.integration.ScmAdapter;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.services.scm.CommitList;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRequestDO;
import com.jalvinex.sf.server.services.scm.RepositoryRequestList;
import com.jalvinex.sf.server.services.scm.RepositoryRequestRow;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.AuthorizedKeysKey;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Helper for SCM repositories, commits, repository requests and SCM adapter operations.
 */
@Dependent
public class ScmHelperBean {
    // ~ Instance Fields --------------------------------------------------------------------------

    @Inject
    private AuthorizedKeysRepository aKRepository;
    @Inject
    private ScmRepository scmRepo;

    @EJB
    private UserService userService;
    @EJB
    private CoreService coreService;
    @EJB
    private IntegrationService integrationService;
    @EJB
    private RequestApprovalService requestApprovalService;
    @EJB
    private MessagingService messagingService;
    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    @Inject
    private Logger smLogger;
    @Resource
    private EJBContext context;

    // ~ Methods ----------------------------------------------------------------------------------

    /**
     * Lists all the non-deleted repositories of a given external system.
     * 
     * @param systemId id of the adapter that owns the repository
     * @return List of repositories
     * @throws RBACPermissionDeniedException if user does not have permission to list repositories
     */
    public RepositoryList listRepositories(ExternalSystemKey systemId) throws
        RBACPermissionDeniedException {
    	RepositoryFields repository = new RepositoryFields();
        Query query = RepositoryList.getBaseQuery(repository);

        // Only repositories of the given system that are not marked deleted are returned.
        query.addWhere(new EqualityClause(query.getFieldElement("systemId"),
            0, systemId.getGuid()));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"),
            0, QueryConstants.BOOLEAN_FALSE));

        RepositoryList result = (RepositoryList) query.execute(new RepositoryList());
        return result;
    }

    /**
     * Lists all the non-deleted repositories of a given external system with detailed information.
     * 
     * @param systemId id of the adapter that owns the repository
     * @return List of repositories
     * @throws RBACPermissionDeniedException if user does not have permission to list repositories
     */
    public RepositoryList listRepositoriesDetailed(ExternalSystemKey systemId) throws
        RBACPermissionDeniedException {
        // The detailed information is added to the same list that listRepositories returned.
        RepositoryList result = listRepositories(systemId);
        appendDetailedRepositoryListInformation(result);
        return result;
    }

    /**
     * Lists all the repositories of a given project and a given external system.
     * 
     * @param projectPath path of the project holding the repository
     * @param systemId external system that owns the repository
     * @return List of repositories
     * @throws RBACPermissionDeniedException if the current user does not have access to list
     *         repositories
     */
    public RepositoryList listRepositories(ProjectPath projectPath, ExternalSystemKey systemId) throws
        RBACPermissionDeniedException {
        // Filters the repositories by both the project path and the system.
        RepositoryList result = RepositoryListQuery.executeQuery(projectPath, systemId);
        return result;
    }

    /**
     * Lists the repositories of a given project matching a filter, with detailed information.
     * 
     * @param projectPath path of the project holding the repository
     * @param filter filters restricting result set
     * @return List of repositories
     * @throws RBACPermissionDeniedException if the current user does not have access to list
     *         repositories
     * @throws SearchQuerySyntaxException if there was a syntax error in the filter
     */
    public RepositoryList listRepositoriesDetailed(ProjectPath projectPath, Filter filter) throws
        RBACPermissionDeniedException, SearchQuerySyntaxException {
        RepositoryList result = RepositoryListQuery.executeQueryWithMonitoring(projectPath, filter);
        appendDetailedRepositoryListInformation(result);
        return result;
    }

    /**
     * Lists the repositories of a given project with detailed information.
     * 
     * @param projectPath path of the project holding the repository
     * @return List of repositories
     * @throws RBACPermissionDeniedException if the current user does not have access to list
     *         repositories
     * @throws SearchQuerySyntaxException if there was a syntax error in the filter
     */
    public RepositoryList listRepositoriesDetailed(ProjectPath projectPath) throws
        RBACPermissionDeniedException, SearchQuerySyntaxException {
        RepositoryList result = RepositoryListQuery.executeQueryWithMonitoring(projectPath);
        appendDetailedRepositoryListInformation(result);
        return result;
    }

    /**
     * Lists the repositories the user has access to across the given projects.
     * 
     * @param projectKeyList the projects to list repositories for
     * @return List of repository rows
     * @throws RBACPermissionDeniedException if the current user does not have access to list
     *         repositories
     * @throws SearchQuerySyntaxException if there was a syntax error in the filter
     * @throws NoSuchObjectException if a project does not exist
     */
    public RepositoryList listCrossProjectRepositorySummary(List<ProjectKey> projectKeyList) throws
        RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {

        System.currentTimeMillis();

        // This local variable shadows the injected coreService field; the loop below uses the one
        // obtained from ServiceUtil.
        CoreService coreService = ServiceUtil.getCoreService();
        List<String> projectIdList = new ArrayList<String>();
        List<ProjectPath> projectPathList = new ArrayList<ProjectPath>();

        // Both lists are filled in the same order, so index i refers to the same project in each.
        // The batching below relies on that to cut matching sublists from both. A failing project
        // lookup stops the method before any query runs.
        for (ProjectKey projectKey : projectKeyList) {
            ProjectPath projectPath = coreService.getProjectPath(projectKey);
            projectIdList.add(projectKey.getGuid());
		    projectPathList.add(projectPath);
        }
        
        // Large project lists are queried in batches of this size
        final int SIZE = 1000;
        int currIndex = 0;
        RepositoryList result = new RepositoryList();

        // Lists of 1000 or more projects are split into batches of SIZE, one permission-checked
        // query per batch, with the rows appended in batch order. For example, 2500 projects run
        // three queries over indexes 0–1000, 1000–2000 and 2000–2500. Exactly 1000 projects take
        // this path as a single batch, and anything below 1000 takes the single-query branch.
        if (SIZE <= projectPathList.size()) {             
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("listCrossProjectRepositorySummary.. size of list = "
                    + projectPathList.size());
            }
            List <ProjectPath> projectPathSubList = null;
            List <String> projectIdSubList = null;
            while (currIndex < projectPathList.size()) {
                // The last batch is cut short at the list size so subList never goes past the end.
                // In the 2500 example, the third batch covers indexes 2000 to 2500 instead of 2000
                // to 3000.
                if (currIndex + SIZE > projectPathList.size()) {
                    projectPathSubList = projectPathList.subList(currIndex, projectPathList.size());
                    projectIdSubList = projectIdList.subList(currIndex, projectIdList.size());
                } else {
                    projectPathSubList = projectPathList.subList(currIndex, currIndex + SIZE);
                    projectIdSubList = projectIdList.subList(currIndex, currIndex + SIZE);            	
                }
                RepositoryFields repository = new RepositoryFields();
                Query query = RepositoryListQuery.getQueryWithPermission(projectPathSubList.toArray(new ProjectPath[projectPathSubList.size()]));
                // The project id restriction is added on top of the permission query built from
                // the same batch of paths, so each query sees only that batch's projects.
                InClause projectClause = new InClause(query.getFieldElement("projectId"), projectIdSubList);
                query.addWhere(projectClause);   
                // Each batch adds its rows to the one result list, so the caller gets a single
                // combined list.
                result.addAll((RepositoryList) query.execute(new RepositoryList()));
                currIndex = currIndex + SIZE; 
            }
        }
        
        else {
        		RepositoryFields repository = new RepositoryFields();
                Query query = RepositoryListQuery.getQueryWithPermission(projectPathList.toArray(new ProjectPath[projectPathList.size()]));
                InClause projectClause = new InClause(query.getFieldElement("projectId"), projectIdList);
                query.addWhere(projectClause);   
                // A single query covers the whole list here, and its list replaces the empty
                // result created above.
                result = (RepositoryList) query.execute(new RepositoryList());
        }
        
        return result;
    }

    /**
     * Lists the repositories the user has access to across the given projects, with detailed
     * information.
     * 
     * @param projectKeyList the projects to list repositories for
     * @return List of repository rows
     * @throws RBACPermissionDeniedException if the current user does not have access to list
     *         repositories
     * @throws SearchQuerySyntaxException if there was a syntax error in the filter
     * @throws NoSuchObjectException if a project does not exist
     */
    public RepositoryList listCrossProjectRepositorySummaryDetailed(List<ProjectKey> projectKeyList)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {
        RepositoryList result = listCrossProjectRepositorySummary(projectKeyList);
        appendDetailedRepositoryListInformation(result);
        return result;
    }

    /**
     * Returns a folder path for the given adapter and repository directory. The repository
     * directory should match the external identifier provided by the adapter when creating the
     * repository.
     * 
     * @param systemId the id of the adapter
     * @param repositoryDir the external id of the repository
     * @return FolderPath the id of the repository
     * @throws NoSuchRepositoryException if such a repository does not exist
     */
    public FolderPath getFolderPathFromRepositoryDirectory(ExternalSystemKey systemId, String repositoryDir) throws
        NoSuchRepositoryException {
        try {
            // The lookup returns two columns that form the folder path. A missing row is reported
            // with the system and directory that were searched.
            Object[] result = scmRepo.findFolderPathFromRepositoryDirectory(systemId.getGuid(), repositoryDir);
            return new FolderPath((String) result[0], (String) result[1]);
        } catch (NoResultException e) {
            throw new NoSuchRepositoryException(systemId, repositoryDir);
        }
    }

    /**
     * Lists all the commits from a given repository using a given filter.
     * 
     * @param repositoryPath path of the folder holding the repository
     * @param filters list of commit filters to restrict the results set, or null if not desired
     * @return List of commits
     * @throws RBACPermissionDeniedException if the user does not have access to list commits
     * @throws SearchQuerySyntaxException if there was a syntax error in the filter
     */
    public CommitList listCommits(FolderPath repositoryPath, Filter filters) throws
        RBACPermissionDeniedException, SearchQuerySyntaxException {
    	return CommitListQuery.executeQuery(repositoryPath, filters, -1, -1, 1);
    }

    /**
     * Lists all the commits from a given project using a given filter.
     * 
     * @param projectPath the path of the project for which the commit list is desired
     * @param filters list of commit filters to restrict the results set, or null if not desired
     * @param recursive if true, include commits for subprojects
     * @return List of commits
     * @throws RBACPermissionDeniedException if the user does not have access to list commits
     * @throws SearchQuerySyntaxException if there was a syntax error in the filter
     */
    public CommitList listCommits(ProjectPath projectPath, Filter filters, boolean recursive) throws
        RBACPermissionDeniedException, SearchQuerySyntaxException {
   
        	return CommitListQuery.executeQuery(projectPath, filters, recursive);
    }

    /**
     * Lists the specified number of the most recent commits in a repository.
     * 
     * @param repositoryPath path describing the repository for which to ret the newest commits
     * @param count how many commits are required
     * @return List of commits
     * @throws RBACPermissionDeniedException if not properly authorized for this
     * @throws SearchQuerySyntaxException if there was a syntax error in the filter
     */
    public CommitList listRecentCommits(FolderPath repositoryPath, int count) throws
        RBACPermissionDeniedException, SearchQuerySyntaxException {
        return CommitListQuery.executeQuery(repositoryPath, count, 1);
    }

    /**
     * Lists all the stats of the commits from a given project path using a given filter.
     * 
     * @param projectPath not null
     * @param filters list of commit filters to restrict the results set, or null if not desired
     * @param recursive whether to include subprojects
     * @return List of commits
     * @throws SearchQuerySyntaxException if there was a syntax error in the filter
     */
    public CommitList listCommitStatistics(ProjectPath projectPath, Filter filters,
        boolean recursive) throws SearchQuerySyntaxException {
        return CommitListQuery.executeQuery(projectPath, filters, recursive, 0);
    }

    /**
     * Returns the number of commits that satisfy a given filter.
     * 
     * @param repositoryPath path of the repository holding the commits
     * @param filters list of commit filters to restrict the results set, or null if not desired
     * @return number of commits that satisfy the filter
     * @throws RBACPermissionDeniedException if the user does not have access to list commits
     * @throws SearchQuerySyntaxException if there was a syntax error in the filter
     */
    public int countCommits(FolderPath repositoryPath, Filter filters) throws
        RBACPermissionDeniedException, SearchQuerySyntaxException {
        return CommitCountQuery.executeQuery(repositoryPath, filters);
    }

    /**
     * Returns the number of commits in a project that satisfy a given filter.
     * 
     * @param projectPath path of the project holding the commits
     * @param filters list of commit filters to restrict the results set, or null if not desired
     * @param recursive if true, sum over all subprojects
     * @return number of commits that satisfy the filter
     * @throws RBACPermissionDeniedException if the user does not have access to list commits
     * @throws SearchQuerySyntaxException if there was a syntax error in the filter
     */
    public int countCommits(ProjectPath projectPath, Filter filters, boolean recursive) throws
        RBACPermissionDeniedException, SearchQuerySyntaxException {
        return CommitCountQuery.executeQuery(projectPath, filters, recursive);
    }
    
    /**
     * Sets the user's password on every SCM system and notifies the user by email about the
     * servers that were synchronized.
     * 
     * @param username a username
     * @param password a cleartext password
     * @param cryptedPassword a crypted password
     * @throws InvalidUsernameException declared for callers; lookup failures are wrapped
     */
    public void setPassword(String username, String password, String cryptedPassword) throws
        InvalidUsernameException {
		// Every SCM system gets the new password, in list order. If a system cannot be found or is
		// invalid, a SfSystemException stops the loop, and systems earlier in the list keep the
		// new password. A server is listed in the email only when its adapter params hold a
		// non-empty HostName.
		List<ExternalSystem> systems = integrationService.listExternalSystems("SCM");
		List<String> scmServerList = new ArrayList<String>();
        for (Iterator iterator = systems.iterator(); iterator.hasNext();) {
            ExternalSystem externalSystemRow = (ExternalSystem) iterator.next();
            ExternalSystemKey systemId = new ExternalSystemKey(externalSystemRow.getId());
            try {
                // The cast assumes every system of type "SCM" yields a ScmAdapter; any other
                // adapter would fail here with a ClassCastException.
                ScmAdapter scmAdapter = (ScmAdapter) integrationService.getConnection(systemId);
                scmAdapter.setPassword(username, password, cryptedPassword);
                ExternalSystemDO externalSystemDO = integrationService.getExternalSystemData(systemId);
                NamedValues externalSystemParams = externalSystemDO.getAdapterParams();
                if (externalSystemParams != null) {
                	// The adapter params key "HostName" supplies the host shown next to the system
                	// title, as in "title (host)".
                	String hostName = externalSystemParams.get("HostName");
                	if (!StringUtil.isEmpty(hostName)) {
                		scmServerList.add(externalSystemDO.getTitle() + " (" + hostName + ")");
                	} 
                }
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } catch (ExternalSystemInvalidException e) {
                throw new SfSystemException(e);
            }
        }

		UserDO userData;
		try {
            // The user lookup runs after all adapters are updated, even when no email will be
            // sent. An invalid username is therefore reported as SfSystemException only after the
            // passwords have already changed.
            userData =  userService.getUserData(username, false, false);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
		// No email is sent when no system had a usable host name.
		if (scmServerList.size() > 0) {
			// This local map shadows the injected EJBContext field named context.
			Map context = new HashMap();
			context.put("username", username);
			context.put("scm_server_list", scmServerList);
	        
	        ConfigurationDO config = configurationHelperBean.getConfiguration();
	        // The hostedMode key is added only in hosted mode; otherwise the template sees no such
	        // key rather than a false value.
	        if (config.getIsHostedMode()) {
	        	context.put("hostedMode", Boolean.TRUE);
	        }
	        
        	try {
	        	// A disabled template only skips the email; the password changes made above stay
	        	// in place.
	        	messagingService.sendTemplatedSystemEmail(userData, "scm_user_password_synchronized", context);
	        } catch (TemplateDisabledException e) {
	        	// Do Nothing
	        }
	        
		}
    }

    /**
     * Lists all pending repository requests. Requests referring to an unknown user, project or
     * system are deleted.
     * 
     * @return list of requests pending
     */
    public RepositoryRequestList listRepositoryRequests() {
        // Fetch all requests of this type
        Collection pendingRequests = requestApprovalService.listRequests(
            RepositoryType.getType().getTypeString(), "Pending");

        // Convert into the columns we need
        RepositoryRequestList result = new RepositoryRequestList();
         result.setColumnNames(new String[] {"id", "title", "createdByUsername",
            "createdByFullName", "createdDate", "name", "system", "systemTitle", "project",
            "projectTitle", "comment"});

        // Building this list has side effects. A request whose creator, project or system cannot
        // be resolved is deleted instead of listed, so it will not appear in later calls either.
        for (Iterator iterator = pendingRequests.iterator(); iterator.hasNext();) {
            RepositoryRequestRow requestRow = new RepositoryRequestRow();
            RequestDO requestDO = (RequestDO) iterator.next();
            NamedValues requestData = requestDO.getRequestData();
            String createdBy = requestDO.getCreatedBy();
            User user;
            try {
                user = userService.getUserPOJOUsingCache(createdBy);
            } catch (InvalidUsernameException e) {
                // The request is deleted and the loop moves on to the next request without
                // touching project or system data.
                deleteRequest(requestDO.getId(), "Invalid Username - " + createdBy);
                continue;
            }
            ProjectPath projectPath = new ProjectPath((String)requestData.get("RepositoryProject"));
            
            // The project's existence is checked first, so a missing project leads to deletion in
            // the else branch. A NoSuchObjectException from getProjectData after this check is
            // treated as a system error instead.
            if (coreService.doesProjectExist(projectPath)) {

            ProjectKey projectKey = coreService.getProjectKey(projectPath);

            ProjectDO projectData;
            try {
                projectData = coreService.getProjectData(projectKey);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
            ExternalSystemKey systemKey = new ExternalSystemKey((String) requestData.get("RepositorySystem"));
            ExternalSystemDO systemDO;
            try {
                systemDO = integrationService.getExternalSystemData(systemKey);
            } catch (NoSuchObjectException e) {
                // An unknown system deletes the request, the same way an unknown creator does.
                deleteRequest(requestDO.getId(), "Invalid System Key - " + systemKey);
                continue;
            }
            // A row is added only after the creator, project and system have all been resolved.
            requestRow.setId(requestDO.getId());
            requestRow.setTitle((String) requestData.get("RepositoryTitle"));
            requestRow.setCreatedByUsername(createdBy);
            requestRow.setCreatedByFullName(user.getFullName());
            requestRow.setCreatedDate(requestDO.getCreatedDate());
            requestRow.setName((String) requestData.get("RepositoryName"));
            requestRow.setSystem((String) requestData.get("RepositorySystem"));
            requestRow.setSystemTitle(systemDO.getTitle());
            requestRow.setProject((String) requestData.get("RepositoryProject"));
            requestRow.setProjectTitle(projectData.getTitle());
            requestRow.setComment((String) requestData.get("Comment"));
            result.add(requestRow);
            } else {
                deleteRequest(requestDO.getId(), "Invalid Project Path - " + projectPath);
            }
        }
        return result;
    }
    
    /**
     * Returns all data for this repository request.
     * 
     * @param requestKey request to be returned
     * @return repository request data
     * @throws NoSuchObjectException if such request does not exist
     */
    public RepositoryRequestDO getRepositoryRequestData(RequestKey requestKey) throws
        NoSuchObjectException {
        // Unlike listRepositoryRequests, nothing is deleted here. An invalid creator becomes
        // SfSystemException, and the other lookup failures propagate as declared.
        RepositoryRequestDO result = new RepositoryRequestDO();
        RequestDO requestData = requestApprovalService.getRequestData(requestKey);
        NamedValues values = requestData.getRequestData();
        result.setId(requestData.getId());
        result.setComment((String) values.get("Comment"));
        result.setDescription((String) values.get("RepositoryDescription"));
        result.setName((String) values.get("RepositoryName"));
        result.setProjectPath(new ProjectPath((String) values.get("RepositoryProject")));
        result.setSystemId(new ExternalSystemKey((String) values.get("RepositorySystem")));
        result.setTitle((String) values.get("RepositoryTitle"));
        result.setCreatedByUsername(requestData.getCreatedBy());
        try {
            result.setCreatedByFullName(userService.getUserPOJOUsingCache(requestData.getCreatedBy()).getFullName());
            ProjectKey projectId = coreService.getProjectKey(result.getProjectPath());
            result.setProjectTitle(coreService.getProjectData(projectId).getTitle());
            result.setSystemTitle(integrationService.getExternalSystemData(result.getSystemId()).getTitle());
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        return result;
    }
	
	/**
	 * Stores the authorized keys of a user and writes them to every managed SCM adapter.
	 * @param username
	 * @param authorizedKeys
	 */
    public void createAuthorizedKeysFile(String username, String authorizedKeys) {
    	AuthorizedKeys keysLocal;	
    	try {
    		// An existing entry for the user has its keys overwritten. When findByUsername finds
    		// no row, a new entry is created with a newly generated key. The stored value is
    		// written before any adapter is contacted.
    		keysLocal = aKRepository.findByUsername(username);
    		keysLocal.setAuthorizedKeys(authorizedKeys);
    	}
    	catch (javax.persistence.NoResultException e1) {
        	aKRepository.create(TfKeyGenerator.generateOldWay(AuthorizedKeysKey.class), username, authorizedKeys);
		}
    	List<ExternalSystem> systems = integrationService.listExternalSystems("SCM");
        for (Iterator iterator = systems.iterator(); iterator.hasNext();) {
        	 ExternalSystem row = (ExternalSystem) iterator.next();
        	 ExternalSystemKey externalSystemKey = new ExternalSystemKey(row.getId());
        	 try {
        		 IntegrationAdapter adapter = integrationService.getConnection(externalSystemKey);
        		 // Only managed SCM adapters receive the authorized keys file; other SCM systems
        		 // are skipped without error.
        		 if (adapter instanceof ManagedScmAdapter){
        			 ManagedScmAdapter scmAdapter = (ManagedScmAdapter)adapter;
        			 scmAdapter.createAuthorizedKeysFile(username, authorizedKeys);
        		 }
        	 }
        	 catch (NoSuchObjectException e) {
        		 // The first system that cannot be resolved aborts the loop. The stored keys and
        		 // the files already written to earlier adapters remain.
        		 throw new SfSystemException(e);
        	 } catch (ExternalSystemInvalidException e) {
  		        throw new SfSystemException(e);     
        	 }
        }
    }

    /**
     * Returns the stored authorized keys of a user.
     * @param username
     * @return the keys, an empty string if none are set, or null if the user has no entry
     */
    public String getAuthorizedKeys(String username) {
    	try {
    		AuthorizedKeys keysLocal = aKRepository.findByUsername(username);
    		// A stored null is returned as an empty string, so null is reserved for users with no
    		// entry at all.
    		if (keysLocal.getAuthorizedKeys() == null) {
    			return "";
    		}
    		return keysLocal.getAuthorizedKeys();
    	}
    	catch (NoResultException e) {
    		// No entry for the user gives null, which callers can tell apart from an entry with
    		// empty keys.
    		return null;
    	}
    }

    /**
     * Asks the SCM adapter of the given system to synchronize the whole system.
     */
    public void synchronizeExternalSystem(ExternalSystemKey systemKey) throws
        NoSuchObjectException {
        ScmAdapter adapter;
            adapter = getScmAdapter(systemKey);
        adapter.synchronizeSystem();
    }


    /**
     * Asks the SCM adapter of the given system to synchronize one repository;
     * ScmLimitationException is declared for the adapter's limits.
     */
    public void synchronizeRepository(ExternalSystemKey systemId, RepositoryKey repositoryId) 

    		throws NoSuchObjectException, ScmLimitationException {

 		ScmAdapter adapter = getScmAdapter(systemId);
 		adapter.synchronizeRepository(repositoryId);

    }
	
	/**
	 * Site-wide role changes reach every SCM system with no pass filter, unlike handleUserEvent.
	 * The first lookup failure stops the loop with SfSystemException.
	 */
	public void handleSiteWideRoleMembershipEvent(RoleMembershipEvent event) {
		
		List<ExternalSystem> systems = integrationService.listExternalSystems("SCM");
		for (Iterator iterator = systems.iterator(); iterator.hasNext();) {
			ExternalSystem systemRow = (ExternalSystem) iterator.next();
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(systemRow.getId());
			try {
				ScmAdapter scmAdapter =
					(ScmAdapter) integrationService.getConnection(externalSystemKey);
				scmAdapter.handleSiteWideRoleMembershipEvent(event);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
	}
	
	// CVS systems are handled in the synchronous pass, all others in the asynchronous one
	private static boolean isScmAccessChangeEventPassRelevant(String adapterName, ScmAccessChangeEventPass pass) {
		// Every system belongs to exactly one pass, decided by an exact, case-sensitive match on
		// the adapter name "CVS". A user event is therefore handled once per system only if
		// callers run both passes.
		return (adapterName.equals("CVS") &&
				pass == ScmAccessChangeEventPass.Synchronous)
			|| (!adapterName.equals("CVS") &&
				pass == ScmAccessChangeEventPass.Asynchronous);
	}

	/**
	 * Forwards a user event to the SCM adapters that belong to the given pass. The first adapter
	 * lookup failure is wrapped in SfSystemException and stops the loop, while adapters already
	 * called keep their changes.
	 */
	public void handleUserEvent(UserEvent event, ScmAccessChangeEventPass pass)
	throws ScmLimitationException {
		
		List<ExternalSystem> systems = integrationService.listExternalSystems("SCM");
		for (Iterator iterator = systems.iterator(); iterator.hasNext();) {
			
			ExternalSystem systemRow = (ExternalSystem) iterator.next();
			// Systems that belong to the other pass are skipped, so each pass reaches only its own
			// adapters.
			if (!isScmAccessChangeEventPassRelevant(systemRow.getAdapterName(), pass)) {
				continue;
			}
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(systemRow.getId());
			try {
				ScmAdapter scmAdapter =
					(ScmAdapter) integrationService.getConnection(externalSystemKey);
				scmAdapter.handleUserEvent(event);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * Group membership changes also reach every SCM system with no pass filter. The first lookup
	 * failure stops the loop with SfSystemException, and adapters already called keep their
	 * changes.
	 */
	public void handleGroupMembershipEvent(GroupMembershipEvent event)
	throws ScmLimitationException {
		List<ExternalSystem> systems = integrationService.listExternalSystems("SCM");
		for (Iterator iterator = systems.iterator(); iterator.hasNext();) {
			ExternalSystem systemRow = (ExternalSystem) iterator.next();
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(systemRow.getId());
			try {
				ScmAdapter scmAdapter =
					(ScmAdapter) integrationService.getConnection(externalSystemKey);
				scmAdapter.handleGroupMembershipEvent(event);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
		
	}

}
