package com.galroto.ctf.scm.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.scm.model.Repository;
import com.galroto.ctf.scm.repository.AuthorizedKeysRepository;
import com.galroto.ctf.scm.repository.CommitRepository;
import com.galroto.ctf.scm.repository.FileVersionRepository;
import com.galroto.ctf.scm.repository.ScmParamRepository;
import com.galroto.ctf.scm.repository.ScmRepository;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.integration.scm.ScmAdapterUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ScmAdapter;
import com.jalvinex.sf.server.services.integration.ScmSystemRequest;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryAccessRequestList;
import com.jalvinex.sf.server.services.scm.RepositoryAccessRequestRow;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.scm.SystemRequestList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.ScmAppFolderKey;
import com.jalvinex.sf.server.types.ScmAppFolderType;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class ScmHelperBean {

    @Inject
    private ScmRepository scmRepo;

    @Inject
    private CommitRepository commitRepository;
    
    @Inject
    private AuthorizedKeysRepository aKRepository;
    
    @Inject
    private ScmParamRepository paramRepository;
    
    @Inject
    private FileVersionRepository fileVersionRepository;
    
    @EJB
    private UserService userService;
    
    @Inject
    private ScmFileHelperBean scmFileHelperBean;
    
    @EJB
    private AccessControlService accessControlService;
    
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
    
    @EJB
    private PluggableService pluggableService;
    
    @EJB
    private TrackerService trackerService;
    
    @EJB
    private AuthenticationService authService;
    
    @EJB
    private RelationshipService relationshipService;
    
    @Inject
    private Logger smLogger;

    /**
     * Regular expression pattern matching probable object identifiers.
     */
    private static final Pattern PROBABLE_OBJECTID_PATTERN =
    	Pattern.compile("([a-z]{3,8}[0-9]{4,})|(.+_\\w+)");
    
    
    /**
     * Keys of the values stored in repository requests.
     */
    private static final String REQUEST_NAME = "RepositoryName";
    /**
     * These keys are written into stored requests. Changing a value would stop entries in requests
     * already stored from being found under the new key.
     */
    private static final String REQUEST_TITLE = "RepositoryTitle";
    private static final String REQUEST_DESCRIPTION = "RepositoryDescription";
    private static final String REQUEST_ID_REQUIRED_ON_COMMIT = "IdRequiredOnCommit";
    private static final String REQUEST_PROJECT_PATH = "RepositoryProject";
    private static final String REQUEST_SYSTEM_ID = "RepositorySystem";
    private static final String REQUEST_COMMENT = "Comment";
    private static final String REQUEST_ACCESS_LIST = "AccessList";
    private static final String REQUEST_HIDE_MONITORING_DETAILS = "HideMonitoringDetails";
    private static final String REQUEST_SEARCH_ENABLED_DETAILS = "SearchEnabledDetails";
    private static final String REQUEST_REPOSITORY_PARAM = "RepositoryParam";    
    /**
     * Access requests use the repository type string plus ".ACCESS", which keeps them apart from
     * creation requests filed under the bare type string.
     */
    private static final String ACCESS_REQUEST_TYPE =
            RepositoryType.getType().getTypeString() + ".ACCESS";
    
    @Resource
    private EJBContext context;
    
    /**
     * The SCM application folder is created only if it does not exist yet, so repeated calls are
     * harmless. Checked failures become unchecked errors.
     */
    public void initialize(ProjectKey projectId, FolderKey rootFolderId) {
        try {
            String folderName = ScmApplication.getApplicationFolderName();
            if (!this.coreService.doesFolderExist(rootFolderId, folderName)){
                // A fresh folder key is generated for each creation.
                coreService.createFolderExtension(
                    (FolderKey)TfKeyGenerator.generateOldWay(ScmAppFolderKey.class),
                    rootFolderId, folderName, "Source Code", "SCM application folder.",
                    ScmAppFolderType.getType());
            }
        }
        catch(NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        catch(ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        }
        catch(InvalidNameException e) {
            throw new SfSystemException(e);
        }
    }
    
    public RepositoryDO createRepository(ProjectPath projectPath,
        String repositoryDirectoryName, String title, String description,
        boolean idRequiredOnCommit, ExternalSystemKey systemId, String comment,
        boolean hideMonitoringDetails, boolean searchEnabled, RepositoryParamDO[] repoParams)
        throws InvalidNameException, ObjectAlreadyExistsException,
                NoSuchObjectException,
                CouldNotCreateRepositoryException, ScmLimitationException
    {
        ScmAdapter scmAdapter;
        try {
            // The adapter connection is needed before validation because the path-length check
            // depends on it. An invalid external system becomes an unchecked error.
            scmAdapter = (ScmAdapter) this.integrationService.getConnection(systemId, new UserSessionKey[0]);
        }
        catch (ExternalSystemInvalidException e) {
            throw new SfSystemException(e);
        }
        
        // The name must start with a lowercase letter and then use only lowercase letters, digits,
        // '_' or '-'. For example "core-lib_2" passes, while "2lib" or "CoreLib" throw
        // InvalidNameException.
        if (!repositoryDirectoryName.matches("[a-z][a-z0-9_\\-]*")) {
            throw new InvalidNameException(repositoryDirectoryName);
        }
        // This checks the full path the adapter builds for the directory name, not just the name.
        // A short name can still fail if the adapter's root path is long enough to push the total
        // past 128 characters.
        if (scmAdapter.getRepositoryPath(repositoryDirectoryName).length() > 128) {
            throw new InvalidNameException(repositoryDirectoryName);
        }
        ProjectKey projectId = this.coreService.getProjectKey(projectPath,
                new UserSessionKey[0]);
        
        // Parameters are validated before the branch, so both queued requests and direct creation
        // reject bad keys.
        validateRepositoryParams(repoParams);
        AccessControlService accessService = ServiceUtil.getAccessControlService();
        // Creation goes through approval only when the adapter requires it and the caller lacks
        // site-wide EDIT_SCM permission. Otherwise the repository is created directly below.
        if (scmAdapter.requireApproval() &&!accessService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH,
                IntegrationType.CATEGORY_EDIT.EDIT_SCM, new UserSessionKey[0]))
        {
            NamedValues request = new NamedValues();
            request.put(REQUEST_NAME, repositoryDirectoryName);
            request.put(REQUEST_TITLE, title);
            request.put(REQUEST_DESCRIPTION, description);
            request.put(REQUEST_PROJECT_PATH, projectPath.getProjectPathString());
            request.put(REQUEST_SYSTEM_ID, systemId.getGuid());
            // Booleans are stored as "true" or "false" strings, since the request holds only
            // string values.
            request.put(REQUEST_ID_REQUIRED_ON_COMMIT, String.valueOf(idRequiredOnCommit));
            request.put(REQUEST_COMMENT, comment);
            request.put(REQUEST_HIDE_MONITORING_DETAILS, String.valueOf(hideMonitoringDetails));
            request.put(REQUEST_SEARCH_ENABLED_DETAILS, String.valueOf(searchEnabled));
            
            if(repoParams!=null)
            {
                for (int i = 0; i < repoParams.length; i++) 
                {
                    // Each parameter is flattened into its own numbered entry with the value
                    // "key:value". For example, key "depth" with value "3" at index 0 becomes
                    // RepositoryParam0 = "depth:3". Keys are limited to \w characters, so the
                    // first ':' always separates the key from the value.
                    request.put(REQUEST_REPOSITORY_PARAM+i, repoParams[i].getParamKey()+":"+repoParams[i].getParamValue());
                }
            }
            
            // The request is stored before the system data and admins are looked up. A failure
            // after this line leaves the request behind even though the method throws.
            this.requestApprovalService.createRequest(
                RepositoryType.getType().getTypeString(), request,
                new UserSessionKey[0]);
            
            ExternalSystemDO systemDO = this.integrationService.getExternalSystemData(systemId, new UserSessionKey[0]);
            NamedValues params= systemDO.getAdapterParams();
            
            
            // This local map shadows the injected EJBContext field of the same name within this
            // block.
            Map context = new HashMap();
            context.put("repositoryTitle", title);
            context.put("repositoryName", repositoryDirectoryName);
            context.put("systemTitle", systemDO.getTitle());
            // The adapter's RepositoryRootPath parameter is shown to admins as the location of the
            // requested repository.
            context.put("requestInPath", params.get("RepositoryRootPath"));
            context.put("repositoryDescription", description);
            context.put("comment", comment);
            try {
                // The recipient set depends on site configuration: SCM integration admins alone,
                // or SCM admins followed by site admins.
                UserDO[] admins = this.configurationHelperBean.getConfiguration().getNotifySiteAdminsForSiteActivities()
                    ? getIntegrationScmAdminsAndSiteAdmins()
                    : getIntegrationScmAdmins();

                this.messagingService.sendSystemEmail(admins,
                    "scm_repository_request_create", context,
                    new MimeAttachment[0],
                    projectId, ScmApplication.getName(),
                    new UserSessionKey[0]);
            } catch (TemplateDisabledException e) {}

            
            // A null result means the repository was only requested and is pending approval.
            // Callers must not treat null as a created repository.
            return null;
        }
        // This is the direct path, taken when no approval is needed or the caller already holds
        // site-wide EDIT_SCM.
        return doCreateRepository(projectPath, repositoryDirectoryName, title, description,
            idRequiredOnCommit, systemId, hideMonitoringDetails, searchEnabled, repoParams);
    }
    
    private UserDO[] getIntegrationScmAdminsAndSiteAdmins()
        throws NoSuchObjectException {
        UserDO[] scmAdmins = getIntegrationScmAdmins();
        UserDO[] siteAdmins = ServiceUtil.getUserService()
        .getSiteAdmins();
        // Users who are both SCM admins and site admins appear twice, so they may receive the
        // email twice.
        UserDO[] allAdmins = new UserDO[scmAdmins.length + siteAdmins.length];
        System.arraycopy(scmAdmins, 0, allAdmins, 0, scmAdmins.length);
        System.arraycopy(siteAdmins, 0, allAdmins, scmAdmins.length,
            siteAdmins.length);
        return allAdmins;
    }    
    
    private void validateRepositoryParams(RepositoryParamDO[] repoParams) throws ScmLimitationException {
        if(repoParams!=null)
        {
            for (int i = 0; i < repoParams.length; i++) 
            {
                // Each key must be 1 to 30 word characters (letters, digits, '_'). For example
                // "max_size" passes and "max-size" is rejected. A null array is accepted, but a
                // null element in it fails here.
                if(!repoParams[i].getParamKey().matches("\\w{1,30}"))
                    throw new ScmLimitationException("Repository parameter key " + repoParams[i].getParamKey() + " is invalid");
            }
        }
    }

    /**
     * Each user with site-wide EDIT_SCM permission costs one getUserData call. An empty role
     * yields an empty array, not null.
     */
    public UserDO[] getIntegrationScmAdmins()
        throws NoSuchObjectException {
        UserList<?> userList = this.accessControlService
            .listUsersWithPermissionInSiteWideRole(IntegrationType.CATEGORY_EDIT.EDIT_SCM);
        int size = userList.size();
        UserDO[] userDOs = new UserDO[size];
        for (int i = 0; i < size; i++) {
            UserRow row = (UserRow)userList.get(i);
            userDOs[i] = this.userService.getUserData(
                row.getId(), new UserSessionKey[0]);
        }
        return userDOs;
    }
    
    /**
     * This returns null when the adapter has no code browser or the viewer URL is null.
     */
    public String getInternalCodeBrowserChangesHref(FolderPath repository, RepositoryDO repositoryData){
        String url = null;
        
        try {
                ExternalSystemDO system = this.integrationService.getExternalSystemData(repositoryData.getSystemId(), new UserSessionKey[0]);
                ScmAdapter adapter = (ScmAdapter)this.integrationService.getConnection((ExternalSystemKey)system.getId(), new UserSessionKey[0]);
                
                // Adapters without a code browser get no link at all, rather than a viewer URL.
                if(!adapter.supportsCodeBrowser())
                    return null;

                url = getScmViewerUrl(repository, null, null, true);
            
                if(url!=null)
                    url += (url.indexOf('?') == -1 ? '?' : '&') + "tfPath=" + repository.getPathString();
                
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }catch (ExternalSystemInvalidException e) {
            throw new SfSystemException(e);
        }
        
        return url;
    }
    
    public String getInternalCodeBrowserCommitHref(FolderPath repository, CommitDO commitData, RepositoryDO repositoryData){
        String url = null;
        
        try {
                    ExternalSystemDO system = this.integrationService.getExternalSystemData(repositoryData.getSystemId(), new UserSessionKey[0]);
                    ScmAdapter adapter = (ScmAdapter)this.integrationService.getConnection((ExternalSystemKey)system.getId(), new UserSessionKey[0]);
                    
                    if(!adapter.supportsCodeBrowser())
                        return null;
                    
                    // the version of the first file of the commit
                    String version = null;
                    // Only the version of the first file in the commit is used. A commit with no
                    // files yields null instead of a URL.
                    for (Object fileDataObj : commitData.getFiles()) {
                        ScmFileRow fileData = (ScmFileRow)fileDataObj;
                        version = fileData.getVersion();
                        break;
                    }
                    
                    if(version == null)
                        return null;
                    
                    boolean showCommit = true;
                    url = getScmViewerUrl(repository, null, version, showCommit);
                
                    if(url!=null)
                        url += (url.indexOf('?') == -1 ? '?' : '&') + "tfPath=" + repository.getPathString() + "&cmmtId=" + commitData.getId().getGuid();
                    
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }catch (ExternalSystemInvalidException e) {
            throw new SfSystemException(e);
        }
        
        return url;
    }
    
    public String getScmViewerUrl(FolderPath repository, String file, String revision, boolean showDiff) {
        RepositoryDO repositoryData = getRepositoryData(repository);
        try {
            ExternalSystemDO system = this.integrationService.getExternalSystemData(repositoryData.getSystemId(), new UserSessionKey[0]);
            ScmAdapter adapter = (ScmAdapter)this.integrationService.getConnection((ExternalSystemKey)system.getId(), new UserSessionKey[0]);
            // Only the last path component is passed to the adapter, for example "/root/svn/mylib"
            // gives "mylib".
            File f = new File(repositoryData.getRepositoryPath());
            String repositoryDirectoryName = f.getName();
            String url = adapter.getScmViewerUrl(repositoryDirectoryName, file, revision, showDiff);
            
            return url;
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        catch (ExternalSystemInvalidException e) {
            throw new SfSystemException(e);
        }
    }
    
    public String getScmApiUrl(FolderPath repository) throws NoSuchObjectException {
        RepositoryDO repositoryData = getRepositoryData(repository);
        ExternalSystemKey systemId = repositoryData.getSystemId();
        // The repository's external system determines the API URL.
        return getScmApiUrl(systemId);
    }
    
    public String getScmApiUrl(ExternalSystemKey systemKey)
        throws NoSuchObjectException {

        ExternalSystemDO systemData = integrationService
            .getExternalSystemData(systemKey, new UserSessionKey[0]);
        return ScmAdapterUtil.getScmApiUrl(systemData.getAdapterParams(),
            systemData.getAdapterName(), systemData.getAdapterCategory());
    }
    
    public Boolean isManagedScmRepository(FolderPath repository)
    {
        RepositoryDO repositoryData = getRepositoryData(repository);
        try 
        {
            ExternalSystemDO system = this.integrationService.getExternalSystemData(repositoryData.getSystemId(), new UserSessionKey[0]);
            ScmAdapter adapter = (ScmAdapter)this.integrationService.getConnection((ExternalSystemKey)system.getId(), new UserSessionKey[0]);
            
            return adapter.isManaged();
        }
        catch (NoSuchObjectException e) 
        {
            throw new SfSystemException(e);
        }
        catch (ExternalSystemInvalidException e) 
        {
            throw new SfSystemException(e);
        }
    }
    
    public Boolean scmViewerInNewWindow(FolderPath repository)
    {
        RepositoryDO repositoryData = getRepositoryData(repository);
        try 
        {
            ExternalSystemDO system = this.integrationService.getExternalSystemData(repositoryData.getSystemId(), new UserSessionKey[0]);
            ScmAdapter adapter = (ScmAdapter)this.integrationService.getConnection((ExternalSystemKey)system.getId(), new UserSessionKey[0]);
            
            return adapter.scmViewerInNewWindow();
        }
        catch (NoSuchObjectException e) 
        {
            throw new SfSystemException(e);
        }
        catch (ExternalSystemInvalidException e) 
        {
            throw new SfSystemException(e);
        }
    }
    
    /**
     * Create a request for the given user(s) to be given permission to access
     * the indicated repository. 
     * 
     * @param repositoryId  The repository to grant permissions to these users for.
     * @param users  The users to grant permission to.
     * @param comment  Additional comment on the request.
     * @throws NoSuchObjectException  If the repository does not exist.
     */
    public void createRepositoryAccessRequest(RepositoryKey repositoryId, 
            String[] users, String comment) throws NoSuchObjectException {
        NamedValues request = new NamedValues();
        boolean sendRequestEmail = true;
        // A null or empty user list creates no request, deletes nothing and sends no email.
        if (users == null || users.length < 1) {
            return;
        }
        
        // see if there is an existing request and delete all of the existing requests
        RepositoryAccessRequestList requestList = listRepositoryAccessRequests();
        // Any earlier access request for the same repository is deleted and replaced by this one.
        // When that happens, no email is sent for the new request.
        for (Iterator i = requestList.iterator(); i.hasNext();) {
            RepositoryAccessRequestRow requestRow = (RepositoryAccessRequestRow)i.next();
            if (requestRow.getRepositoryId().equals(repositoryId)) {
                deleteRequest(requestRow.getId(), 
                    "This request was superceded by another request.");
                sendRequestEmail = false;
            }
        }
        
        // The users are joined with commas, for example {"u1","u2"} becomes "u1,u2". Index 0 is
        // safe because the empty case returned above.
        String userList = users[0];
        for (int i = 1; i < users.length; i++) {
            userList = userList + "," + users[i];
        }
        // A missing repository throws NoSuchObjectException here. By this point, earlier requests
        // for it may already have been deleted.
        RepositoryDO repositoryData = getRepositoryData(repositoryId);
        request.put(REQUEST_ACCESS_LIST, userList);
        request.put("Repository", repositoryData.getPath().getPathString());
        request.put(REQUEST_COMMENT, comment);
        this.requestApprovalService.createRequest(ACCESS_REQUEST_TYPE,
            request, new UserSessionKey[0]);
        if (sendRequestEmail)
        {
            Map context = new HashMap();
            context.put("comment", comment);
            try
            {
                ProjectDO projectData =
                    this.coreService.getProjectData(repositoryData.getProjectId(), new UserSessionKey[0]);
                ExternalSystemDO systemData = this.integrationService.getExternalSystemData(
                    repositoryData.getSystemId(), new UserSessionKey[0]);
                context.put("repositoryTitle", repositoryData.getTitle());
                context.put("repositoryName", 
                    repositoryData.getPath().getFolderName());
                context.put("projectTitle", projectData.getTitle());
                context.put("systemTitle", systemData.getTitle());
                
                UserDO[] admins = this.configurationHelperBean.getConfiguration().getNotifySiteAdminsForSiteActivities()
                    ? getIntegrationScmAdminsAndSiteAdmins()
                    : getIntegrationScmAdmins();

                this.messagingService.sendSystemEmail(admins,
                    "scm_repository_access_request_create", context,
                    new MimeAttachment[0],
                    (ProjectKey)projectData.getId(),
                    ScmApplication.getName(), new UserSessionKey[0]);
            }
            catch (NoSuchObjectException e)
            {
                // The request is already stored at this point, so this failure surfaces as an
                // unchecked error after the fact.
                throw new SfSystemException(e);
            } catch (TemplateDisabledException e) {}
        }
    }
    
    public void setRepositoryData(RepositoryDO repositoryData)
        throws NoSuchObjectException, VersionMismatchException, ScmLimitationException {
        
        // Set replaces all stored params with the given ones.
        setRepositoryData(repositoryData, false);
    }
    
    public void updateRepositoryData(RepositoryDO repositoryData)
        throws NoSuchObjectException, VersionMismatchException, ScmLimitationException 
    {
        // Update passes the new params along when clearing the old ones.
        setRepositoryData(repositoryData, true);
    }
    
    private void setRepositoryData(RepositoryDO repositoryData, boolean keepUntouchedParams)
    throws NoSuchObjectException, VersionMismatchException, ScmLimitationException 
    {
        // The stored state is captured before any change, so the update event below can carry both
        // the old and the new data.
        RepositoryDO originalRepositoryDO = getRepositoryData(repositoryData.key());

        this.coreService.setFolderMetaData(repositoryData);

        Repository repository;

        try
        {            
            // The lookup uses the id of the stored repository. A missing row is wrapped as an
            // unchecked error after the folder metadata above has already been written.
            repository = scmRepo.find(originalRepositoryDO.getId().getGuid());

            repository.setIdRequiredOnCommit(repositoryData.getIdRequiredOnCommit());
            repository.setHideMonitoringDetails(repositoryData.getHideMonitoringDetails());
            repository.setSearchEnabled(repositoryData.getSearchEnabled());
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
        
        // The update path passes the new params to the delete call. The set path removes every
        // parameter of the repository before the params are recreated below.
        if(keepUntouchedParams)
            deleteRepositoryParams(repositoryData.key(), repositoryData.getParams());
        else
            deleteRepositoryParams(repositoryData.key());
        
        createRepositoryParams(repositoryData.getParams(), repositoryData.key());
        
        RepositoryDO updatedDocumentData;
        try {
            updatedDocumentData = getRepositoryData(repository);
        }
        catch (NoSuchRepositoryException e) {
            throw new SfSystemException(e);
        }
        // The event fires only after the folder metadata, flags and params are all written, so
        // listeners see the final state.
        FolderEvent.notifyUpdate(originalRepositoryDO, updatedDocumentData);
    }
    
    /**
     * Pending external-system requests are listed first, then pending repository-delete requests,
     * all in one list with the column names given here.
     */
    public SystemRequestList listSystemRequests() {
        SystemRequestList result = new SystemRequestList();
        result.setColumnNames(new String[] {
            "id", "systemId", "systemTitle", "systemAction",
            "username", "repositoryList", "createdDate"
        });
        Collection pendingRequets = requestApprovalService.listRequests(
            ScmSystemRequest.EXTERNAL_SYSTEM_REQUEST_TYPE, "Pending",
            new UserSessionKey[0]);
        addRequestsToList(pendingRequets, result);
        pendingRequets = requestApprovalService.listRequests(
            ScmSystemRequest.REPOSITORY_DELETE_REQUEST_TYPE, "Pending",
            new UserSessionKey[0]);
        addRequestsToList(pendingRequets, result);
        return result;
    }
    
     
}
