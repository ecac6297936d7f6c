package com.galroto.ctf.scm.ejb.impl;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.scm.model.Commit;
import com.galroto.ctf.scm.model.Repository;
import com.galroto.ctf.scm.model.RepositoryParam;
import com.galroto.ctf.scm.repository.ScmParamRepository;
import com.galroto.ctf.scm.repository.ScmRepository;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.IntegratedAppRemoteService;
import com.jalvinex.sf.server.fields.scm.RepositoryFields;
import com.jalvinex.sf.server.integration.scm.gitadapter.GitScmAdapter;
import com.jalvinex.sf.server.services.ServiceManager;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ScmAdapter;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.CommitListFilter;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryParamKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.apache.axis.AxisFault;
import org.apache.commons.lang.StringUtils;

@Dependent
public class ScmHelperBean  {

	@Inject
	private ScmRepository scmRepo;
	
	@Inject
	private ScmParamRepository paramRepository;
	
	@EJB
	private CoreService coreService;
	
	@EJB
	private IntegrationService integrationService;
	
	@EJB
	private RequestApprovalService requestApprovalService;
	
	@EJB
	private AuthenticationService authService;
	        

	@Inject
	private Logger smLogger;
	

	/**
	 * Creates and returns a new repository.
	 * 
	 * @param projectPath			the path to the project in which to create the repository (i.e. /ProjectName)
	 * @param repositoryDirectoryName	the name of a repository directory in the local scm to connect to
	 * @param repositoryTitle				the title of the new repository
	 * @param repositoryDescription			the description of the new repository
	 * @param idRequiredOnCommit		indicates whether creation of a valid request is required whenever a
	 * 									commit is made against the repository
	 * @param systemId					the id of the external system to monitor for commits against
	 * 									the repository
	 * @param hideMonitoringDetails		whether to hide or expose the name and path of the monitored
	 * 									repository
	 * @param searchEnabled				whether search is enabled for the repository
	 * @param repoParams				array of RepositoryParamDO objects having param, paramValue and 
	 * 									repository key.  Based on the "param", "paramValue" needs to be
	 * 									validated.
	 * @return							the newly created repository record
	 * 
	 * @exception CouldNotCreateRepositoryException			thrown if an error occurs while creating a
	 * 														new repository in the SCM system
	 * @exception InvalidNameException						thrown if the specified name is not valid.
	 * @exception ScmLimitationException					thrown if the SCM system rejects the repository
	 * 														or its params
	 * @exception ObjectAlreadyExistsException				thrown if a Git repository directory with the
	 * 														same name is already monitored 
	 */
        private RepositoryDO doCreateRepository(ProjectPath projectPath, String repositoryDirectoryName,
	                String repositoryTitle, String repositoryDescription, boolean idRequiredOnCommit,
	                ExternalSystemKey systemId, boolean hideMonitoringDetails, boolean searchEnabled,
	                RepositoryParamDO[] repoParams) throws CouldNotCreateRepositoryException,
	            InvalidNameException, ScmLimitationException, ObjectAlreadyExistsException {

		try {

			// check if a directory with the given name already exists for the Git adapter
			ScmAdapter scmAdapter = (ScmAdapter)integrationService.getConnection(systemId);
			
			// Only adapters named "Git" are checked for a monitored directory of the same name. A
			// NoSuchRepositoryException here means no record exists, so creation goes on.
			if ( "Git".equals(scmAdapter.getAdapterName())) {
				GitScmAdapter gitScmAdapter = (GitScmAdapter) scmAdapter;
				RepositoryDO existingRepositoryData;
				try {
					existingRepositoryData = getRepositoryData(systemId,
							gitScmAdapter
									.getFullRepoPath(repositoryDirectoryName));
				} catch (NoSuchRepositoryException exception) {
					existingRepositoryData = null;
				}
				if (existingRepositoryData != null) {
					throw new ObjectAlreadyExistsException(repositoryDirectoryName);
				}
			}

			
			// find the application folder
			FolderPath appFolder = ScmApplication.getApplicationFolder(projectPath);
			
			FolderKey appFolderKey = coreService.getFolderKey(appFolder);
			
			// make sure there isn't already a folder in the application folder with the same name
			String name = coreService.makeUniqueFolderName(appFolderKey, repositoryTitle);
				
			// resolve the directory name in the local scm
			String repositoryDirectory = scmAdapter.getRepositoryPath(repositoryDirectoryName);
												
			// create, save and return the repository record
			Repository repos = scmRepo.create(appFolder, name, repositoryTitle,
		                                      repositoryDescription, systemId, repositoryDirectory,
		                                      idRequiredOnCommit, hideMonitoringDetails, searchEnabled);
			
			FolderKey parentFolderId = coreService.getFolderKey(appFolder);
			
			// These failures are rethrown unchecked and do not trigger the cleanup below.
			try {
				coreService.createFolderExtension(new RepositoryKey(repos.getId()), parentFolderId, name,
			                                  	repositoryTitle, repositoryDescription, RepositoryType.getType());
			} catch (NoSuchObjectException | ObjectAlreadyExistsException | InvalidNameException e) {
				throw new SfSystemException(e);
			}
		                                  	
			String createdRepositoryPath;
			// The params need the new record's key, so they are stored after the record exists. A
			// validation failure or an adapter failure removes the record and its folder before
			// the exception is rethrown.
			try {
				RepositoryKey repositoryKey = new RepositoryKey(repos.getId());
				
				// validate and store the repository params
				createRepositoryParams(repoParams, repositoryKey);
				
				createdRepositoryPath = scmAdapter.createRepository(systemId.getGuid(),
						repositoryKey, repositoryDirectoryName, repositoryDirectory);
			} catch (CouldNotCreateRepositoryException | ScmLimitationException e) {
				smLogger.warn("WARNING: Could not create repository. "
							+ "Cleaning up the entities for " + repos.getId());
				
				// Cleanup ignores its own errors, so the caller sees the original failure.
				cleanupRepositoryEntities(repos);
				
				throw e;
			}
			
			// keep the path the adapter actually created
			if ( !createdRepositoryPath.equals(repositoryDirectory) ) {
				if (smLogger.isDebugEnabled()) {
					smLogger.debug("WARNING: created repository path does not match predicted repository path.");
				}
				
				repos.setRepositoryPath(createdRepositoryPath);
			}
			
			// This is built after the path update. Visibility and the create event then use the
			// final path.
			RepositoryDO repositoryData = getRepositoryData(repos);
			
			scmAdapter.setRepositoryVisibility(repositoryData.getProjectId(), repositoryData.key(),
			                                   repositoryData.getPath(), repositoryData.getRepositoryPath());
			
			FolderEvent.notifyCreate(repositoryData);
	
			return repositoryData;
		}
		catch (NoResultException | NoSuchObjectException | NoSuchRepositoryException | ExternalSystemInvalidException e) {
			throw new SfSystemException( e );
		}
	}

        /**
         * The whole array is validated before any param is stored. A null array stores nothing,
         * and params with a null or empty value are skipped.
         */
        private void createRepositoryParams(RepositoryParamDO[] repoParams, RepositoryKey repoKey) throws ScmLimitationException {
	    // perform data validation, no input duplication
	    validateRepositoryParams(repoParams);

	    if (repoParams!=null) {
		    for ( int i = 0; i < repoParams.length; i++) {
		    	String value = repoParams[i].getParamValue();
		    	
				if (StringUtils.isNotEmpty(value)) {
					paramRepository.create(repoKey, repoParams[i].getParamKey(), value);
				}
			}
		}
	}

	/**
	 * The folder is removed before the record. Each step swallows its errors, so the record
	 * removal runs even if the folder is already gone.
	 */
	private void cleanupRepositoryEntities(Repository repository) {
		try {
			coreService.deleteFolderPermanently(new RepositoryKey(repository.getId()));
		} catch (NoSuchObjectException e) {
			// do nothing
		}
		
		try {
			scmRepo.remove(repository);
		}
		catch( Exception e ) {
			// do nothing
		}
	}
	
	private void copyCommitData(CommitDO commitData, Commit commit) {
		commitData.setCommitMessage(commit.getCommitMessage());
	}

	/**
	 * Lookup failures are rethrown unchecked, so callers need no checked handling.
	 */
	private ScmAdapter getScmAdapter(ExternalSystemKey systemId) {
		try {
			return (ScmAdapter)integrationService.getConnection(systemId);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (ExternalSystemInvalidException e) {
			throw new SfSystemException(e);
		}
	}
	
	/*
	 * Copies the external system data, the code browser url and the repository params
	 * into the repository record. The viewer url is built from the last part of the
	 * repository path only.
	 */
	private void getAndCopySystemData(RepositoryDO repositoryData) {
		ExternalSystemDO externalSystem;
		ScmAdapter adapter;

		try {
			ExternalSystemKey systemId = repositoryData.getSystemId();
			adapter = (ScmAdapter)integrationService.getConnection(systemId);
			externalSystem = integrationService.getExternalSystemData(systemId);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (ExternalSystemInvalidException e) {
			throw new SfSystemException(e);
		}
		
		// Only the last path segment names the repository for the viewer URL. For example,
		// "/repos/demo" gives "demo".
		File repositoryPath = new File(repositoryData.getRepositoryPath());
		String repositoryDirectoryName = repositoryPath.getName();
		
		String repositoryUrl = adapter.getScmViewerUrl(repositoryDirectoryName, null, null, false);
	
		repositoryData.setSystemTitle(externalSystem.getTitle());
		repositoryData.setScmViewerUrl(repositoryUrl);
		repositoryData.setScmAdapterName(externalSystem.getAdapterName());
		repositoryData.setIsOnManagedScmServer(adapter.isManaged());
	
		//get the params for the repository
		try {
			// The array is sized to the finder result, so it is exactly as long as the stored
			// params.
			Collection repositoryParams = paramRepository.findByRepositoryId(repositoryData.getId().getGuid());

			RepositoryParamDO[] params = new RepositoryParamDO[repositoryParams.size()];
			int p = 0;
			for (Iterator it = repositoryParams.iterator(); it.hasNext();) {
				 params[p] = getRepositoryParam((RepositoryParam) it.next());
				 p++;
			}
			
			repositoryData.setParams(params);
		
		} catch( NoResultException e) {
			throw new SfSystemException(e);
		}
	}
	
	private RepositoryParamDO getRepositoryParam(RepositoryParam repositoryParamLocal) {
		RepositoryParamDO result = new RepositoryParamDO();
		result.setKey(new RepositoryParamKey(repositoryParamLocal.getId()));
		result.setParamKey(repositoryParamLocal.getKey());
		result.setParamValue(repositoryParamLocal.getValue());
		
		return result;
	}
	
	private RepositoryDO getRepositoryData(Repository repository) throws NoSuchRepositoryException {
		RepositoryDO repositoryData = new RepositoryDO();

		copyRepositoryData(repositoryData, repository);
		
		IFolder folder;
		
		try {
			folder = coreService.getFolderHandle(new RepositoryKey(repository.getId()));
		} catch (NoSuchObjectException e) {
			// A missing folder is reported as a missing repository, identified by its system and
			// path.
			throw new NoSuchRepositoryException(new ExternalSystemKey(repository.getSystemId()), repository.getRepositoryPath());
		}
		
		coreService.copyFolderData(repositoryData, folder);
		
		// This reads the system id and repository path set by copyRepositoryData, so it must run
		// after that.
		getAndCopySystemData(repositoryData);
		
		return repositoryData;
	}

	private void copyRepositoryData(RepositoryDO repositoryData, Repository repository) {
		repositoryData.setSystemId(new ExternalSystemKey(repository.getSystemId()));
		repositoryData.setRepositoryPath(repository.getRepositoryPath());
		repositoryData.setIdRequiredOnCommit(repository.getIdRequiredOnCommit());
		repositoryData.setHideMonitoringDetails(repository.getHideMonitoringDetails());
		repositoryData.setSearchEnabled(repository.getSearchEnabled());
	}

	private void appendDetailedRepositoryListInformation(RepositoryList result) {
		Iterator iterator = result.iterator();

		while (iterator.hasNext()) {
			RepositoryRow row = (RepositoryRow) iterator.next();

			try {
				ScmAdapter adapter = (ScmAdapter) integrationService
						.getConnection(row.getSystemId());
				ExternalSystemDO systemDO = integrationService
						.getExternalSystemData(row.getSystemId());
				row.setSystemTitle(systemDO.getTitle());

				File repositoryDirectoryPath = new File(row.getRepositoryPath());
				String repositoryDirectoryName = repositoryDirectoryPath.getName();

				// The viewer URL is only built when the adapter has no code browser. Otherwise the
				// code browser alone makes the viewer available.
				boolean scmViewerUrlAvailable = adapter.supportsCodeBrowser()
						|| !StringUtil.isEmpty(adapter.getScmViewerUrl(
								repositoryDirectoryName, null, null, false));

				row.setScmViewerAvailable(scmViewerUrlAvailable);

				FolderPath repositoryPath = row.getPath();

				int commitsThisWeek;

				// If permission to count commits is denied, that row keeps its default count and
				// the other rows go on. A query syntax error stops the whole listing.
				try {
					FilterAndCombiner filterCombiner = new FilterAndCombiner();
					filterCombiner.add(StringFilter.newEqualsFilter(
							CommitListFilter.FOLDER_PATH_STRING,
							repositoryPath.getFolderPathString()));

					// The window starts seven calendar days before the current time. Calendar.add
					// rolls month and year boundaries.
					Calendar cal = Calendar.getInstance();

					cal.add(Calendar.DATE, -7);

					filterCombiner.add(DateFilter.newAfterFilter(
							CommitListFilter.DATE_CREATED, cal.getTime()));

					commitsThisWeek = countCommits(
							repositoryPath.getProjectPath(), filterCombiner,
							true);

					row.setCommitsThisWeek(commitsThisWeek);
				} catch (RBACPermissionDeniedException e) {
					// leave the commit count unset
				} catch (SearchQuerySyntaxException e) {
					throw new SfSystemException(e);
				}
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * The reason is logged before deletion. A missing request is rethrown unchecked.
	 */
	private void deleteRequest(RequestKey requestKey, String reason) {
		smLogger.warn("Removing a repository Request because: " + reason);

		try {
			requestApprovalService.deleteRequest(requestKey);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException (e);
		}
	}
	
	/**
	 * Only a non-deleted folder matching both the project path and the folder path counts. No
	 * match throws InvalidPathException, and otherwise the first row's flag is returned.
	 */
	private boolean isIdRequiredOnCommit(FolderPath repoPath) {
		RepositoryFields fields = new RepositoryFields();

		Query query = new Query("ScmHelperBean::isIdRequiredOnCommit()");
		
		FieldElement isIdRequiredElement = query.addMember(fields.idRequiredOnCommit(), "idRequiredOnCommit");
		FieldElement isDeletedElement = query.addMember(fields.extensionFolder().deleted(), "isDeleted");		
		FieldElement projectPathElement = query.addMember(fields.extensionFolder().project().path(), "projectPath");
		FieldElement folderPathElement = query.addMember(fields.extensionFolder().path(), "folderPath");
		
		query.addWhere( new EqualityClause(isDeletedElement, 0, QueryConstants.BOOLEAN_FALSE));
		query.addWhere( new EqualityClause(projectPathElement, 0, repoPath.getProjectPathString()));
		query.addWhere( new EqualityClause(folderPathElement, 0, repoPath.getFolderPathString()));
	
		query.addSelect(isIdRequiredElement);		
		
		List result = query.selectSingle(null);
		if ( result.size() == 0 ) {
			throw new InvalidPathException(repoPath);
		}
		else {
			return ((Boolean)result.get(0)).booleanValue();
		}
	}
	
	/**
	 * A relative path is resolved against the JVM working directory. For example, "repos/a" under
	 * "/opt/x" gives "/opt/x/repos/a".
	 */
	private String normalizeRepositoryPath(String repositoryPath) {
		// converts the repository path to an absolute one
		return new File (repositoryPath).getAbsolutePath();
	}
	
	/**
	 * Builds the reply for the commit-message check. "Message" holds the outcome text and every
	 * app response. "Bad_ID" holds every operand that was not handed to an integrated app,
	 * including those without an underscore.
	 */
	public HashMap checkForIntegratedAppType(ArrayList<String> resultList,FolderPath appPath, String commitMessage){
		PluggableComponentDO plugDO = null;
		String plugId = null;
		HashMap resultMap = new HashMap();
		String result = "";
		String finalResult = "true";
		PluggableService service = (PluggableService)ServiceManager.getService("PluggableService");
		ArrayList<String> returnList = new ArrayList<String>(resultList);
		HashMap<String, ArrayList<String>> keyMap = new HashMap<String, ArrayList<String>>();
		User modifiedBy = authService.getCurrentUserPOJO();
		//Group the operands by their prefix
		for (String operand : resultList) {
			// Grouping uses the text before the first underscore. For example, "ABC_12_x" has
			// prefix "ABC", and a repeated "ABC_12" is stored only once.
			if(operand.contains("_")){
				String[] splitValue = operand.split("_",2);
				String prefix = splitValue[0];
				if(keyMap.containsKey(prefix)) {
					ArrayList<String> operandList = keyMap.get(prefix);
					if(!operandList.contains(operand)) {
						operandList.add(operand);	
					}
					continue;
				}
				ArrayList<String> OperandList = new ArrayList<String>();
				OperandList.add(operand);
				keyMap.put(prefix,OperandList );
				
			}
		}
		// With no prefixed operand nothing is asked, so the outcome is "false".
		if(keyMap.size() == 0) finalResult = "false";
		for (String prefix : keyMap.keySet()) {
			// An empty answer means the prefix belongs to no project. Its operands stay in Bad_ID.
			String projPrefix = service.findAllDuplicatePrefixes(prefix);
			if(!StringUtil.isEmpty(projPrefix)) {
				ArrayList<String> operandList = keyMap.get(prefix);
				try {

					plugId = service.getPlugIdByPrefix(prefix);
					PluggableComponentKey pKey = new PluggableComponentKey(plugId);
					plugDO = service.getPluggableAppData(pKey);
					//Check if this is a valid app and Scm is Integrated
					if("true".equals(plugDO.getIsScmRequired())){

						//Ask the Integrated App to validate the commit message
						String[] operandArray = operandList.toArray( new String[operandList.size()]);
						// Only operands of a prefix whose app requires SCM leave Bad_ID, because
						// that app judges them.
						for (String operand : operandList) {
							returnList.remove(operand);
						}
						IntegratedAppRemoteService intService;
						try {
							intService = new IntegratedAppRemoteService(plugDO.getEndpoint(),plugDO.getName());
							intService.getCall("isValidCommitMessage");
							String tempresult = "";
							String projectId = coreService.getProjectKey(appPath.getProjectPath()).getGuid();

							// The prefix and its underscore are removed from the message
							// case-insensitively before it is sent. For example, with prefix
							// "ABC", "fix abc_12" is sent as "fix 12".
							tempresult = (String)intService.getCall("isValidCommitMessage").invoke(
									new Object[] {authService.getOneTimeToken(), projectId, 
												modifiedBy.getId(),commitMessage.replaceAll("(?i)"+prefix+"_", ""), operandArray,plugId});
							result +="\n"+tempresult;
							// An empty outcome marks a rejection reported by an app. Each prefix
							// handled later may overwrite the outcome, so the last one to set it
							// wins.
							if(tempresult.startsWith("false")) finalResult ="";
							smLogger.info("Integrated Application Response" + result);
						} catch (AxisFault af) {
							finalResult = "false\n AxisFault";
							smLogger.info("Axis Fault Exception" +af,af);
						} catch (RemoteException e1) {
							finalResult = "false\n RemoteException";
							smLogger.info("RemoteException" +e1,e1);
						} catch (InvalidSessionKeyException e) {
							finalResult = "false\n InvalidSessionKeyException";
							smLogger.info("RemoteException" +e,e);
						}
						
					}
					else {
						//The app for this prefix does not require SCM
						finalResult = "false\nPrefix <"+prefix+"> Not associated with any Project";
						continue;
					}
				} catch (NoSuchObjectException e) {
					//Not an Integrated App or the prefix does not belong to a valid app
					smLogger.error(e.getMessage(),e);
					continue;
				}catch (IllegalArgumentException e) {
					//No integrated app with this prefix
					finalResult = "false\n No Integrated App. with prefix <"+prefix+">  found";
					smLogger.info("Skipping now => IllegalArgumentException" +e.getMessage());
					continue;
				}
			}
			else {
				//This is when there is no project associated with this prefix
				finalResult = "false\nPrefix <"+prefix+"> Not associated with any Project";
				continue;
			}
		}

		// A non-empty outcome is put ahead of the collected responses. An empty one leaves only
		// the responses, each on its own line.
		if(finalResult.length() > 0) {
			resultMap.put("Message", finalResult+"\n" + result);
		}
		else {
			resultMap.put("Message", result);
		}
		resultMap.put("Bad_ID", returnList);
		return resultMap;
	}
	
}
