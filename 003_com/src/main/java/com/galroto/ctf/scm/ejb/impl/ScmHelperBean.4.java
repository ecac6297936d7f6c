package com.galroto.ctf.scm.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.pluggable.model.IAProjectAssociation;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.scm.model.Commit;
import com.galroto.ctf.scm.model.FileVersion;
import com.galroto.ctf.scm.repository.CommitRepository;
import com.galroto.ctf.scm.repository.FileVersionRepository;
import com.galroto.ctf.scm.util.ScmPermissionsUtil;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.scm.AppServerPermissionsCallbackImpl;
import com.jalvinex.sf.server.apps.scm.RepositoryListQuery;
import com.jalvinex.sf.server.common.util.TextProcessingUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ScmAdapter;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.CommitEvent;
import com.jalvinex.sf.server.services.scm.DetailedSCMPreCommitDO;
import com.jalvinex.sf.server.services.scm.DetailedSCMPreCommitEvent;
import com.jalvinex.sf.server.services.scm.InvalidCommitMessageException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.ScmFileList;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GlobalPlugComponentKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.ScmFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

@Dependent
public class ScmHelperBean {
    @Inject private CommitRepository commitRepository;

    @Inject private FileVersionRepository fileVersionRepository;

    @EJB private UserService userService;

    @Inject private ScmFileHelperBean scmFileHelperBean;

    @EJB private AccessControlService accessControlService;

    @EJB private CoreService coreService;

    @EJB private IntegrationService integrationService;

    @EJB private PluggableService pluggableService;
    
    @EJB private TrackerService trackerService;

    @EJB private AuthenticationService authService;
    
    @EJB private RelationshipService relationshipService;

    
    @Inject private Logger smLogger;

    @Resource private EJBContext context;

    
    /**
     * Returns null when no EventQ base URL is configured or the plug is not found. Otherwise it
     * returns a JSON request builder for the reporting endpoint that carries the user's access
     * token.
     */
    public Invocation.Builder getEventQClientBuilder(String username) {
        Invocation.Builder reportingBuilder = null;
        String eventQBaseUrl = null;
        try {
            eventQBaseUrl = pluggableService.getBaseUrlByPlugName("EventQ", new UserSessionKey[0]);
        } catch (com.galroto.ctf.common.exceptions.NoSuchObjectException e) {
        }

        if (!StringUtil.isEmpty(eventQBaseUrl)) {
            String accessToken = ServiceUtil.getAuthenticationService()
                    .getAccessToken(username, Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()),
                            null);
            StringBuilder targetUri = new StringBuilder(eventQBaseUrl);
            // A slash is added only when missing, so the reporting path is joined with exactly one
            // separator.
            if (!eventQBaseUrl.endsWith("/")) {
                targetUri.append("/");
            }
            targetUri.append("api/stable/reporting");
            Client client = ClientBuilder.newClient();
            // Both timeouts come from configuration and are passed to the client as its connection
            // and receive timeouts.
            int connectionTimeout = (Integer)AppConfiguration.EVENTQ_CONNECTION_TIMEOUT.getValue();
            int socketTimeout = (Integer)AppConfiguration.EVENTQ_SOCKET_TIMEOUT.getValue();
            client = client.property("http.connection.timeout", connectionTimeout).property("http.receive.timeout",
                    socketTimeout);

            WebTarget webTarget = client.target(targetUri.toString());
            reportingBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
            MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
            headers.add("X-Orchestrate-Session", accessToken);
            headers.add("Content-Type", "form-data");
            reportingBuilder.headers(headers);
        }
        return reportingBuilder;
    }


    /**
     * Method that will check if the current artifact is in open state and 
     * owned by the current user
     * 
     */
    private String isIdOpenAndOwnedByCurrentUser(RepositoryDO repositoryDO, boolean requiresIdInOpen, boolean requiresIdOwned, ObjectKey objectKey, String username) {
        // Returns null when neither check is asked for or the key is not an artifact. Once a check
        // runs, the result is a string, empty when every requested check passed, so callers must
        // tell null apart from "".
        if ((!requiresIdInOpen && !requiresIdOwned) || !(objectKey instanceof ArtifactKey)) {
            return null;
        }

        StringBuilder response = new StringBuilder();
        ArtifactKey artifactKey = (ArtifactKey)objectKey;
        boolean isIdOpen = true;
        boolean isIdOwnedByCommitter = true;

        if (requiresIdInOpen) {
            isIdOpen = isArtifactInOpenState(artifactKey);
            if (!isIdOpen) {
                response.append(artifactKey.getGuid()).append(" is not in open state.\n");
            }
        }

        if (requiresIdOwned) {
            isIdOwnedByCommitter = isArtifactOwnedByCommitter(artifactKey, username);
            if (!isIdOwnedByCommitter) {
                // The wording follows the adapter: Git names the pusher, any other adapter the
                // committer.
                response.append(artifactKey.getGuid()).append(" is not owned by the ").append("Git".equals(repositoryDO.getScmAdapterName()) ? "pusher.\n" : "committer.\n");
            }
        }
        
        return response.toString();
    }

    
    /**
     * An artifact that cannot be found counts as not open, and only the status class "Open" counts
     * as open.
     */
    private boolean isArtifactInOpenState(ArtifactKey artifactKey) {
        boolean result = true;
        try {
        	ArtifactDO artifactDO = trackerService.getArtifactData(artifactKey, false, new UserSessionKey[0]);
        	result = "Open".equals(artifactDO.getStatusClass()); 
        } catch (com.galroto.ctf.common.exceptions.NoSuchObjectException e) {
        	result = false;
        }
        return result;
    }
    
    private boolean isArtifactOwnedByCommitter(ArtifactKey artifactKey, String username) {
        boolean result = true;
        try {
            
           // A missing artifact counts as not owned. The username must not be null, since equals
           // is called on it.
           result = username.equals(trackerService.getAssignedUser(artifactKey, new UserSessionKey[0]));
        } catch (com.galroto.ctf.common.exceptions.NoSuchObjectException e) {
            result = false;
        }
        return result;
    }
    
    /**
     * Fills the pre-commit record with the current user and the repository, then publishes it as a
     * create event before returning it.
     */
    private DetailedSCMPreCommitDO validateDetailedSCMPreCommit(RepositoryDO repositoryDO, String commitMessage, String projectId) {
        DetailedSCMPreCommitDO detailedSCMPreCommitDO = new DetailedSCMPreCommitDO();
        // Initialize the DetailedScmPreCommit field so that events  
        // can be published with this information.
        detailedSCMPreCommitDO.setCommitMessage(commitMessage);
        detailedSCMPreCommitDO.setUserName(authService.getCurrentUserPOJO().getUsername());
        detailedSCMPreCommitDO.setProjectId(projectId);
        detailedSCMPreCommitDO.setRepositoryId(repositoryDO.getId().getGuid());
        detailedSCMPreCommitDO.setRepositoryPath(repositoryDO.getRepositoryPath().toString());
        
        DetailedSCMPreCommitEvent.notifyCreate(detailedSCMPreCommitDO);
        
        return detailedSCMPreCommitDO;
    }

    /**
     * An unknown object or unknown username yields false instead of an exception.
     */
    private boolean hasViewPermission(String username, ObjectKey objectKey) {
    	try {
	        return accessControlService.hasViewPermission(username, objectKey, true, new UserSessionKey[0]);
    	}
    	catch(NoSuchObjectException e) {
    		return false;
    	} catch (InvalidUsernameException e) {
			return false;
		}
    }

    /**
     * Creates a commit in the repository, links it to the objects and integrated
     * application ids named in the commit message and records its files.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public CommitDO createCommit(FolderPath repositoryPath, String title,
            String commitMessage, ScmFileRow[] files, String unifiedDiff)
            throws InvalidCommitMessageException {
	    try {       
	        

	        // get the current user
	        User userData = authService.getCurrentUserPOJO();

   
	        // get repository folder handle and key
	        IFolder repositoryFolder = coreService.getFolderHandle(repositoryPath);
	        
	        RepositoryKey repositoryKey = (RepositoryKey)coreService.getFolderKey(repositoryFolder); 
	        RepositoryDO repository = getRepositoryData(repositoryKey);
	        
	        // Validation runs before anything is created, so a rejected message leaves no commit,
	        // item or relationship behind.
	        assertIsValidCommitLog(repository, commitMessage);
	        
	        // create commit program object
	        Commit commitLocal = commitRepository.create(repositoryFolder, title, commitMessage);
	  
	        // create structured data for commit
	        coreService.createItemExtension(new CommitKey(commitLocal.getId()), repositoryFolder, title);
	        
	        // create relationships between commit and artifacts
	        List<ObjectKey> ctfAssociations = new ArrayList<ObjectKey>();
	         
	        List<String> ctfAndIAFAssociations = new ArrayList<String>();
	        
	        // Parse the commit message and get the goodids available.
	        
	        Map commitMessageIds = TextProcessingUtil.parseText(commitMessage);
	        
	        // Link the commit only to those objects that belong to a project
	        // and that the current user can view.
	        ObjectKey[] objectKeys = ((ObjectKey[])commitMessageIds.get("goodids"));
	        // A key is linked only if it resolves to a project and the current user can view it. A
	        // NoSuchObjectException skips only that key, not the whole commit.
	        for (ObjectKey key : objectKeys) {
	       		try {
	       			ProjectPath projectPath = getProjectPathFromObjectKey(key);
	       			if (projectPath == null) {
	       				continue;
	       			}
	       			if (hasViewPermission(userData.getUsername(), key)) {
						relationshipService.createGenericRelationship(new CommitKey(commitLocal.getId()), key,
					            commitMessage, new UserSessionKey[0]);
			            ctfAssociations.add(key);
			            // This list gathers guids of linked objects and, below, integrated
			            // application ids, so the event sees both kinds.
			            ctfAndIAFAssociations.add(key.getGuid());
	       			}
	       		} catch (NoSuchObjectException e) {
	       			// do nothing
	       		}
	        } 
          
            // "badids" are the tokens that did not parse as object keys. Here they are matched
            // against integrated application prefixes.
            ArrayList<String> nonObjectKeyEntries  = (ArrayList)commitMessageIds.get("badids");
           
            // Get the prefix to set of IDs that have the same prefix.
            
            Map<String, List> iaPrefixIdMap = findMatchingIntegratedApplicationIds(nonObjectKeyEntries);
            
            // Create iaf plugComponent relationships with those ids matching the patterns of a 
            // valid IA(s) with the correct prefix and in the correct project.
            
            for (String prefix : iaPrefixIdMap.keySet()) {
                 List<String> idList = iaPrefixIdMap.get(prefix);
                 Iterator<String> idIterator = idList.iterator();
                 while (idIterator.hasNext()) {
                     String thisId = idIterator.next();
                     String linkId = null;
                     try {
                         String projectId = pluggableService.getProjectIdByIntegratedAppObjectId(thisId, new UserSessionKey[0]);
                         Collection plugs = pluggableService.findByLinkPluggableComponentPrefixAndProject(prefix, projectId, new UserSessionKey[0]);
                         // The first non-null association found for the prefix and project
                         // supplies the link id. A missing project or association leaves linkId
                         // null, and the id is then not linked.
                         for (Object plugObj : plugs) {
                             IAProjectAssociation plug = (IAProjectAssociation) plugObj;
                             if (plug != null) {
                                 linkId = plug.getId();
                                 break;
                             }
                         }
                     } catch (com.galroto.ctf.common.exceptions.NoSuchObjectException e) {
                         // do nothing
                     }  catch (javax.persistence.NoResultException e) {
                         // do nothing
                     } 
                    
                     if (linkId != null) {
                         String key = "glpl_" + linkId + "_" + thisId;
                         relationshipService.createIntegratedAppRelationship(new CommitKey(commitLocal.getId()),
                                 new GlobalPlugComponentKey(key), commitMessage, linkId, new UserSessionKey[0]);
                         ctfAndIAFAssociations.add(thisId);
                     }
                 }
            }
	
	        // get commit key
	        CommitDO commitData;
	        try {
	            // The commit is read back through the normal lookup. A commit just created but not
	            // found here counts as a system error, not a caller error.
	            commitData = getCommitData(new CommitKey(commitLocal.getId()));
	        } catch (NoSuchObjectException e) {
	            throw new SfSystemException(e);
	        }
	        CommitKey commitKey = (CommitKey) commitData.getId();
	
	        // Without files, the commit keeps the file list read back above. With files, that list
	        // is replaced by the given rows. Each row gets its new key set in place, so the
	        // caller's array is changed too.
	        if (files != null) {
	            if (smLogger.isDebugEnabled()) {
	                smLogger.debug("add files to commit: #files=" + files.length);
	            }
	            ScmFileList scmFileList = new ScmFileList();
	            ScmFileKey fileKey;
	            for (int i = 0, filesLength = files.length; i < filesLength; i++) {
	                fileKey = scmFileHelperBean.addScmFileVersion(
	                        repositoryKey, commitKey, files[i].getFilename(),
	                        files[i].getVersion(), files[i].getStatus(),
	                        files[i].getRefFilename(), files[i].getRefVersion());
	                files[i].setId(fileKey);
	                scmFileList.add(files[i]);
	            }
	            commitData.setFiles(scmFileList);
	        }
	      
	        // The event is sent last, after the relationships and file versions exist, so
	        // listeners see the complete commit.
	        CommitEvent.notifyCreate(commitData, repositoryKey, ctfAssociations, ctfAndIAFAssociations, unifiedDiff , repository.getHideMonitoringDetails(), commitData.getCommitMessage());
	        return commitData;
	    } catch (NoSuchObjectException e) {
		    throw new SfSystemException(e);
		} catch (InvalidRelationshipException e) {
			throw new SfSystemException(e);
	    } catch (InvalidCommitMessageException e) {
	    	// A checked exception does not roll back the container transaction by itself, so the
	    	// rollback is marked here before rethrowing. Otherwise the commit, its item extension
	    	// and its relationships made in this REQUIRES_NEW transaction would be kept.
	    	context.setRollbackOnly();
	        throw e;
		}
	}
	
    /**
     * Notifies each integrated application whose prefix is in the given map and
     * that requires SCM through its post-commit hook.
     *  
     * @param repositoryPath
     * @param commitId
     * @param commitMessage
     * @param files
     * @param unifiedDiff
     * @param prefixIdMap
     * @throws InvalidCommitMessageException
     */
	private void createIntegratedApplicationCommit(FolderPath repositoryPath,
            String commitId, String commitMessage, ScmFileRow[] files, String unifiedDiff,
            Map<String, List> prefixIdMap) throws InvalidCommitMessageException {
	    String userId = authService.getCurrentUserPOJO().getId();
	    RepositoryDO repositoryData = getRepositoryData(repositoryPath);
	    for (String prefix : prefixIdMap.keySet()) {
	        try {
                String integratedApplicationId = pluggableService.getPlugIdByPrefix(prefix, new UserSessionKey[0]);
                PluggableComponentDO pluggableComponentDO = pluggableService.getPluggableAppData(
                        new PluggableComponentKey(integratedApplicationId), new UserSessionKey[0]);
                if (pluggableComponentDO.getIsScmRequired().equals("true")) {
                    String repoPath = repositoryData.getRepositoryPath();
                    // Only the last path segment is sent. For example, "repos/proj" becomes
                    // "proj", and a path with no slash is sent whole.
                    int index = repoPath.lastIndexOf('/');
                    if (index != -1) {
                        repoPath = repoPath.substring(index + 1);
                    }       
                    // The prefix followed by an underscore is removed from the message ignoring
                    // case. For example, prefix "ABC" turns "abc_12" into "12".
                    pluggableService.callScmPostCommit(integratedApplicationId, repositoryData.getProjectId().getGuid(), userId, repositoryData.getSystemId().getGuid(), repoPath, commitId, commitMessage.replaceAll("(?i)" + prefix + "_", ""), getChangedPaths(files, false, repositoryPath), new UserSessionKey[0]);
                }
            } 
	        catch (Exception e) {
	            throw new InvalidCommitMessageException(e.getMessage());
            }
	    }
	}
	
    /**
     * A path that resolves to no commit is reported as an InvalidPathException on that path.
     */
    public CommitDO getCommitData(ItemPath commitPath) {
        ItemKey key = coreService.getItemKey(commitPath, new UserSessionKey[0]);
        try {
            return getCommitData((CommitKey)key);
        } catch (com.galroto.ctf.common.exceptions.NoSuchObjectException e) {
            throw new InvalidPathException(commitPath, e);
        }
    }

    public CommitDO getCommitData(CommitKey commitId) throws NoSuchObjectException {
        try {
	        CommitDO commitData = new CommitDO();

	        // get item data from core
	        IItem item = coreService.getItemHandle(commitId);
	        coreService.copyItemData(commitData, item);
	
	        // get full name of user
	        User user = null;
			try {
				user = userService.getUserPOJOUsingCache(commitData.getCreatedBy());
		        commitData.setCreatedByFullname(user.getFullName());

			} catch (InvalidUsernameException e) {
				throw new SfSystemException(e);
			}
	
	        // get commit program object
	        Commit commit = (Commit) commitRepository.find(commitId.getGuid());
	        copyCommitData(commitData, commit);
	
	        // get commit files from file version table
	        ScmFileList fileList = scmFileHelperBean
	                .listScmFilesByCommit((CommitKey) commitData.getId());
	        
	        RepositoryDO repositoryData = getRepositoryData(commitData.getPath().getFolderPath());
	        // Filtering runs before the Git version fix, so rows the user may not view are dropped
	        // and never rewritten.
	        filterCommitFiles(repositoryData, fileList, authService.getCurrentUserPOJO().getUsername());
	        fixGitFileVersion(repositoryData, fileList.toArray());
	        commitData.setFiles(fileList);
	
	        return commitData;
        } catch (NoResultException e) {
            // A missing commit row surfaces as NoSuchObjectException keyed by the commit guid.
            throw new NoSuchObjectException(commitId.getGuid(), e);
        }
    }
    
    /**
     * Like getCommitData(CommitKey), but the file list only holds a single row
     * with the commit's revision.
     */
    public CommitDO getCommitDataRevisionFileOnly(CommitKey commitId) throws NoSuchObjectException {
        try {
            CommitDO commitData = new CommitDO();

            // get item data
            IItem item = coreService.getItemHandle(commitId);
            coreService.copyItemData(commitData, item);

            // get full name of user
            User user = null;
            try {
                user = userService.getUserPOJOUsingCache(commitData
                        .getCreatedBy());
                commitData.setCreatedByFullname(user.getFullName());
            } catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            }

            // get commit program object
            Commit commit = (Commit) commitRepository.findById(commitId.getGuid());
            copyCommitData(commitData, commit);

            // get commit files from file version table
            RepositoryDO repositoryData = getRepositoryData(commitData
                    .getPath().getFolderPath());
            FileVersion fv = "Git".equals(repositoryData.getScmAdapterName()) ? fileVersionRepository
                    .findByGitCommitId(commitId) : fileVersionRepository
                    .findByCommitId(commitId);
            ScmFileRow fileRow = new ScmFileRow();
            fileRow.setCommitId(new CommitKey(fv.getCommitId()));
            fileRow.setVersion(fv.getStringVersion());
            ScmFileList fileList = new ScmFileList();
            fileList.add(fileRow);
            commitData.setFiles(fileList);

            return commitData;
        } catch (NoResultException e) {
            throw new NoSuchObjectException(commitId.getGuid(), e);
        }
    }
    
    /**
     * Finds the commit that recorded the given revision in the given repository. A missing
     * revision gives NoSuchObjectException naming both the repository and the revision.
     */
    public CommitKey getCommitKey(RepositoryKey repositoryKey, String revision) throws NoSuchObjectException {
        try {
            FileVersion fv = fileVersionRepository.findByVersionAndRepositoryId(
                    revision, repositoryKey);
            return new CommitKey(fv.getCommitId());
        } catch (NoResultException e) {
            throw new NoSuchObjectException("(" + repositoryKey + ", " + revision + ")", e);
        }
    }

	/**
	 * Each Git row's version is replaced with the version of the "GIT Commit" row, including that
	 * row itself. If no such row exists, every version stays as it was. Failures looking up the
	 * external system become SfSystemException.
	 */
	private void fixGitFileVersion(RepositoryDO repositoryData, Object[] fileList) {
		// In case of Git repositories we need to pull the revision value from the fake file in the commit
		if ("Git".equals(repositoryData.getScmAdapterName())) {
			try {
				ExternalSystemDO system = integrationService.getExternalSystemData(repositoryData.getSystemId());
				ScmAdapter adapter = (ScmAdapter) integrationService.getConnection((ExternalSystemKey)system.getId());
				String commitSha = null;
				for (Object fileDataObj : fileList) {
					ScmFileRow fileData = (ScmFileRow) fileDataObj;
					if ("GIT Commit".equals(fileData.getFilename())) {
						commitSha = fileData.getVersion();
						break;
					}
				}
				if (commitSha != null) {
					for (Object fileDataObj : fileList) {
						ScmFileRow fileData = (ScmFileRow) fileDataObj;
						fileData.setVersion(commitSha);
					}
				}
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}
		}
	}

	
	private void filterCommitFiles(RepositoryDO repo,
			ScmFileList fileList, String username) {
		
		String systemId = repo.getSystemId().toString();
		String[] parts = repo.getRepositoryPath().split("/");
		String repoName = parts[parts.length-1];
		
		ArrayList deleteObjects = new ArrayList();
		ScmPermissionsUtil permUtil = ScmPermissionsUtil.getInstance();
		
		// Rows are only collected here and removed after the loop, because removing from the list
		// while iterating over it would break the iteration.
		for (Object file : fileList) {
			ScmFileRow scmFileRow = (ScmFileRow)file;
			// The permission path is the last segment of the repository path joined to the file
			// name. For example, repository path "repos/proj" and file "trunk/a.txt" are checked
			// as "proj/trunk/a.txt".
			if(!permUtil.hasPermission(username, systemId, repoName + "/"
					+ scmFileRow.getFilename(), "view", new AppServerPermissionsCallbackImpl())) {
				deleteObjects.add(scmFileRow);
			}
		}
		fileList.removeAll(deleteObjects);	
	}

    public RepositoryList listRepositories(ProjectPath projectPath) throws RBACPermissionDeniedException {
        // Without a filter or operation, the list holds only the repositories the user may view.
        return listRepositories(projectPath, RepositoryType.CATEGORY_VIEW.VIEW);
    }

    public RepositoryList listRepositories(ProjectPath projectPath, Filter filter) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        RepositoryList result = RepositoryListQuery.executeQuery(projectPath, filter);
        return result;
    }

    public RepositoryList listRepositories(ProjectPath projectPath, Operation operation) throws RBACPermissionDeniedException {
        RepositoryList result = RepositoryListQuery.executeQuery(projectPath, operation);
        return result;
    }

  
}
