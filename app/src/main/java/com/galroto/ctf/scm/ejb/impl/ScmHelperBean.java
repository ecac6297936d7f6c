/*
 * Creates, updates, moves and deletes SCM repositories, records and validates commits, lists
 * repositories and commits, and runs the approval workflows for repository, access and system
 * requests. A repository is a core folder plus a Repository entity with the same id, and the
 * getRepositoryData overloads merge these with the external system's data. Every SCM-side action
 * goes to the ScmAdapter that integrationService.getConnection returns for the repository's
 * system. createCommit and updateCommit call assertIsValidCommitLog before changing data and mark
 * the transaction rollback-only when it fails. The event handlers pass platform events on to the
 * adapters, and a lazily built static web client serves work item lookups.
 */
package com.galroto.ctf.scm.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.pluggable.model.IAProjectAssociation;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.scm.model.AuthorizedKeys;
import com.galroto.ctf.scm.model.Commit;
import com.galroto.ctf.scm.model.FileVersion;
import com.galroto.ctf.scm.model.Repository;
import com.galroto.ctf.scm.model.RepositoryParam;
import com.galroto.ctf.scm.repository.AuthorizedKeysRepository;
import com.galroto.ctf.scm.repository.CommitRepository;
import com.galroto.ctf.scm.repository.FileVersionRepository;
import com.galroto.ctf.scm.repository.ScmParamRepository;
import com.galroto.ctf.scm.repository.ScmRepository;
import com.galroto.ctf.scm.service.ExternalIntegrationUpdateEvent;
import com.galroto.ctf.scm.service.ScmAccessChangeEventPass;
import com.galroto.ctf.scm.util.ScmPermissionsUtil;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.common.util.PluggablePrefixUtil;
import com.jalvinex.sf.server.apps.scm.AppServerPermissionsCallbackImpl;
import com.jalvinex.sf.server.apps.scm.AuthorizedKeysListQuery;
import com.jalvinex.sf.server.apps.scm.CommitCountQuery;
import com.jalvinex.sf.server.apps.scm.CommitListQuery;
import com.jalvinex.sf.server.apps.scm.RepositoryListQuery;
import com.jalvinex.sf.server.apps.scm.ScmHelperQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.IntegratedAppRemoteService;
import com.jalvinex.sf.server.common.util.TextProcessingUtil;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.common.util.TransactionUtil;
import com.jalvinex.sf.server.fields.scm.CommitFields;
import com.jalvinex.sf.server.fields.scm.RepositoryFields;
import com.jalvinex.sf.server.fields.scm.ScmFileFields;
import com.jalvinex.sf.server.fields.scm.ScmFileVersionFields;
import com.jalvinex.sf.server.integration.scm.ManagedScmAdapter;
import com.jalvinex.sf.server.integration.scm.ScmAdapterUtil;
import com.jalvinex.sf.server.integration.scm.gitadapter.GitScmAdapter;
import com.jalvinex.sf.server.services.ServiceManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.GroupEvent;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.event.ProjectEvent;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.event.ReplicaEvent;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleOperationEvent;
import com.jalvinex.sf.server.services.event.TeamEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.event.UserPasswordEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.IntegrationAdapter;
import com.jalvinex.sf.server.services.integration.ScmAdapter;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemRequest;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.services.scm.AuthorizedKeysList;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.CommitEvent;
import com.jalvinex.sf.server.services.scm.CommitList;
import com.jalvinex.sf.server.services.scm.CommitListFilter;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.DetailedSCMPreCommitDO;
import com.jalvinex.sf.server.services.scm.DetailedSCMPreCommitEvent;
import com.jalvinex.sf.server.services.scm.IllegalRepositoryMoveException;
import com.jalvinex.sf.server.services.scm.InvalidCommitMessageException;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.RepositoryAccessRequestList;
import com.jalvinex.sf.server.services.scm.RepositoryAccessRequestRow;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryListFilter;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.RepositoryRequestDO;
import com.jalvinex.sf.server.services.scm.RepositoryRequestList;
import com.jalvinex.sf.server.services.scm.RepositoryRequestRow;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.scm.ScmExternalSystemList;
import com.jalvinex.sf.server.services.scm.ScmExternalSystemRow;
import com.jalvinex.sf.server.services.scm.ScmFileList;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.scm.SystemRequestList;
import com.jalvinex.sf.server.services.scm.SystemRequestRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.AuthorizedKeysKey;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.CommitType;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.GlobalPlugComponentKey;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryParamKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.ScmAppFolderKey;
import com.jalvinex.sf.server.types.ScmAppFolderType;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.ScmFileKey;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import org.apache.axis.AxisFault;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Handles SCM request workflows: system requests, repository access requests and repository
 * creation requests. Each approval or rejection changes the request state and then sends a
 * templated notification. Disabled templates are skipped silently.
 * <p>
 * Helper for SCM repositories, commits, repository requests and SCM adapter operations.
 * <p>
 * Forwards platform events to the adapters of the external systems listed under the "SCM" type. In
 * each handler, checked lookup failures are rethrown as SfSystemException.
 */
@Dependent
public class ScmHelperBean {

    // ~ Instance Fields --------------------------------------------------------------------------

    /** SCM repository access. */
    @Inject
    private ScmRepository scmRepo;

    /**
     * Commit entities looked up by GUID; createCommit creates them, getCommitData reads the
     * message from them and updateCommit rewrites that message.
     */
    @Inject
    private CommitRepository commitRepository;
    
    /**
     * Authorized key entries, one per username; createAuthorizedKeysFile inserts or updates them
     * and getAuthorizedKeys reads them back.
     */
    @Inject
    private AuthorizedKeysRepository aKRepository;
    
    /**
     * Repository parameter rows keyed by repository GUID. createRepositoryParams inserts them, the
     * deleteRepositoryParams overloads remove them, and getAndCopySystemData loads them into each
     * RepositoryDO.
     */
    @Inject
    private ScmParamRepository paramRepository;
    
    /**
     * File version rows that map a commit to its revision (getCommitDataRevisionFileOnly) and a
     * revision plus repository back to a commit (getCommitKey).
     */
    @Inject
    private FileVersionRepository fileVersionRepository;
    
    @EJB
    private UserService userService;
    
    /**
     * Stores one file version per changed file when createCommit records a commit, and lists a
     * commit's files for getCommitData.
     */
    @Inject
    private ScmFileHelperBean scmFileHelperBean;
    
    @EJB
    private AccessControlService accessControlService;
    
    @EJB
    private CoreService coreService;
    
    /**
     * The source of every ScmAdapter (through getConnection) and of the external system records;
     * nearly every public method here goes through it.
     */
    @EJB
    private IntegrationService integrationService;
    
    /**
     * Holds pending requests whose payload is a NamedValues map; createRepository and
     * createRepositoryAccessRequest write them and the list, approve and reject methods read them
     * back by key.
     */
    @EJB
    private RequestApprovalService requestApprovalService;
    @EJB
    private MessagingService messagingService;
    
    /**
     * Supplies the site configuration that decides whether site admins are added to request
     * notifications, and whether hosted mode is flagged in password mails.
     */
    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    
    /**
     * Resolves integrated application prefixes, their SCM flags, project links and the base URL of
     * the work item plug.
     */
    @EJB
    private PluggableService pluggableService;
    
    /**
     * Reads artifact status class and assignee for the open and owned checks on commit IDs.
     */
    @EJB
    private TrackerService trackerService;
    
    /**
     * Supplies the current user for commit validation and commit creation, and the access tokens
     * used for work item queries.
     */
    @EJB
    private AuthenticationService authService;
    
    /**
     * Creates the generic and integrated application relationships that link a new commit to the
     * IDs named in its message.
     */
    @EJB
    private RelationshipService relationshipService;
    
    /**
     * Receives warnings when malformed requests are deleted, failed repository creation cleanups,
     * and the logging around integrated application and work item calls.
     */
    @Inject
    private Logger smLogger;

    /**
     * Regular expression pattern matching probable object identifiers.
     * Matched against the whole entry, so an unrecognised word is only reported as a bad ID when
     * it looks like one: 3 to 8 lowercase letters then at least 4 digits (e.g. "artf1234"), or any
     * text with an underscore followed by word characters (e.g. "foo_bar"). Plain words such as
     * "fixed" pass silently.
     */
    private static final Pattern PROBABLE_OBJECTID_PATTERN =
    	Pattern.compile("([a-z]{3,8}[0-9]{4,})|(.+_\\w+)");
    
    /**
     * Keys of the values stored in repository requests.
     */
    private static final String REQUEST_NAME = "RepositoryName";
    /**
     * Keys written by createRepository into the request payload; approveRepositoryRequest,
     * rejectRepositoryRequest, listRepositoryRequests and getRepositoryRequestData read the same
     * keys back as string literals, so both sides must change together.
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
    /**
     * Used as a prefix with the parameter index appended, giving RepositoryParam0,
     * RepositoryParam1 and so on, each holding "key:value". approveRepositoryRequest reads indices
     * upward from 0 and stops at the first missing one, so the indices must stay contiguous.
     */
    private static final String REQUEST_REPOSITORY_PARAM = "RepositoryParam";    
    /**
     * Access requests use the repository type string plus ".ACCESS", which keeps them apart from
     * creation requests filed under the bare type string.
     * The access request request type
     */
    private static final String ACCESS_REQUEST_TYPE =
            RepositoryType.getType().getTypeString() + ".ACCESS";
    
    /**
     * Container transaction context, used here to mark the transaction rollback-only when
     * createCommit or updateCommit meets an invalid commit message. Several methods declare a
     * local Map named context that hides this field.
     */
    @Resource
    private EJBContext context;
    
    /**
     * Creates the SCM application folder under the project's root folder, with a newly generated
     * folder key, unless a folder with that name already exists there; a second call therefore
     * leaves the first folder in place. Checked failures from the core service become
     * SfSystemException.
     */
    public void initialize(ProjectKey projectId, FolderKey rootFolderId) {
        try {
            String folderName = ScmApplication.getApplicationFolderName();
            // The existence check is by folder name under the given root, which is what lets
            // doCreateRepository later resolve the application folder by path.
            if (!this.coreService.doesFolderExist(rootFolderId, folderName)){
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
    
    /**
     * Validates the name and parameters, then either files an approval request and returns null,
     * or creates the repository at once through doCreateRepository. The request branch is taken
     * only when the adapter requires approval and the caller lacks the site-wide EDIT_SCM
     * permission, so callers must handle a null result.
     */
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
            // The adapter is fetched first because the length check below needs the full path the
            // adapter would give this directory name; an invalid system becomes SfSystemException
            // before any name check.
            scmAdapter = (ScmAdapter) this.integrationService.getConnection(systemId, new UserSessionKey[0]);
        }
        catch (ExternalSystemInvalidException e) {
            throw new SfSystemException(e);
        }
        
        // The name must start with a lowercase letter and then use only lowercase letters, digits,
        // underscores or hyphens: "my-repo_2" passes, while "2repo", "MyRepo" and "" throw
        // InvalidNameException.
        if (!repositoryDirectoryName.matches("[a-z][a-z0-9_\\-]*")) {
            throw new InvalidNameException(repositoryDirectoryName);
        }
        // The limit applies to the adapter's full repository path, not to the bare name, so a
        // short name can still fail when the system's repository root is long; a root plus name
        // totalling 129 characters is rejected.
        if (scmAdapter.getRepositoryPath(repositoryDirectoryName).length() > 128) {
            throw new InvalidNameException(repositoryDirectoryName);
        }
        // The project key is resolved before either branch; in the request branch it is only used
        // to address the admin notification.
        ProjectKey projectId = this.coreService.getProjectKey(projectPath,
                new UserSessionKey[0]);
        
        // Parameter keys are checked before the branch, so an invalid key is rejected both when a
        // request would be filed and when the repository would be created directly.
        validateRepositoryParams(repoParams);
        AccessControlService accessService = ServiceUtil.getAccessControlService();
        // Same approval rule as deleteRepository: a caller holding site-wide EDIT_SCM bypasses
        // approval even on a system that requires it.
        if (scmAdapter.requireApproval() &&!accessService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH,
                IntegrationType.CATEGORY_EDIT.EDIT_SCM, new UserSessionKey[0]))
        {
            NamedValues request = new NamedValues();
            request.put(REQUEST_NAME, repositoryDirectoryName);
            request.put(REQUEST_TITLE, title);
            request.put(REQUEST_DESCRIPTION, description);
            request.put(REQUEST_PROJECT_PATH, projectPath.getProjectPathString());
            request.put(REQUEST_SYSTEM_ID, systemId.getGuid());
            request.put(REQUEST_ID_REQUIRED_ON_COMMIT, String.valueOf(idRequiredOnCommit));
            request.put(REQUEST_COMMENT, comment);
            request.put(REQUEST_HIDE_MONITORING_DETAILS, String.valueOf(hideMonitoringDetails));
            request.put(REQUEST_SEARCH_ENABLED_DETAILS, String.valueOf(searchEnabled));
            
            // Each parameter is flattened to "key:value" under an indexed key.
            // approveRepositoryRequest splits on the first colon only, so a value may contain
            // colons; keys cannot, because validateRepositoryParams limits them to word
            // characters.
            if(repoParams!=null)
            {
                for (int i = 0; i < repoParams.length; i++) 
                {
                    request.put(REQUEST_REPOSITORY_PARAM+i, repoParams[i].getParamKey()+":"+repoParams[i].getParamValue());
                }
            }
            
            // Creation requests are filed under the bare repository type string;
            // listRepositoryRequests reads this type, while access requests use
            // ACCESS_REQUEST_TYPE and stay separate.
            this.requestApprovalService.createRequest(
                RepositoryType.getType().getTypeString(), request,
                new UserSessionKey[0]);
            
            // The system record is fetched after the request is stored and is only used to fill
            // the notification template.
            ExternalSystemDO systemDO = this.integrationService.getExternalSystemData(systemId, new UserSessionKey[0]);
            NamedValues params= systemDO.getAdapterParams();
            
            
            Map context = new HashMap();
            context.put("repositoryTitle", title);
            context.put("repositoryName", repositoryDirectoryName);
            context.put("systemTitle", systemDO.getTitle());
            // The template sees the system's RepositoryRootPath adapter parameter as
            // requestInPath; it is null when the system has no such parameter.
            context.put("requestInPath", params.get("RepositoryRootPath"));
            context.put("repositoryDescription", description);
            context.put("comment", comment);
            try {
                // Recipients are the users with site-wide EDIT_SCM, plus all site admins when the
                // configuration asks for site admins to be notified. A disabled template is
                // ignored by the empty catch, and the request stays filed.
                UserDO[] admins = this.configurationHelperBean.getConfiguration().getNotifySiteAdminsForSiteActivities()
                    ? getIntegrationScmAdminsAndSiteAdmins()
                    : getIntegrationScmAdmins();

                this.messagingService.sendSystemEmail(admins,
                    "scm_repository_request_create", context,
                    new MimeAttachment[0],
                    projectId, ScmApplication.getName(),
                    new UserSessionKey[0]);
            } catch (TemplateDisabledException e) {}

            
            // A null result tells the caller that a request was filed instead of creating a
            // repository.
            return null;
        }
        return doCreateRepository(projectPath, repositoryDirectoryName, title, description,
            idRequiredOnCommit, systemId, hideMonitoringDetails, searchEnabled, repoParams);
    }
    
    /**
     * Concatenates SCM admins first, then site admins, without removing duplicates: two SCM admins
     * and three site admins give five entries, and a user in both groups appears twice.
     */
    private UserDO[] getIntegrationScmAdminsAndSiteAdmins()
        throws NoSuchObjectException {
        UserDO[] scmAdmins = getIntegrationScmAdmins();
        UserDO[] siteAdmins = ServiceUtil.getUserService()
        .getSiteAdmins();
        // The array is sized to hold both lists exactly; the two arraycopy calls fill positions 0
        // to n-1 and n to n+m-1.
        UserDO[] allAdmins = new UserDO[scmAdmins.length + siteAdmins.length];
        System.arraycopy(scmAdmins, 0, allAdmins, 0, scmAdmins.length);
        System.arraycopy(siteAdmins, 0, allAdmins, scmAdmins.length,
            siteAdmins.length);
        return allAdmins;
    }    
    
    /**
     * Rejects any parameter whose key is not 1 to 30 word characters (letters, digits,
     * underscore). "IdOwnedByCommitter" passes, while "my-key" or a 31-character key throws
     * ScmLimitationException. A null array is accepted and values are not checked.
     */
    private void validateRepositoryParams(RepositoryParamDO[] repoParams) throws ScmLimitationException {
        if(repoParams!=null)
        {
            for (int i = 0; i < repoParams.length; i++) 
            {
                // matches() tests the whole key, so "ok key" fails because of the space even
                // though "ok" alone would pass.
                if(!repoParams[i].getParamKey().matches("\\w{1,30}"))
                    throw new ScmLimitationException("Repository parameter key " + repoParams[i].getParamKey() + " is invalid");
            }
        }
    }

    /**
     * Lists the users holding the EDIT_SCM permission in a site-wide role and loads each one's
     * full UserDO, keeping the list order. An empty list gives an empty array, which
     * sendSystemEmail then receives.
     */
    public UserDO[] getIntegrationScmAdmins()
        throws NoSuchObjectException {
        UserList<?> userList = this.accessControlService
            .listUsersWithPermissionInSiteWideRole(IntegrationType.CATEGORY_EDIT.EDIT_SCM);
        int size = userList.size();
        UserDO[] userDOs = new UserDO[size];
        // Each row is loaded separately through the user service, so the cost grows with the
        // number of SCM admins.
        for (int i = 0; i < size; i++) {
            UserRow row = (UserRow)userList.get(i);
            userDOs[i] = this.userService.getUserData(
                row.getId(), new UserSessionKey[0]);
        }
        return userDOs;
    }
    
    /**
     * Builds a link to the changes view of the built-in code browser, or returns null when the
     * adapter has no code browser or no viewer URL. The repository folder path is appended as
     * tfPath, after "?" or "&" depending on whether the URL already has a query.
     */
    public String getInternalCodeBrowserChangesHref(FolderPath repository, RepositoryDO repositoryData){
        String url = null;
        
        try {
                // The system record is read only to get its key for getConnection; a missing
                // system or an invalid connection becomes SfSystemException.
                ExternalSystemDO system = this.integrationService.getExternalSystemData(repositoryData.getSystemId(), new UserSessionKey[0]);
                ScmAdapter adapter = (ScmAdapter)this.integrationService.getConnection((ExternalSystemKey)system.getId(), new UserSessionKey[0]);
                
                // Adapters without a code browser give null here, before any viewer URL is built.
                if(!adapter.supportsCodeBrowser())
                    return null;

                url = getScmViewerUrl(repository, null, null, true);
            
                // Example: "view" becomes "view?tfPath=/proj/repo", while "view?r=1" becomes
                // "view?r=1&tfPath=/proj/repo".
                if(url!=null)
                    url += (url.indexOf('?') == -1 ? '?' : '&') + "tfPath=" + repository.getPathString();
                
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }catch (ExternalSystemInvalidException e) {
            throw new SfSystemException(e);
        }
        
        return url;
    }
    
    /**
     * Like getInternalCodeBrowserChangesHref, but points at one commit: the viewer URL uses the
     * version of the commit's first file, and the commit GUID is appended as cmmtId after tfPath.
     */
    public String getInternalCodeBrowserCommitHref(FolderPath repository, CommitDO commitData, RepositoryDO repositoryData){
        String url = null;
        
        try {
                    ExternalSystemDO system = this.integrationService.getExternalSystemData(repositoryData.getSystemId(), new UserSessionKey[0]);
                    ScmAdapter adapter = (ScmAdapter)this.integrationService.getConnection((ExternalSystemKey)system.getId(), new UserSessionKey[0]);
                    
                    if(!adapter.supportsCodeBrowser())
                        return null;
                    
                    // the version of the first file of the commit
                    String version = null;
                    // Only the first row is read; the loop exists to take that element from the
                    // iterable and then breaks.
                    for (Object fileDataObj : commitData.getFiles()) {
                        ScmFileRow fileData = (ScmFileRow)fileDataObj;
                        version = fileData.getVersion();
                        break;
                    }
                    
                    // A commit with no file rows has no revision to show, so no link is produced.
                    if(version == null)
                        return null;
                    
                    boolean showCommit = true;
                    url = getScmViewerUrl(repository, null, version, showCommit);
                
                    // Example: "view" becomes "view?tfPath=/proj/repo&cmmtId=<commit GUID>".
                    if(url!=null)
                        url += (url.indexOf('?') == -1 ? '?' : '&') + "tfPath=" + repository.getPathString() + "&cmmtId=" + commitData.getId().getGuid();
                    
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }catch (ExternalSystemInvalidException e) {
            throw new SfSystemException(e);
        }
        
        return url;
    }
    
    /**
     * Resolves the repository, then asks its adapter for a viewer URL for an optional file and
     * revision. The adapter gets only the last segment of the stored repository path, so
     * "/repos/alpha" is passed as "alpha".
     */
    public String getScmViewerUrl(FolderPath repository, String file, String revision, boolean showDiff) {
        RepositoryDO repositoryData = getRepositoryData(repository);
        try {
            ExternalSystemDO system = this.integrationService.getExternalSystemData(repositoryData.getSystemId(), new UserSessionKey[0]);
            ScmAdapter adapter = (ScmAdapter)this.integrationService.getConnection((ExternalSystemKey)system.getId(), new UserSessionKey[0]);
            // File is used only to split off the last path segment; nothing on disk is touched.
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
    
    /**
     * Resolves the repository's system and returns that system's API URL through the overload
     * below.
     */
    public String getScmApiUrl(FolderPath repository) throws NoSuchObjectException {
        RepositoryDO repositoryData = getRepositoryData(repository);
        ExternalSystemKey systemId = repositoryData.getSystemId();
        return getScmApiUrl(systemId);
    }
    
    /**
     * The URL is derived by ScmAdapterUtil from the system's adapter parameters, adapter name and
     * adapter category; no adapter connection is opened.
     */
    public String getScmApiUrl(ExternalSystemKey systemKey)
        throws NoSuchObjectException {

        ExternalSystemDO systemData = integrationService
            .getExternalSystemData(systemKey, new UserSessionKey[0]);
        return ScmAdapterUtil.getScmApiUrl(systemData.getAdapterParams(),
            systemData.getAdapterName(), systemData.getAdapterCategory());
    }
    
    /**
     * Reports whether the repository's adapter is a managed one; getChangedPaths uses this to
     * decide whether to add system and root parameters to file URLs.
     */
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
    
    /**
     * Reports the adapter's preference for opening the viewer in a new window; lookup failures
     * become SfSystemException like the other adapter queries here.
     */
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
        // The payload carries the comma-joined usernames, the repository folder path and the
        // comment; the filer is recorded by the request service.
        NamedValues request = new NamedValues();
        boolean sendRequestEmail = true;
        // A null or empty user list returns before anything else happens, so existing requests for
        // the repository are kept.
        if (users == null || users.length < 1) {
            return;
        }
        
        // see if there is an existing request and delete all of the existing requests
        RepositoryAccessRequestList requestList = listRepositoryAccessRequests();
        // Every pending access request for the same repository is deleted and replaced by the new
        // one. When one was found, admins were already notified of the earlier request, so no new
        // email is sent. listRepositoryAccessRequests also deletes invalid requests of any
        // repository along the way.
        for (Iterator i = requestList.iterator(); i.hasNext();) {
            RepositoryAccessRequestRow requestRow = (RepositoryAccessRequestRow)i.next();
            if (requestRow.getRepositoryId().equals(repositoryId)) {
                deleteRequest(requestRow.getId(), 
                    "This request was superceded by another request.");
                sendRequestEmail = false;
            }
        }
        
        // Example: {"ann", "bob", "carl"} gives "ann,bob,carl"; a single user gives just that
        // name.
        String userList = users[0];
        for (int i = 1; i < users.length; i++) {
            userList = userList + "," + users[i];
        }
        RepositoryDO repositoryData = getRepositoryData(repositoryId);
        request.put(REQUEST_ACCESS_LIST, userList);
        // Only the folder path is stored, not the repository id, so
        // approveOrRejectRepositoryAccessRequest and listRepositoryAccessRequests take their path
        // branch for these requests.
        request.put("Repository", repositoryData.getPath().getPathString());
        request.put(REQUEST_COMMENT, comment);
        this.requestApprovalService.createRequest(ACCESS_REQUEST_TYPE,
            request, new UserSessionKey[0]);
        // Notifies the SCM admins, plus site admins when configured, with the repository, project
        // and system titles. A disabled template is ignored, and a missing project or system
        // becomes SfSystemException.
        if (sendRequestEmail)
        {
            Map context = new HashMap();
            context.put("comment", comment);
            try
            {
                // The project and system are loaded only to supply titles to the template.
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
                throw new SfSystemException(e);
            } catch (TemplateDisabledException e) {}
        }
    }
    
    /**
     * Saves the repository and replaces its whole parameter set with the given one, so parameters
     * left out of repositoryData are deleted.
     */
    public void setRepositoryData(RepositoryDO repositoryData)
        throws NoSuchObjectException, VersionMismatchException, ScmLimitationException {
        
        setRepositoryData(repositoryData, false);
    }
    
    /**
     * Saves the repository but deletes only the stored parameters whose keys appear in
     * repositoryData, keeping all others.
     */
    public void updateRepositoryData(RepositoryDO repositoryData)
        throws NoSuchObjectException, VersionMismatchException, ScmLimitationException 
    {
        setRepositoryData(repositoryData, true);
    }
    
    /**
     * Reads the current state for the update event, saves folder metadata, copies the three flags
     * onto the entity, rewrites parameters and fires FolderEvent.notifyUpdate. Example with stored
     * {A, B} and new {A'}: update mode deletes A, creates A' and keeps B; set mode deletes A and B
     * and creates A'. A parameter with an empty value is deleted but not recreated.
     */
    private void setRepositoryData(RepositoryDO repositoryData, boolean keepUntouchedParams)
    throws NoSuchObjectException, VersionMismatchException, ScmLimitationException 
    {
        // The original is read before any change so the update event can carry the state before
        // and after.
        RepositoryDO originalRepositoryDO = getRepositoryData(repositoryData.key());

        this.coreService.setFolderMetaData(repositoryData);

        Repository repository;

        try
        {            
            // The entity is looked up by the folder's GUID, since folder and entity share one id.
            repository = scmRepo.find(originalRepositoryDO.getId().getGuid());

            repository.setIdRequiredOnCommit(repositoryData.getIdRequiredOnCommit());
            repository.setHideMonitoringDetails(repositoryData.getHideMonitoringDetails());
            repository.setSearchEnabled(repositoryData.getSearchEnabled());
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
        
        // Deletion must run before createRepositoryParams; otherwise a resubmitted key would be
        // inserted next to its old row.
        if(keepUntouchedParams)
            deleteRepositoryParams(repositoryData.key(), repositoryData.getParams());
        else
            deleteRepositoryParams(repositoryData.key());
        
        // Parameters with an empty or null value are skipped here, so sending a key with an empty
        // value removes it.
        createRepositoryParams(repositoryData.getParams(), repositoryData.key());
        
        RepositoryDO updatedDocumentData;
        try {
            // Re-read from the entity so the event sees the flags and parameters just written.
            updatedDocumentData = getRepositoryData(repository);
        }
        catch (NoSuchRepositoryException e) {
            throw new SfSystemException(e);
        }
        // Listeners receive both snapshots; the original was read before setFolderMetaData.
        FolderEvent.notifyUpdate(originalRepositoryDO, updatedDocumentData);
    }
    
    /**
     * Combines pending external system requests and repository delete requests into one list with
     * the columns named below. Listing is not read-only: addRequestsToList deletes malformed
     * requests it meets.
     */
    public SystemRequestList listSystemRequests() {
        SystemRequestList result = new SystemRequestList();
        result.setColumnNames(new String[] {
            "id", "systemId", "systemTitle", "systemAction",
            "username", "repositoryList", "createdDate"
        });
        // Both request types are read with status "Pending", so approved or rejected requests
        // never appear.
        Collection pendingRequets = requestApprovalService.listRequests(
            ScmSystemRequest.EXTERNAL_SYSTEM_REQUEST_TYPE, "Pending",
            new UserSessionKey[0]);
        addRequestsToList(pendingRequets, result);
        // Delete requests are appended after system requests, so the list is grouped by type
        // rather than sorted by date.
        pendingRequets = requestApprovalService.listRequests(
            ScmSystemRequest.REPOSITORY_DELETE_REQUEST_TYPE, "Pending",
            new UserSessionKey[0]);
        addRequestsToList(pendingRequets, result);
        return result;
    }

    /**
     * Converts each request into a row with the system title added. A request with no
     * RepositorySystem value or an unknown system is deleted and skipped, so the returned list can
     * be shorter than the input.
     */
    private void addRequestsToList(Collection pendingRequets, SystemRequestList result) {
        Iterator iterator = pendingRequets.iterator();
        while (iterator.hasNext()) {
            RequestDO requestDO = (RequestDO) iterator.next();
            NamedValues requestData = requestDO.getRequestData();
            SystemRequestRow requestRow = new SystemRequestRow();

            String systemIdString = requestData.get("RepositorySystem");
            // A missing system id makes the request unusable for display or approval, so it is
            // removed instead of being shown.
            if (systemIdString == null) {
                // Bad requests. Delete them
                deleteRequest(requestDO.key(), "No associated system for request.");
                continue;
            }
            // The system key is built from the stored GUID string without checking it; an unknown
            // GUID shows up as NoSuchObjectException below.
            ExternalSystemKey systemId = new ExternalSystemKey(systemIdString);
            ExternalSystemDO systemData;
            try {
                systemData = integrationService.getExternalSystemData(systemId);
            } catch (NoSuchObjectException e) {
                // Bad requests. Delete them
                deleteRequest(requestDO.key(), "Invalid system for request.");
                continue;
            }

            requestRow.setId(requestDO.key());
            requestRow.setCreatedDate(requestDO.getCreatedDate());
            requestRow.setUsername(requestData.get("username"));
            requestRow.setRepositoryList(requestData.get("updatedUserAccess"));
            requestRow.setSystemAction(requestData.get("systemAction"));
            requestRow.setSystemId(systemId);
            requestRow.setSystemTitle(systemData.getTitle());
            result.add(requestRow);
        }
    }

    /**
     * Counts pending access requests as stored, without the cleanup that
     * listRepositoryAccessRequests performs, so the count can exceed that list's length.
     */
    public int getRepositoryAccessRequestsCount() {
        return requestApprovalService.getRequestsCount(ACCESS_REQUEST_TYPE, "Pending");
    }

    /**
     * Turns pending access requests into display rows. Requests identify their repository either
     * by folder path ("Repository") or by id ("repositoryId"). A request whose repository, project
     * or system cannot be found is deleted and skipped.
     */
    public RepositoryAccessRequestList listRepositoryAccessRequests() {
        RepositoryAccessRequestList result = new RepositoryAccessRequestList();

        Collection pendingRequests = requestApprovalService.listRequests(ACCESS_REQUEST_TYPE, "Pending");
        Iterator iterator = pendingRequests.iterator();
        while (iterator.hasNext()) {
            RepositoryAccessRequestRow requestRow = new RepositoryAccessRequestRow();
            RequestDO requestDO = (RequestDO) iterator.next();

            NamedValues requestData = requestDO.getRequestData();

            RepositoryDO repositoryData = null;
            // Path-based requests are the ones createRepositoryAccessRequest writes; requests
            // holding a repositoryId are handled by the branch below.
            if (requestData.containsKey("Repository")) {
                String folderPathStr = requestData.get("Repository");
                FolderPath repositoryPath = FolderPath.createFolderPathFromString(folderPathStr);

                // We should not have requests for non-existing repositories.
                // Delete if one is encountered
                if (coreService.doesFolderExist(repositoryPath)) {
                    repositoryData = getRepositoryData(repositoryPath);
                }
            } else if (requestData.containsKey("repositoryId")) {
                // A repositoryId that no longer resolves leaves repositoryData null instead of
                // failing the whole listing.
                RepositoryKey repositoryId = new RepositoryKey(requestData.get("repositoryId"));
                try {
                    repositoryData = getRepositoryData(repositoryId);
                } catch (NoSuchObjectException e) {
                    // repositoryData is already null
                    repositoryData = null;
                }
            }
            // Neither key present also ends here, so a request naming no repository is deleted.
            if (repositoryData == null) {
                deleteRequest(requestDO.key(), "Invalid repository request: " + requestDO.key().getGuid());
                continue;
            }
            FolderPath repositoryPath = repositoryData.getPath();

            // A repository whose project is gone makes the request invalid, even when the
            // repository data could still be read.
            if (!coreService.doesProjectExist(repositoryPath.getProjectPath())) {
                deleteRequest(requestDO.getId(), "Invalid Project Path - " + repositoryPath.getProjectPath());
                continue;
            }

            ProjectDO projectData;
            try {
                projectData = coreService.getProjectData(repositoryData.getProjectId());
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
            requestRow.setProjectPath(repositoryPath.getProjectPath());
            requestRow.setProjectTitle(projectData.getTitle());

            ExternalSystemKey systemKey = repositoryData.getSystemId();
            ExternalSystemDO systemDO;
            // An unknown system deletes the request; the project lookup above, by contrast, throws
            // SfSystemException.
            try {
                systemDO = integrationService.getExternalSystemData(systemKey);
            } catch (NoSuchObjectException e) {
                deleteRequest(requestDO.getId(), "Invalid System Key - " + systemKey);
                continue;
            }

            // grantAccess and revokeAccess are copied as stored and are null for requests written
            // by createRepositoryAccessRequest, which stores only AccessList.
            requestRow.setId(requestDO.getId());
            requestRow.setSystem(systemDO.getId().getGuid());
            requestRow.setSystemTitle(systemDO.getTitle());
            requestRow.setRepositoryId(repositoryData.key());
            requestRow.setRepositoryPath(repositoryPath);
            requestRow.setRepositoryTitle(repositoryData.getTitle());
            requestRow.setCreatedDate(requestDO.getCreatedDate());
            requestRow.setComment(requestData.get("Comment"));
            requestRow.setUserList(requestData.get("AccessList"));
            requestRow.setGrantList(requestData.get("grantAccess"));
            requestRow.setRevokeList(requestData.get("revokeAccess"));
            result.add(requestRow);
        }
        return result;
    }

    /**
     * Approves a system request; see approveOrRejectSystemRequest for the side effects.
     */
    public void approveSystemRequest(RequestKey requestKey, String comment) throws NoSuchObjectException {
        approveOrRejectSystemRequest(requestKey, comment, true);
    }

    public void rejectSystemRequest(RequestKey requestKey, String comment) throws NoSuchObjectException {
        approveOrRejectSystemRequest(requestKey, comment, false);
    }

    /**
     * Reads the request, changes its state, runs the approved action, then mails the admins and
     * the requester. Only the action "deleteRepository" has an effect here, and only on approval.
     * The same template, "scm_system_request_approved", is used for rejections; the comment and
     * action text show the outcome.
     */
    private void approveOrRejectSystemRequest(RequestKey requestKey, String comment, boolean isApprove)
            throws NoSuchObjectException {
        // The request data is read before the state change so its payload and creator are
        // available afterwards.
        RequestDO requestData = requestApprovalService.getRequestData(requestKey);
        try {
            // A request not in a state the service accepts raises InvalidRequestStateException,
            // which becomes SfSystemException before any action is run.
            if (isApprove) {
                requestApprovalService.approveRequest(requestKey, comment);
            } else {
                requestApprovalService.rejectRequest(requestKey, comment);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidRequestStateException e) {
            throw new SfSystemException(e);
        }

        Map context = new HashMap();
        context.put("comment", comment);

        NamedValues requestValues = requestData.getRequestData();
        // A request without RepositorySystem passes null to the key; addRequestsToList deletes
        // such requests when they are listed.
        ExternalSystemKey systemId = new ExternalSystemKey(requestValues.get("RepositorySystem"));
        ExternalSystemDO systemData = integrationService.getExternalSystemData(systemId);

        String action = requestValues.get("systemAction");
        // On approval, deleteRepositoryReal deletes the core folder at once, without going back
        // through the approval check in deleteRepository.
        if ("deleteRepository".equals(action) && isApprove) {
            deleteRepositoryReal(new RepositoryKey(requestValues.get("repositoryId")));
        }

        UserDO requestedUserData;
        try {
            requestedUserData = userService.getUserData(requestData.getCreatedBy(), false, false);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        // Send the Notification
        String username = requestValues.get("username");
        // Requests without a username still produce mail, with "N/A" in the template.
        if (username == null) {
            username = "N/A";
        }
        // The action name selects the message key, e.g. "deleteRepository" gives
        // "approve_system_request.action.deleteRepository", always in English.
        String actionString = Localizer.getLocalizedCommonString("approve_system_request.action." + action,
                Locale.ENGLISH);

        context.put("username", username);
        context.put("action", actionString);
        context.put("createdOn", requestData.getCreatedDate());
        context.put("systemTitle", systemData.getTitle());

        try {
            // The requester is appended as the last recipient; if the requester is also an admin,
            // that person receives the mail twice.
            UserDO[] admins = configurationHelperBean.getConfiguration().getNotifySiteAdminsForSiteActivities()
                    ? getIntegrationScmAdminsAndSiteAdmins()
                    : getIntegrationScmAdmins();
            // The array has one extra slot: with three admins, indexes 0 to 2 hold the admins and
            // index 3 the requester.
            UserDO[] adminsAndRequestedUser = new UserDO[admins.length + 1];
            System.arraycopy(admins, 0, adminsAndRequestedUser, 0, admins.length);
            adminsAndRequestedUser[admins.length] = requestedUserData;
            messagingService.sendSystemEmail(adminsAndRequestedUser,
                    "scm_system_request_approved", context);

        } catch (TemplateDisabledException ignore) {
        }
    }

    /**
     * Approves an access request; only its state and the requester's mail are handled here.
     */
    public void approveRepositoryAccessRequest(RequestKey requestKey, String comment) throws NoSuchObjectException {
        approveOrRejectRepositoryAccessRequest(requestKey, comment, true);
    }

    public void rejectRepositoryAccessRequest(RequestKey requestKey, String comment) throws NoSuchObjectException {
        approveOrRejectRepositoryAccessRequest(requestKey, comment, false);
    }

    /**
     * Changes the request state, then mails the requester with repository, project, system and
     * user list details. The same template, "scm_repository_access_request_approved", is sent for
     * rejections too. No permissions are granted in this method.
     */
    private void approveOrRejectRepositoryAccessRequest(RequestKey requestKey, String comment, boolean isApprove)
            throws NoSuchObjectException {
        RequestDO requestData = requestApprovalService.getRequestData(requestKey);
        try {
            if (isApprove) {
                requestApprovalService.approveRequest(requestKey, comment);
            } else {
                requestApprovalService.rejectRequest(requestKey, comment);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidRequestStateException e) {
            throw new SfSystemException(e);
        }

        Map context = new HashMap();
        context.put("comment", comment);

        NamedValues requestValues = requestData.getRequestData();

        String repositoryIdStr = requestValues.get("repositoryId");
        FolderPath repositoryPath;
        RepositoryDO repositoryData;
        // Requests from createRepositoryAccessRequest hold only "Repository", so they take this
        // branch.
        if (repositoryIdStr == null) {
            // Older requests identify the repository by its folder path
            String folderPathString = requestValues.get("Repository");
            // A request with neither key cannot be resolved and fails with SfSystemException,
            // after its state was already changed above.
            if (folderPathString == null) {
                throw new SfSystemException("Repository request has no repository information.");
            }
            repositoryPath = FolderPath.createFolderPathFromString(folderPathString);
            repositoryData = getRepositoryData(repositoryPath);
        } else {
            RepositoryKey repositoryId = new RepositoryKey(repositoryIdStr);
            repositoryData = getRepositoryData(repositoryId);
            repositoryPath = repositoryData.getPath();
        }

        // The stored comma-joined list goes to the template unchanged.
        String users = requestValues.get("AccessList");

        // Get the project title and system title needed for the email's content
        ProjectDO projectData = coreService.getProjectData(repositoryData.getProjectId());
        ExternalSystemDO systemData = integrationService.getExternalSystemData(repositoryData.getSystemId());

        context.put("repositoryTitle", repositoryData.getTitle());
        context.put("repositoryName", repositoryPath.getFolderName());
        context.put("userList", users);
        context.put("projectTitle", projectData.getTitle());
        context.put("systemTitle", systemData.getTitle());

        // The requester is the only recipient; an unknown creator becomes SfSystemException and a
        // disabled template is ignored.
        try {
            messagingService.sendTemplatedApplicationEmail(
                    new UserDO[] { userService.getUserData(requestData.getCreatedBy(), false, false) },
                    "scm_repository_access_request_approved", context,
                    new MimeAttachment[] {}, (ProjectKey) projectData.getId(), ScmApplication.getName());
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        } catch (TemplateDisabledException e) {
            // can be safely ignored here
        }
    }

    /**
     * Runs the direct and indirect role queries for the user on the given system and returns their
     * combined rows in one RoleList.
     */
    public RoleList getUserAllRoleList(String username, String exsyId) {
        // Get direct and indirect roles for this user
        Query directRoles = ScmHelperQuery.getDirectRolesQuery(username, exsyId);
        Query indirectRoles = ScmHelperQuery.getIndirectRolesQuery(username, exsyId);
        QueryCombiner combinedQuery = new QueryCombiner();
        combinedQuery.addQuery(directRoles);
        combinedQuery.addQuery(indirectRoles);
        return (RoleList) combinedQuery.execute(new RoleList());
    }

    /**
     * Returns only the roles the user holds through indirect membership, from the indirect-roles
     * query alone.
     */
    public RoleList getUserIndirectRoleList(String username, String exsyId) {
        // Get indirect roles for this user
        Query indirectRoles = ScmHelperQuery.getIndirectRolesQuery(username, exsyId);
        return (RoleList) indirectRoles.execute(new RoleList());
    }

    /**
     * Returns only the roles assigned directly to the user, from the direct-roles query alone.
     */
    public RoleList getUserRoleList(String username, String exsyId) {
        Query directRoles = ScmHelperQuery.getDirectRolesQuery(username, exsyId);
        return (RoleList) directRoles.execute(new RoleList());
    }

    /**
     * Loads the entity by GUID and builds the full RepositoryDO from entity, folder and system
     * data. Both a missing entity and a missing folder are reported as NoSuchObjectException
     * carrying the GUID.
     */
    public RepositoryDO getRepositoryData(RepositoryKey repositoryId) throws NoSuchObjectException {
        try {
            Repository repository = scmRepo.find(repositoryId.getGuid());
            return getRepositoryData(repository);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(repositoryId.getGuid(), e);
        } catch (NoSuchRepositoryException e) {
            throw new NoSuchObjectException(repositoryId.getGuid(), e);
        }
    }

    /**
     * Builds the DO the other way round from the key overload: folder data first, then the entity
     * found by the folder's GUID, then system data. A missing entity becomes the unchecked
     * SfSystemException, not NoSuchObjectException.
     */
    public RepositoryDO getRepositoryData(FolderPath repositoryPath) {
        try {

            RepositoryDO repositoryData = new RepositoryDO();
            // Folder data is copied first because the entity lookup below needs the id it
            // provides.
            IFolder folder = coreService.getFolderHandle(repositoryPath);
            coreService.copyFolderData(repositoryData, folder);

            // Works because doCreateRepository creates the folder with the entity's id as its key.
            Repository repository = scmRepo.find(repositoryData.getId().getGuid());

            copyRepositoryData(repositoryData, repository);
            getAndCopySystemData(repositoryData);

            return repositoryData;
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Recreates the arguments of createRepository from the request payload, creates the
     * repository, marks the request approved and mails the requester. The repository is created
     * before approval, so a failed creation leaves the request pending; name problems and
     * duplicates are reported as CouldNotCreateRepositoryException.
     */
    public RepositoryDO approveRepositoryRequest(RequestKey requestKey, String comment) throws NoSuchObjectException,
            CouldNotCreateRepositoryException, ScmLimitationException {
        RequestDO requestData = requestApprovalService.getRequestData(requestKey);
        NamedValues values = requestData.getRequestData();
        ExternalSystemKey systemKey = new ExternalSystemKey(values.get("RepositorySystem"));
        ScmSystemDO systemDO = (ScmSystemDO) integrationService.getExternalSystemData(systemKey);
        NamedValues externalSystemParams = systemDO.getAdapterParams();
        ProjectPath projectPath = new ProjectPath(values.get("RepositoryProject"));
        String name = values.get("RepositoryName");
        String title = values.get("RepositoryTitle");
        String desc = values.get("RepositoryDescription");
        String reqArtifactStr = values.get("IdRequiredOnCommit");
        boolean requireArtifactOnCommit;
        // Boolean.valueOf gives true only for "true" in any case; a missing or misspelled value
        // gives false.
        requireArtifactOnCommit = Boolean.valueOf(reqArtifactStr).booleanValue();

        String reqMonitoringDetailsStr = values.get("HideMonitoringDetails");
        boolean hideMonitoringDetails;
        hideMonitoringDetails = Boolean.valueOf(reqMonitoringDetailsStr).booleanValue();

        String reqSearchEnabledDetailsStr = values.get("SearchEnabledDetails");
        boolean searchEnabled;
        searchEnabled = Boolean.valueOf(reqSearchEnabledDetailsStr).booleanValue();

        List params = new ArrayList();
        // Reads RepositoryParam0, RepositoryParam1 and so on until the first missing index, so
        // stored indices 0, 1 and 3 yield only the first two.
        for (int i = 0; values.get("RepositoryParam" + i) != null; i++) {
            String param = values.get("RepositoryParam" + i);
            // The limit of 2 splits on the first colon only: "IdOwnedByCommitter:enabled" gives
            // key "IdOwnedByCommitter" and value "enabled", and "k:a:b" gives key "k" and value
            // "a:b".
            String[] paramValues = param.split(":", 2);
            RepositoryParamDO paramDO = new RepositoryParamDO();
            paramDO.setParamKey(paramValues[0]);
            paramDO.setParamValue(paramValues[1]);
            params.add(paramDO);
        }

        RepositoryDO repositoryData;
        try {
            // Creation runs directly, without the approval check in createRepository, since this
            // call is itself the approval.
            repositoryData = doCreateRepository(projectPath, name, title, desc, requireArtifactOnCommit, systemKey,
                    hideMonitoringDetails, searchEnabled, (RepositoryParamDO[]) params.toArray(new RepositoryParamDO[params
                            .size()]));
        } catch (InvalidNameException e) {
            throw new CouldNotCreateRepositoryException("The repository name is invalid", e);
        } catch (ObjectAlreadyExistsException e) {
            throw new CouldNotCreateRepositoryException("The repository already exists", e);
        }
        // The path actually created by the adapter is used, which can differ from the predicted
        // one (see doCreateRepository).
        String path = repositoryData.getRepositoryPath();
        try {
            // A request whose state does not allow approval fails here, after the repository has
            // already been created.
            requestApprovalService.approveRequest(requestKey, comment);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidRequestStateException e) {
            throw new SfSystemException(e);
        }

        UserDO userData;
        try {
            userData = userService.getUserData(requestData.getCreatedBy(), false, false);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        Map context = new HashMap();
        context.put("repositoryTitle", title);
        context.put("repositoryName", name);
        context.put("repositoryPath", path);
        context.put("repositoryDescription", desc);
        context.put("externalSystem", systemDO);
        context.put("comment", comment);
        context.put("requestedByUsername", requestData.getCreatedBy());
        // repositoryType
        String adapterName = repositoryData.getScmAdapterName();
        // CVS and Subversion adapters are mapped to the lowercase names the template expects; any
        // other adapter name is passed through unchanged.
        String repositoryType = adapterName;
        if ("CVS".equals(adapterName)) {
            repositoryType = "cvs";
        } else if ("Subversion".equals(adapterName)) {
            repositoryType = "subversion";
        }
        context.put("repositoryType", repositoryType);
        // check out string
        context.put("checkoutString", systemDO.getCheckoutString(userData.getUsername(), repositoryData.getRepositoryPath()));
        // external system host
        context.put("externalSystemHost", externalSystemParams.get("HostName"));

        // The requester alone is mailed; a disabled template skips the mail but the approval
        // stands.
        try {
            messagingService.sendTemplatedSystemEmail(userData,
                    "scm_repository_request_approved", context);
        } catch (TemplateDisabledException e) {
            // If template is disabled, this email is ignored
        }
        return repositoryData;
    }

    /**
     * Rejects a repository creation request and mails the requester the title, name, description,
     * system and comment. Values are read before the state change so the payload is available for
     * the mail.
     */
    public void rejectRepositoryRequest(RequestKey requestKey, String comment) throws NoSuchObjectException {
        RequestDO requestData = requestApprovalService.getRequestData(requestKey);
        NamedValues values = requestData.getRequestData();
        String name = values.get("RepositoryName");
        String title = values.get("RepositoryTitle");
        String desc = values.get("RepositoryDescription");
        ExternalSystemKey systemKey = new ExternalSystemKey(values.get("RepositorySystem"));
        // Invalid request states and missing requests become SfSystemException before any mail is
        // prepared.
        try {
            requestApprovalService.rejectRequest(requestKey, comment);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidRequestStateException e) {
            throw new SfSystemException(e);
        }

        UserDO userData;
        try {
            userData = userService.getUserData(requestData.getCreatedBy(), false, false);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        ExternalSystemDO systemData = integrationService.getExternalSystemData(systemKey);
        Map context = new HashMap();
        context.put("repositoryTitle", title);
        context.put("repositoryName", name);
        context.put("repositoryDescription", desc);
        context.put("externalSystem", systemData);
        context.put("comment", comment);
        try {
            messagingService.sendTemplatedSystemEmail(userData,
                    "scm_repository_request_rejected", context);
        } catch (TemplateDisabledException e) {
            // If template is disabled, this email is ignored
        }
    }

    /**
     * Finds the single non-deleted repository of a system whose stored repository path equals the
     * given path exactly. No row gives NoSuchRepositoryException and more than one gives
     * SfSystemException. doCreateRepository uses this to detect a duplicate directory.
     */
    public RepositoryDO getRepositoryData(ExternalSystemKey systemId, String repositoryPath)
            throws NoSuchRepositoryException {
        Query query = new Query();
        RepositoryFields fields = new RepositoryFields();

        FieldElement idField = query.addMember(fields.id(), "id");
        FieldElement systemIdField = query.addMember(fields.systemId(), "systemId");
        FieldElement repositoryPathField = query.addMember(fields.repositoryPath(), "repositoryPath");
        FieldElement deletedField = query.addMember(fields.extensionFolder().deleted(), "deleted");

        query.addSelect(idField);
        // Deleted repositories are excluded, so a deleted repository's path does not count as
        // taken.
        query.addWhere(new EqualityClause(deletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(systemIdField, EqualityClause.EQUALS, systemId.getGuid()));
        query.addWhere(new EqualityClause(repositoryPathField, EqualityClause.EQUALS, repositoryPath));
        DataList repositoryList = query.execute();
        DataListIterator iter = repositoryList.getListIterator();

        // Moves the iterator onto the first row, which getKey reads below.
        iter.next();
        // Exactly one row is required; two live repositories with the same system and path are
        // treated as a system error.
        if (repositoryList.getRowCount() == 0) {
            throw new NoSuchRepositoryException(systemId, repositoryPath);
        } else if (repositoryList.getRowCount() != 1) {
            throw new SfSystemException();
        }

        Repository repository = null;
        try {
            String id = iter.getKey("id").getGuid();
            repository = scmRepo.find(id);
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
        return getRepositoryData(repository);
    }

    /**
     * For each new user, writes the user's stored keys to the managed adapters and sends the
     * "scm_user_created" mail. A deleted system ends the method with a warning, and an unknown
     * username propagates as InvalidUsernameException, stopping the remaining users.
     */
    public void sendSyncPasswordMail(ExternalSystemKey systemKey, String[] newUsers) throws InvalidUsernameException {
        ExternalSystemDO systemDO = null;
        try {
            systemDO = integrationService.getExternalSystemData(systemKey, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            // someone has already deleted the integration - ignore this email.
            smLogger.warn("Aborting sending mail to users who need to sync password " +
                    "with integration server that doesn't seem to exist.");
            return;
        }

        // Users are handled in array order, so users before a failing one have already been
        // mailed.
        for (int j = 0; j < newUsers.length; j++) {
            String newUser = newUsers[j];
            UserDO userData = userService.getUserData(newUser, false, false, new UserSessionKey[0]);

            // create the key file for keys the user has already uploaded
            String authorizedKeys = getAuthorizedKeys(newUser);
            // Null (no entry) and "" (entry without keys) both mean nothing to write, so only
            // users with stored keys get a file.
            if ((authorizedKeys != null) && !"".equals(authorizedKeys)) {
                createAuthorizedKeysFile(newUser, authorizedKeys);
            }

            HashMap<String, Object> context = new HashMap<String, Object>();
            context.put("externalSystem", systemDO);
            context.put("username", newUser);
            try {
                messagingService.sendTemplatedSystemEmail(userData, "scm_user_created", context,
                        new UserSessionKey[0]);
            } catch (TemplateDisabledException e) {
                // no-op, if the template is disabled
            }
        }
    }

    /**
     * Builds one row per SCM system with audit fields and the approval flag. A system listed by
     * the service but then not found while loading its data becomes SfSystemException.
     */
    public ScmExternalSystemList listScmExternalSystems() {
        ScmExternalSystemList list = new ScmExternalSystemList();
        list.setColumnNames(new String[]{
                "id",
                "title",
                "description",
                "adapterName",
                "requiresApproval",
                "dateCreated",
                "createdBy",
                "lastModifiedBy",
                "dateLastModified"});
        List<ExternalSystem> externalSystems = integrationService.listExternalSystems("SCM", new UserSessionKey[0]);
        for (Iterator iterator = externalSystems.iterator(); iterator.hasNext(); ) {
            ExternalSystem systemRow = (ExternalSystem)iterator.next();
            ExternalSystemKey systemKey = new ExternalSystemKey(systemRow.getId());
            try {
                ScmExternalSystemRow row = new ScmExternalSystemRow();
                ExternalSystemDO systemData = integrationService.getExternalSystemData(systemKey, new UserSessionKey[0]);
                NamedValues configParams = systemData.getAdapterParams();
                row.setId((ExternalSystemKey)systemData.getId());
                row.setDescription(systemData.getDescription());
                row.setAdapterName(systemData.getAdapterName());
                row.setCreatedBy(systemData.getCreatedBy());
                row.setAdapterCategory(systemData.getAdapterCategory());
                row.setDateCreated(systemData.getCreatedDate());
                row.setLastModifiedBy(systemData.getLastModifiedBy());
                row.setDateLastModified(systemData.getLastModifiedDate());
                row.setTitle(systemData.getTitle());
                // A missing RequireApproval parameter gives false, as Boolean.valueOf returns
                // false for null.
                row.setRequiresApproval(Boolean.valueOf(configParams.get("RequireApproval")));
                list.add(row);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }

        return list;
    }

    /**
     * Returns list of all Authorized Keys in the system
     *
     * @return List
     */
    public AuthorizedKeysList listAuthorizedKeys() {
        // Delegates to AuthorizedKeysListQuery, which holds the query definition.
        return AuthorizedKeysListQuery.executeQuery();
    }

    /**
     * Maps an object key to its project: item keys through the item path, folder keys through the
     * folder path. Any other key kind gives null, which createCommit treats as not linkable.
     */
    private ProjectPath getProjectPathFromObjectKey(ObjectKey objectKey) throws NoSuchObjectException {

        if ((Object)objectKey instanceof ItemKey) {

            ItemPath itemPath = coreService.getItemPath((ItemKey)(Object)objectKey, new UserSessionKey[0]);

            return itemPath.getProjectPath();

        } else if (objectKey instanceof FolderKey) {

            FolderPath folderPath = coreService.getFolderPath((FolderKey)objectKey, new UserSessionKey[0]);
            return folderPath.getProjectPath();
        }

        // Null here makes createCommit skip the key without creating a relationship.
        return null;
    }

    /**
     * Returns true at the first prefix whose application has IsScmRequired equal to "true" in any
     * case. A lookup failure for any prefix returns false at once, even if a later prefix would
     * qualify, and an empty set gives false.
     */
    private boolean isScmRequiredForAtLeastOneIntegratedApp(Set<String> prefixes) {
        for (String prefix : prefixes) {
            try {
                String integratedApplicationId = pluggableService.getPlugIdByPrefix(prefix, new UserSessionKey[0]);

                PluggableComponentDO pluggableComponentDO = pluggableService
                        .getPluggableAppData(new PluggableComponentKey(integratedApplicationId), new UserSessionKey[0]);

                if (!pluggableComponentDO.getIsScmRequired().equalsIgnoreCase(Boolean.TRUE.toString())) {
                    continue;
                } else {
                    return true;
                }
            } catch (NoSuchObjectException e) {
                // Iteration order over the set decides whether a failing prefix is reached before
                // a qualifying one.
                return false;
            }
        }
        return false;
    }

    /**
     * Returns "true" or "false", a newline, then message lines; assertIsValidCommitLog reads the
     * first line. IDs are collected from the message, unrecognised tokens are narrowed to work
     * items and integrated application IDs, listeners get a veto, and each object key needs view
     * permission plus the open and owned rules. Example: one viewable ArtifactKey assigned to
     * someone else, with IdOwnedByCommitter enabled, gives "false" plus a "not owned by the
     * committer" line.
     */
    public String isValidCommitMessage(FolderPath repositoryFolder, String commitMessage) {
        RepositoryKey repositoryKey =
                (RepositoryKey)coreService.getFolderKey(repositoryFolder, new UserSessionKey[0]);
        RepositoryDO repositoryDO = null;
        try {
            repositoryDO = getRepositoryData(repositoryKey);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        boolean requiresIdOnCommit = repositoryDO.getIdRequiredOnCommit();

        // Repositories not requiring IDs accept any message without parsing, even an empty one.
        if (!requiresIdOnCommit) {
            return Boolean.TRUE.toString()+"\n"+"Valid commit.";
        }

        // comment parsing
        HashMap resultMap = (HashMap)TextProcessingUtil.parseText(commitMessage);
        ObjectKey[] objectKeys = (ObjectKey[])resultMap.get("goodids");
        ArrayList<String> nonObjectKeyEntries = (ArrayList<String>)resultMap.get("badids");
        String badIDsNullErrorString = "";
        // Neither a recognised key nor any other token means nothing was associated, which fails
        // at once.
        if ((objectKeys == null || objectKeys.length == 0) && (nonObjectKeyEntries == null || nonObjectKeyEntries.isEmpty())) {
            badIDsNullErrorString = "Associations are required on commit.";
            return Boolean.FALSE.toString()+"\n"+badIDsNullErrorString+"\n";
        }
        String projectId = repositoryDO.getProjectId().getGuid();
        boolean atLeastOneValid = false;
        String result = "";
        Map<String, Map<String, Object>> activitySummaries = null;
        boolean foundWorkItems = false;
        User modifiedBy = null;
        // Work items are looked up only for unrecognised tokens and only when the project is
        // linked to the work item plug. Matched remote ids are removed from nonObjectKeyEntries so
        // they are not reported as bad IDs later; a failed lookup yields null and changes nothing.
        if (nonObjectKeyEntries != null && !nonObjectKeyEntries.isEmpty() &&
                isEventQIntegrated(projectId)) {
            modifiedBy = authService.getCurrentUserPOJO(new UserSessionKey[0]);
            activitySummaries = getEventQWorkItems(projectId, nonObjectKeyEntries,
                    modifiedBy.getUsername());
            if (activitySummaries != null && !activitySummaries.isEmpty()) {
                foundWorkItems = true;
                atLeastOneValid = true;
                nonObjectKeyEntries.removeAll(activitySummaries.keySet());
            }
        }
        /**
         * Grab integration info
         */
        boolean requiresIdInOpen = false;
        boolean requiresIdOwned = false;
        // A parameter counts only when its value is exactly "enabled"; with duplicated keys, one
        // enabled entry is enough because of the |=.
        for (RepositoryParamDO pDo : repositoryDO.getParams()) {
            if ("IdRequiredInOpenState".equals(pDo.getParamKey())) {
                requiresIdInOpen |= "enabled".equals(pDo.getParamValue());
            } else if ("IdOwnedByCommitter".equals(pDo.getParamKey())) {
                requiresIdOwned |= "enabled".equals(pDo.getParamValue());
            }
        }

        boolean requiresAtLeastOneWorkItem = requiresIdInOpen || requiresIdOwned;
        // With either rule on and no work item found, at least one recognised key must be an
        // ArtifactKey; a message naming only a document key fails here before any permission
        // check.
        if (requiresAtLeastOneWorkItem && !foundWorkItems) {

            boolean foundArtfKey = false;
            if (objectKeys != null && objectKeys.length > 0) {
                foundArtfKey = Arrays.asList(objectKeys).stream().anyMatch(objKey -> (Object)objKey instanceof ArtifactKey);
            }

            if (!foundArtfKey) {
                return Boolean.FALSE.toString() + "\nArtifact association is required on commit."+"\n";
            }
        }

        //filter out valid RA SCM integrated application IDs
        //there will be no overlap with work items

        Map<String, List> iaPrefixIdMap = findMatchingIntegratedApplicationIds(nonObjectKeyEntries);

        // IDs claimed by an integrated application prefix are removed so they are not reported as
        // bad object IDs. With no unrecognised tokens the map is empty and nothing is removed.
        for (List ids : iaPrefixIdMap.values()) {
            nonObjectKeyEntries.removeAll(ids);
        }

        boolean allValid = true;
        boolean isScmRequiredForAtleastOneIA = false;

        // The integrated applications' own pre-commit check runs only when at least one matched
        // prefix belongs to an application that requires SCM.
        if (!iaPrefixIdMap.isEmpty()) {
            isScmRequiredForAtleastOneIA = isScmRequiredForAtLeastOneIntegratedApp(iaPrefixIdMap.keySet());
        }

        if (isScmRequiredForAtleastOneIA) {

            String response = validateIntegratedApplicationObjectIds(iaPrefixIdMap, projectId);

            String trueStr = Boolean.TRUE.toString();
            String falseStr = Boolean.FALSE.toString();

            // The leading "true" or "false" is cut off and the rest kept as message text. A false
            // answer makes allValid false, but the listener veto below is still checked first.
            if (response.startsWith(trueStr)) {
                atLeastOneValid = true;
                result = response.substring(trueStr.length());

            } else {
                allValid = false;
                result = response.substring(falseStr.length());
            }
        }

        // Listeners of the published event may mark the commit invalid, and their veto is checked
        // before bad IDs and permissions; its message replaces all others, with " Invalid commit"
        // used when none is given.
        DetailedSCMPreCommitDO detailedSCMPreCommitDO =
                validateDetailedSCMPreCommit(repositoryDO, commitMessage, projectId);

        if (!detailedSCMPreCommitDO.getValidCommit()) {
            String commitValidityMessage;
            if (detailedSCMPreCommitDO.getCommitValidityMessage() != null) {
                commitValidityMessage = detailedSCMPreCommitDO.getCommitValidityMessage();
            } else {
                commitValidityMessage = "\n Invalid commit";
            }
            return Boolean.FALSE.toString()+"\n"+commitValidityMessage;
        }
        
        // Leftover tokens count as bad only if they look like IDs: an unknown "artf1234" is
        // reported, while "fixed" is ignored.
        ArrayList<String> badIds = new ArrayList<String>();
        if (nonObjectKeyEntries != null && !nonObjectKeyEntries.isEmpty()) {
            for (Object entryObj : nonObjectKeyEntries) {
                String entry = (String)entryObj;
                Matcher pathMatcher = PROBABLE_OBJECTID_PATTERN.matcher(entry);
                if (pathMatcher.matches()) {
                    badIds.add(entry);
                }
            }
        }
        // Each bad ID adds a line, e.g. "artf1234 is not a valid object ID.", and makes allValid
        // false.
        if (!badIds.isEmpty()) {
            allValid = false;
            for (String badId : badIds) {
                result += badId + " is not a valid object ID.\n";
            }
        }
        // With no open or owned rule the criterion is met from the start; otherwise it turns true
        // only through a valid work item or a viewable ArtifactKey that passes the rules.
        boolean isCriteriaMet = !requiresAtLeastOneWorkItem;
        // The current user is fetched once here when the work item branch did not already fetch
        // it.
        if ((objectKeys != null && objectKeys.length > 0) || foundWorkItems) {
            /**
             * getting user data from current session
             */
            if (modifiedBy == null) {
                modifiedBy = authService.getCurrentUserPOJO(new UserSessionKey[0]);
            }

            if (foundWorkItems) {
                StringBuilder eventQResponse = new StringBuilder();
                // Every work item is checked and reported, and one valid item is enough to meet
                // the criterion.
                for (Map.Entry<String, Map<String, Object>> activityEntry : activitySummaries.entrySet()) {
                    String activityId = activityEntry.getKey();
                    Map<String, Object> activity = activityEntry.getValue();
                    boolean isActivityValid =
                            isWorkItemOpenAndOwnedByCurrentUser(repositoryDO, requiresIdInOpen,
                                    requiresIdOwned, activityId, activity, modifiedBy,
                                    eventQResponse);
                    isCriteriaMet |= isActivityValid;
                }
                result += eventQResponse.toString();
            }
            // The loop condition also guards a null objectKeys when only work items were found.
            for (int i = 0; objectKeys != null && i < objectKeys.length; i++) {
                ObjectKey objectKey = objectKeys[i];
                // Firstly check view permission
                if (this.hasViewPermission(modifiedBy.getUsername(), objectKey)) {
                    // View permission is enough to count as an association, even if the open or
                    // owned rule then fails for this key.
                    atLeastOneValid = true;
                    // open and owned checked
                    String response = isIdOpenAndOwnedByCurrentUser(repositoryDO, requiresIdInOpen, requiresIdOwned, objectKey,
                            modifiedBy.getUsername());
                    // Non-artifact keys and artifacts with no rule enabled come back null, and
                    // passing artifacts come back empty; both count as valid, but only an
                    // ArtifactKey meets the criterion.
                    if (StringUtil.isEmpty(response)) {
                        result += objectKey.getGuid() + " is a valid object ID.\n";
                        isCriteriaMet |= (Object)objectKey instanceof ArtifactKey;
                    } else {
                        // open or owned - failed
                        result += response;
                    }
                } else {
                    // A key the user cannot view is reported as not existing, the same as a
                    // missing object.
                    allValid = false;
                    result += objectKey.getGuid() + " does not exist.\n";
                }
            }
        } else if (!isScmRequiredForAtleastOneIA) {
            // Reached when no object keys or work items remain and no integrated application
            // required SCM, for example when only ignored words were in the message.
            allValid = false;
        }
            // Any invalid ID gives "All associated IDs must be valid."; otherwise no valid
            // association gives "Associations are required on commit.", and an unmet rule gives
            // "false" with the collected details. Only when all three pass is "Valid commit."
            // returned.
            if (allValid) {
                if (!atLeastOneValid) {
                    return Boolean.FALSE.toString()+"\n"+"Associations are required on commit.\n" + result;
                } else if (!isCriteriaMet) {
                    return Boolean.FALSE.toString()+"\n"+result;
                }
                return Boolean.TRUE.toString()+"\n"+"Valid commit.\n" + result;
            } else {
                return Boolean.FALSE.toString()+"\n"+"All associated IDs must be valid.\n" + result;
            }
    }

    /**
     * Asks the work item service for items in the project whose remote_id is one of the given
     * tokens, and returns them keyed by remote_id, each holding the four fields below. Any
     * failure, a missing client or no match gives null; callers treat null and an empty map alike.
     */
    private Map<String, Map<String, Object>> getEventQWorkItems(String projectId, List<String> ids,
            String username) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("in_project [\"" + projectId + "\"]");
        queryBuilder.append("\n");
        queryBuilder.append("restrict_to work_items");
        queryBuilder.append("\n");
        queryBuilder.append("field_contains [\"remote_id\", [");
        // Example: ids ["WI-1", "WI-2"] produce the line field_contains ["remote_id",
        // ["WI-1","WI-2"]] in the query text.
        boolean first = true;
        for (String id : ids) {
            if (!first) {
                queryBuilder.append(",");
            }
            queryBuilder.append("\"" + id + "\"");
            first = false;
        }
        queryBuilder.append("]]\n");
        // The field order here fixes the column order of each returned row: 0 remote_id, 1
        // assigned_to, 2 closed, 3 deleted.
        final String[] fields = new String[]{"remote_id", "assigned_to", "closed", "deleted"};
        queryBuilder.append("fields [");
        first = true;
        for (String field : fields) {
            if (!first) {
                queryBuilder.append(",");
            }
            queryBuilder.append("\"" + field + "\"");
            first = false;
        }
        queryBuilder.append("]\n");
        Map<String, Map<String, Object>> result = null;
        try {
            // A null builder means the plug has no base URL, and the method returns null without
            // querying.
            Invocation.Builder client = getEventQClientBuilder(username);
            if (client != null) {
                Invocation invocation = client.buildPost(Entity.text(queryBuilder.toString()));
                String queryResult = invocation.invoke(String.class);

                /*
                 * Parse the Result
                 */

                JSONParser parser = new JSONParser();

                // The response must be a JSON object whose "items" array holds one array per work
                // item; a missing "items" ends in the catch below with a null result.
                JSONObject jsonObject = (JSONObject)parser.parse(queryResult);

                JSONArray items = (JSONArray)jsonObject.get("items");
                // An empty items array leaves result null.
                if (items.size() > 0) {
                    for (Object obj : items) {
                        JSONArray values = (JSONArray)obj;
                        // Rows with a different column count than requested are skipped; closed
                        // and deleted must be JSON booleans, or the cast throws and the whole
                        // lookup yields null.
                        if (values != null && values.size() == fields.length) {
                            String wiId = (String)values.get(0);
                            String wiAssignedTo = (String)values.get(1);
                            Boolean wiClosed = ((Boolean)values.get(2)).booleanValue();
                            Boolean wiDeleted = ((Boolean)values.get(3)).booleanValue();
                            Map<String, Object> wi = new HashMap<String, Object>();
                            wi.put("remote_id", wiId);
                            wi.put("assigned_to", wiAssignedTo);
                            wi.put("closed", wiClosed);
                            wi.put("deleted", wiDeleted);
                            // The map is created on the first usable row, so no usable rows leave
                            // the result null rather than empty.
                            if (result == null) {
                                result = new HashMap<String, Map<String, Object>>();
                            }
                            result.put(wiId, wi);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are swallowed so commit validation continues as if no work items matched;
            // the stack trace is logged only when debug logging is on.
            if (smLogger.isDebugEnabled()) {
                smLogger.warn("EventQ query failed", e);
            }
            // ignore
        }
        // Null tells isValidCommitMessage that no work item matched, leaving its tokens to the
        // later checks.
        return result;
    }

    /**
     * The project counts as linked when the plug link lookup by project and plug name succeeds; a
     * missing link gives false.
     */
    private boolean isEventQIntegrated(String projectId) {
        try {
            pluggableService.getLinkIdByPlugName(projectId, "EventQ", new UserSessionKey[0]);
            return true;
        } catch (NoSuchObjectException e) {
            return false;
        }
    }

    /**
     * Applies the open and owned rules to one work item, appends one or more result lines to
     * responseBuilder, and returns whether it passed. Ownership accepts the current user's
     * username, email or full name as assigned_to.
     */
    private boolean isWorkItemOpenAndOwnedByCurrentUser(RepositoryDO repositoryDO,
            boolean requiresIdInOpen,
            boolean requiresIdOwned,
            String activityId,
            Map<String, Object> workItem,
            User currentUser,
            StringBuilder responseBuilder) {
        boolean isActivityValid = true;
        if (requiresIdInOpen) {
            // A missing "closed" value counts as open.
            boolean isClosed = workItem.containsKey("closed") && (Boolean)workItem.get("closed");
            if (isClosed) {
                String responseTemplate = "%s is not in open state.\n";
                responseBuilder.append(String.format(responseTemplate, (activityId)));
                isActivityValid = false;
            }
        }
        if (requiresIdOwned) {
            String assignedTo =
                    workItem.containsKey("assigned_to") ? (String)workItem.get("assigned_to") : null;
            // An empty assignee never matches, so an unassigned item fails the owned rule; e.g.
            // assigned_to equal to the user's email passes.
            if (StringUtil.isEmpty(assignedTo)
                    || (!currentUser.getUsername().equals(assignedTo)
                    && !currentUser.getEmail().equals(assignedTo) && !currentUser
                    .getFullName().equals(assignedTo))) {
                String responseTemplate = "%s is not owned by the %s.\n";
                // "pusher" is used for repositories whose adapter name is "Git", "committer" for
                // all others.
                String title = "Git".equals(repositoryDO.getScmAdapterName()) ? "pusher" : "committer";
                responseBuilder.append(String.format(responseTemplate, (activityId), title));
                isActivityValid = false;
            }
        }

        // The valid line is added only when no rule failed, so a failing item gets one or two
        // failure lines and no valid line.
        if (isActivityValid) {
            // valid activity
            String responseTemplate = "%s is a valid work item id.\n";
            responseBuilder.append(String.format(responseTemplate, (activityId)));
        }
        return isActivityValid;
    }
    
    /**
     * Builds a POST request to the work item plug's reporting endpoint for the given user, or
     * returns null when the plug has no base URL. A base of "x" or "x/" both give
     * "x/api/stable/reporting". The user's access token goes in a session header, and timeouts
     * come from application configuration.
     */
    public Invocation.Builder getEventQClientBuilder(String username) {
        Invocation.Builder reportingBuilder = null;
        String eventQBaseUrl = null;
        try {
            eventQBaseUrl = pluggableService.getBaseUrlByPlugName("EventQ", new UserSessionKey[0]);
        } catch (com.galroto.ctf.common.exceptions.NoSuchObjectException e) {
        }

        // An unknown plug and an empty URL both leave reportingBuilder null.
        if (!StringUtil.isEmpty(eventQBaseUrl)) {
            String accessToken = ServiceUtil.getAuthenticationService()
                    .getAccessToken(username, Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()),
                            null);
            // The slash check keeps exactly one "/" between the base and the endpoint path.
            StringBuilder targetUri = new StringBuilder(eventQBaseUrl);
            if (!eventQBaseUrl.endsWith("/")) {
                targetUri.append("/");
            }
            targetUri.append("api/stable/reporting");
            Client client = getEventQClient();
            // Both values are read as Integer from configuration on every call.
            int connectionTimeout = (Integer)AppConfiguration.EVENTQ_CONNECTION_TIMEOUT.getValue();
            int socketTimeout = (Integer)AppConfiguration.EVENTQ_SOCKET_TIMEOUT.getValue();
            // Client.property returns the same client, so these timeouts are set on the shared
            // static instance each time.
            client = client.property("http.connection.timeout", connectionTimeout).property("http.receive.timeout",
                    socketTimeout);

            WebTarget webTarget = client.target(targetUri.toString());
            reportingBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
            MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
            // The token is sent in the X-Orchestrate-Session header.
            headers.add("X-Orchestrate-Session", accessToken);
            headers.add("Content-Type", "form-data");
            reportingBuilder.headers(headers);
        }
        // Null is returned when no base URL was configured.
        return reportingBuilder;
    }

    /**
     * Created once on first use and shared by all instances and threads.
     */
    private static Client eventQClient;

    /**
     * Synchronized so concurrent first calls create only one client.
     */
    private static synchronized Client getEventQClient() {
        if (eventQClient == null) {
            eventQClient = ClientBuilder.newClient();
        }
        return eventQClient;
    }

    /**
     * Method that will check if the current artifact is in open state and 
     * owned by the current user
     * 
     */
    private String isIdOpenAndOwnedByCurrentUser(RepositoryDO repositoryDO, boolean requiresIdInOpen, boolean requiresIdOwned, ObjectKey objectKey, String username) {
        // Returns null when no rule is enabled or the key is not an artifact. Otherwise the string
        // holds one line per failed rule and is empty when both pass, which the caller tests with
        // StringUtil.isEmpty.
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
                response.append(artifactKey.getGuid()).append(" is not owned by the ").append("Git".equals(repositoryDO.getScmAdapterName()) ? "pusher.\n" : "committer.\n");
            }
        }
        
        // An empty string here means the artifact passed every enabled rule.
        return response.toString();
    }
    
    /**
     * An artifact counts as open only when its status class is exactly "Open"; a missing artifact
     * counts as not open.
     */
    private boolean isArtifactInOpenState(ArtifactKey artifactKey) {
        boolean result = true;
        try {
        	ArtifactDO artifactDO = trackerService.getArtifactData(artifactKey, false, new UserSessionKey[0]);
        	// Other status classes, or a null one, give false.
        	result = "Open".equals(artifactDO.getStatusClass()); 
        } catch (com.galroto.ctf.common.exceptions.NoSuchObjectException e) {
        	result = false;
        }
        return result;
    }
    
    /**
     * Only an exact username match with the artifact's assigned user counts; unlike work items,
     * email and full name are not accepted. A missing artifact gives false.
     */
    private boolean isArtifactOwnedByCommitter(ArtifactKey artifactKey, String username) {
        boolean result = true;
        try {
            
           // An unassigned artifact never matches, since username.equals(null) is false.
           result = username.equals(trackerService.getAssignedUser(artifactKey, new UserSessionKey[0]));
        } catch (com.galroto.ctf.common.exceptions.NoSuchObjectException e) {
            result = false;
        }
        return result;
    }
    
    /**
     * Fills a pre-commit object with the message, user, project, repository id and path, and
     * publishes it. Listeners may set its validity and message, and isValidCommitMessage reads
     * them from the same object after notifyCreate returns.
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
        
        // The veto works only if listeners change this instance during notifyCreate.
        DetailedSCMPreCommitEvent.notifyCreate(detailedSCMPreCommitDO);
        
        return detailedSCMPreCommitDO;
    }

    /**
     * Turns a missing object or an unknown user into false, so callers report such keys as not
     * existing instead of failing.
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
	    // Runs in its own transaction: validation first, then the commit entity and its item,
	    // relationships to viewable project objects and integrated application IDs, file versions,
	    // and finally a CommitEvent carrying every association.
	    try {       
	        

	        // get the current user
	        User userData = authService.getCurrentUserPOJO();

   
	        // get repository folder handle and key
	        IFolder repositoryFolder = coreService.getFolderHandle(repositoryPath);
	        
	        RepositoryKey repositoryKey = (RepositoryKey)coreService.getFolderKey(repositoryFolder); 
	        RepositoryDO repository = getRepositoryData(repositoryKey);
	        
	        // Validation runs before anything is created; its InvalidCommitMessageException is
	        // caught at the end, which sets rollback before rethrowing.
	        assertIsValidCommitLog(repository, commitMessage);
	        
	        // create commit program object
	        Commit commitLocal = commitRepository.create(repositoryFolder, title, commitMessage);
	  
	        // create structured data for commit
	        coreService.createItemExtension(new CommitKey(commitLocal.getId()), repositoryFolder, title);
	        
	        // create relationships between commit and artifacts
	        List<ObjectKey> ctfAssociations = new ArrayList<ObjectKey>();
	         
	        // Collects object GUIDs and integrated application IDs together for the commit event;
	        // ctfAssociations holds only the object keys.
	        List<String> ctfAndIAFAssociations = new ArrayList<String>();
	        
	        // Parse the commit message and get the goodids available.
	        
	        Map commitMessageIds = TextProcessingUtil.parseText(commitMessage);
	        
	        // Link the commit only to those objects that belong to a project
	        // and that the current user can view.
	        ObjectKey[] objectKeys = ((ObjectKey[])commitMessageIds.get("goodids"));
	        // The message is parsed again here; only keys that map to a project and that the
	        // committer can view are linked, and others are skipped silently.
	        for (ObjectKey key : objectKeys) {
	       		try {
	       			ProjectPath projectPath = getProjectPathFromObjectKey(key);
	       			if (projectPath == null) {
	       				continue;
	       			}
	       			// Permission uses the committer's username, matching the check in
	       			// isValidCommitMessage.
	       			if (hasViewPermission(userData.getUsername(), key)) {
						relationshipService.createGenericRelationship(new CommitKey(commitLocal.getId()), key,
					            commitMessage, new UserSessionKey[0]);
			            ctfAssociations.add(key);
			            ctfAndIAFAssociations.add(key.getGuid());
	       			}
	       		} catch (NoSuchObjectException e) {
	       			// do nothing
	       		}
	        } 
          
            // Unrecognised tokens are the only candidates for integrated application IDs.
            ArrayList<String> nonObjectKeyEntries  = (ArrayList)commitMessageIds.get("badids");
           
            // Get the prefix to set of IDs that have the same prefix.
            
            Map<String, List> iaPrefixIdMap = findMatchingIntegratedApplicationIds(nonObjectKeyEntries);
            
            // Create iaf plugComponent relationships with those ids matching the patterns of a 
            // valid IA(s) with the correct prefix and in the correct project.
            
            for (String prefix : iaPrefixIdMap.keySet()) {
                 // For each ID, the project that owns it is found, then the first non-null
                 // association of that prefix with that project. An ID with no association is not
                 // linked, and lookup failures are ignored.
                 List<String> idList = iaPrefixIdMap.get(prefix);
                 Iterator<String> idIterator = idList.iterator();
                 while (idIterator.hasNext()) {
                     String thisId = idIterator.next();
                     String linkId = null;
                     try {
                         // The owning project is looked up per ID, so IDs with the same prefix can
                         // link through different associations.
                         String projectId = pluggableService.getProjectIdByIntegratedAppObjectId(thisId, new UserSessionKey[0]);
                         Collection plugs = pluggableService.findByLinkPluggableComponentPrefixAndProject(prefix, projectId, new UserSessionKey[0]);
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
                         // Example: link id "L1" and ID "abc_12" give the key "glpl_L1_abc_12".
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
	            // Reloads the commit through getCommitData to get a full DO and its key; the file
	            // list is still empty at this point.
	            commitData = getCommitData(new CommitKey(commitLocal.getId()));
	        } catch (NoSuchObjectException e) {
	            throw new SfSystemException(e);
	        }
	        CommitKey commitKey = (CommitKey) commitData.getId();
	
	        // Each row is stored as a file version under this commit, given its new key, and the
	        // list replaces the DO's files; a null array leaves the list unchanged.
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
	                // The caller's row objects are updated in place with their new keys.
	                files[i].setId(fileKey);
	                scmFileList.add(files[i]);
	            }
	            commitData.setFiles(scmFileList);
	        }
	      
	        // The event carries the unified diff and the repository's hideMonitoringDetails flag,
	        // which listeners receive along with both association lists.
	        CommitEvent.notifyCreate(commitData, repositoryKey, ctfAssociations, ctfAndIAFAssociations, unifiedDiff , repository.getHideMonitoringDetails(), commitData.getCommitMessage());
	        return commitData;
	    } catch (NoSuchObjectException e) {
		    throw new SfSystemException(e);
		} catch (InvalidRelationshipException e) {
			throw new SfSystemException(e);
	    } catch (InvalidCommitMessageException e) {
	    	// Rollback is set before rethrowing so anything written in this transaction is
	    	// discarded.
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
	    // For each prefix whose application has IsScmRequired exactly "true", calls the
	    // application's post-commit hook with project, user, system, the last repository path
	    // segment, commit id, the message without "prefix_", and the changed paths. Any failure
	    // stops the loop and is rethrown as InvalidCommitMessageException with the original
	    // message.
	    String userId = authService.getCurrentUserPOJO().getId();
	    RepositoryDO repositoryData = getRepositoryData(repositoryPath);
	    for (String prefix : prefixIdMap.keySet()) {
	        try {
                String integratedApplicationId = pluggableService.getPlugIdByPrefix(prefix, new UserSessionKey[0]);
                PluggableComponentDO pluggableComponentDO = pluggableService.getPluggableAppData(
                        new PluggableComponentKey(integratedApplicationId), new UserSessionKey[0]);
                // This comparison is case-sensitive, unlike the equalsIgnoreCase checks in
                // isValidCommitMessage and validateIntegratedApplicationObjectIds.
                if (pluggableComponentDO.getIsScmRequired().equals("true")) {
                    String repoPath = repositoryData.getRepositoryPath();
                    int index = repoPath.lastIndexOf('/');
                    // Example: "/repos/alpha" becomes "alpha"; a path without "/" is sent
                    // unchanged.
                    if (index != -1) {
                        repoPath = repoPath.substring(index + 1);
                    }       
                    // The prefix is stripped case-insensitively: with prefix "abc", "ABC_12 done"
                    // becomes "12 done".
                    pluggableService.callScmPostCommit(integratedApplicationId, repositoryData.getProjectId().getGuid(), userId, repositoryData.getSystemId().getGuid(), repoPath, commitId, commitMessage.replaceAll("(?i)" + prefix + "_", ""), getChangedPaths(files, false, repositoryPath), new UserSessionKey[0]);
                }
            } 
	        catch (Exception e) {
	            // Every exception, including unchecked ones, is reported as
	            // InvalidCommitMessageException.
	            throw new InvalidCommitMessageException(e.getMessage());
            }
	    }
	}
	
    /**
     * Resolves an item path to its commit; a commit that cannot be found is reported as
     * InvalidPathException for that path.
     */
    public CommitDO getCommitData(ItemPath commitPath) {
        ItemKey key = coreService.getItemKey(commitPath, new UserSessionKey[0]);
        try {
            return getCommitData((CommitKey)key);
        } catch (com.galroto.ctf.common.exceptions.NoSuchObjectException e) {
            throw new InvalidPathException(commitPath, e);
        }
    }

    /**
     * Builds a commit DO from the core item, the creator's full name, the stored message and the
     * file list. Files are filtered by the current user's per-path view permission and, for Git,
     * given the commit SHA as version. A missing entity gives NoSuchObjectException with the GUID.
     */
    public CommitDO getCommitData(CommitKey commitId) throws NoSuchObjectException {
        try {
	        CommitDO commitData = new CommitDO();

	        // get item data from core
	        IItem item = coreService.getItemHandle(commitId);
	        coreService.copyItemData(commitData, item);
	
	        // get full name of user
	        User user = null;
			try {
				// An unknown creator becomes SfSystemException rather than NoSuchObjectException.
				user = userService.getUserPOJOUsingCache(commitData.getCreatedBy());
		        commitData.setCreatedByFullname(user.getFullName());

			} catch (InvalidUsernameException e) {
				throw new SfSystemException(e);
			}
	
	        // get commit program object
	        Commit commit = commitRepository.find(commitId.getGuid());
	        // Only the commit message is copied from the entity; everything else comes from the
	        // core item.
	        copyCommitData(commitData, commit);
	
	        // get commit files from file version table
	        ScmFileList fileList = scmFileHelperBean
	                .listScmFilesByCommit((CommitKey) commitData.getId());
	        
	        // The repository is resolved from the commit's folder path for the permission check
	        // and the Git version fix.
	        RepositoryDO repositoryData = getRepositoryData(commitData.getPath().getFolderPath());
	        // Filtering uses the current session user, so two users can see different file lists
	        // for one commit.
	        filterCommitFiles(repositoryData, fileList, authService.getCurrentUserPOJO().getUsername());
	        // Must run after filtering only if the "GIT Commit" row is viewable; when that row is
	        // filtered out the versions stay as stored.
	        fixGitFileVersion(repositoryData, fileList.toArray());
	        commitData.setFiles(fileList);
	
	        return commitData;
        } catch (NoResultException e) {
            throw new NoSuchObjectException(commitId.getGuid(), e);
        }
    }
    
    /**
     * Like getCommitData(CommitKey), but the file list only holds a single row
     * with the commit's revision.
     */
    public CommitDO getCommitDataRevisionFileOnly(CommitKey commitId) throws NoSuchObjectException {
        // Same as getCommitData, but the file list holds one synthetic row with the commit id and
        // its revision, and no per-file permission filter is applied. A missing file version or
        // entity gives NoSuchObjectException.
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
            Commit commit = commitRepository.findById(commitId.getGuid());
            copyCommitData(commitData, commit);

            // get commit files from file version table
            RepositoryDO repositoryData = getRepositoryData(commitData
                    .getPath().getFolderPath());
            // Git repositories look up the commit row by the Git-specific finder; other adapters
            // use the plain commit id lookup.
            FileVersion fv = "Git".equals(repositoryData.getScmAdapterName()) ? fileVersionRepository
                    .findByGitCommitId(commitId) : fileVersionRepository
                    .findByCommitId(commitId);
            // The row carries only the commit id and version; filename and status stay unset.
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
     * Maps a revision string in a repository back to its commit through the file version table; no
     * match gives NoSuchObjectException naming the pair.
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
	 * Only repositories whose adapter name is "Git" are changed. Example: rows {"GIT Commit"
	 * v=abc, "src/A.java" v=1} both end with version abc. Without a "GIT Commit" row nothing
	 * changes.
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
					// The first row with that exact filename wins.
					if ("GIT Commit".equals(fileData.getFilename())) {
						commitSha = fileData.getVersion();
						break;
					}
				}
				// The rows are changed in place, so the caller's array or list sees the new
				// versions.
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
	
	/**
	 * Removes rows the user may not view, checking the path formed by the last repository path
	 * segment, "/", and the filename. Example: repository path "/r/alpha" and file "src/A.java"
	 * are checked as "alpha/src/A.java".
	 */
	private void filterCommitFiles(RepositoryDO repo,
			ScmFileList fileList, String username) {
		
		String systemId = repo.getSystemId().toString();
		// The last segment after splitting on "/" names the repository for the permission check.
		String[] parts = repo.getRepositoryPath().split("/");
		String repoName = parts[parts.length-1];
		
		ArrayList deleteObjects = new ArrayList();
		ScmPermissionsUtil permUtil = ScmPermissionsUtil.getInstance();
		
		for (Object file : fileList) {
			ScmFileRow scmFileRow = (ScmFileRow)file;
			// Each check uses a new AppServerPermissionsCallbackImpl and the "view" action.
			if(!permUtil.hasPermission(username, systemId, repoName + "/"
					+ scmFileRow.getFilename(), "view", new AppServerPermissionsCallbackImpl())) {
				deleteObjects.add(scmFileRow);
			}
		}
		// Rows are collected first and removed after the loop, so the list is not changed while it
		// is being iterated.
		fileList.removeAll(deleteObjects);	
	}

    /**
     * Lists the project's repositories the caller can view.
     */
    public RepositoryList listRepositories(ProjectPath projectPath) throws RBACPermissionDeniedException {
        return listRepositories(projectPath, RepositoryType.CATEGORY_VIEW.VIEW);
    }

    /**
     * The filter is passed straight to RepositoryListQuery, which applies it and the permission
     * check.
     */
    public RepositoryList listRepositories(ProjectPath projectPath, Filter filter) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        return RepositoryListQuery.executeQuery(projectPath, filter);
    }

    /**
     * Lists repositories of the project for which the caller holds the given operation.
     */
    public RepositoryList listRepositories(ProjectPath projectPath, Operation operation) throws RBACPermissionDeniedException {
        return RepositoryListQuery.executeQuery(projectPath, operation);
    }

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
    	// Builds on the base repository query with two conditions: this system and not deleted. No
    	// project restriction is added.
    	RepositoryFields repository = new RepositoryFields();
        Query query = RepositoryList.getBaseQuery(repository);

        query.addWhere(new EqualityClause(query.getFieldElement("systemId"),
            EqualityClause.EQUALS, systemId.getGuid()));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"),
            EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        return (RepositoryList) query.execute(new RepositoryList());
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
        // Adds system title, viewer availability and the weekly commit count to every row of
        // listRepositories.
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
        // Combines the project and system restriction in RepositoryListQuery.
        return RepositoryListQuery.executeQuery(projectPath, systemId);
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
        // Uses the monitoring variant of the query before adding the detail columns.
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
        // Same as the filtered variant without a filter.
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

        CoreService coreService = ServiceUtil.getCoreService();
        List<String> projectIdList = new ArrayList<String>();
        List<ProjectPath> projectPathList = new ArrayList<ProjectPath>();

        // Paths and GUIDs are kept in two lists with matching indexes, which the batch slicing
        // below relies on.
        for (ProjectKey projectKey : projectKeyList) {
            ProjectPath projectPath = coreService.getProjectPath(projectKey);
            projectIdList.add(projectKey.getGuid());
		    projectPathList.add(projectPath);
        }
        
        // Large project lists are queried in batches of this size
        final int SIZE = 1000;
        // Index of the first project of the next batch.
        int currIndex = 0;
        RepositoryList result = new RepositoryList();

        // Lists of 1000 or more projects are queried in slices of 1000: 2500 projects give slices
        // [0,1000), [1000,2000) and [2000,2500). Exactly 1000 gives one slice, and smaller lists
        // go to the single query below.
        if (SIZE <= projectPathList.size()) {             
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("listCrossProjectRepositorySummary.. size of list = "
                    + projectPathList.size());
            }
            List <ProjectPath> projectPathSubList = null;
            List <String> projectIdSubList = null;
            while (currIndex < projectPathList.size()) {
                // The last slice is cut at the list size so subList stays in range.
                if (currIndex + SIZE > projectPathList.size()) {
                    projectPathSubList = projectPathList.subList(currIndex, projectPathList.size());
                    projectIdSubList = projectIdList.subList(currIndex, projectIdList.size());
                } else {
                    projectPathSubList = projectPathList.subList(currIndex, currIndex + SIZE);
                    projectIdSubList = projectIdList.subList(currIndex, currIndex + SIZE);            	
                }
                RepositoryFields repository = new RepositoryFields();
                // Each slice gets its own permission-checked query restricted by IN on that
                // slice's project ids; results are appended in slice order.
                Query query = RepositoryListQuery.getQueryWithPermission(projectPathSubList.toArray(new ProjectPath[projectPathSubList.size()]));
                InClause projectClause = new InClause(query.getFieldElement("projectId"), projectIdSubList);
                query.addWhere(projectClause);   
                result.addAll((RepositoryList) query.execute(new RepositoryList()));
                // Advancing by SIZE past the end ends the while loop.
                currIndex = currIndex + SIZE; 
            }
        }
        
        else {
        		RepositoryFields repository = new RepositoryFields();
                // Same query as one batch, with the whole list in a single IN clause.
                Query query = RepositoryListQuery.getQueryWithPermission(projectPathList.toArray(new ProjectPath[projectPathList.size()]));
                InClause projectClause = new InClause(query.getFieldElement("projectId"), projectIdList);
                query.addWhere(projectClause);   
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
        // Runs the cross-project listing and then adds system title, viewer availability and
        // weekly commit counts.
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
        // The repository lookup returns a two-element row whose elements go to the FolderPath
        // constructor in that order; no match gives NoSuchRepositoryException.
        try {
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
    	// Delegates to CommitListQuery with fixed paging and mode arguments.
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
        // Returns at most count of the newest commits, as selected by CommitListQuery.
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
        // Counts through CommitCountQuery for one repository.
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
        // Counts at project level; appendDetailedRepositoryListInformation uses this with
        // recursive set to true.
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
		// Every SCM system's adapter gets the password, in listing order; the first lookup failure
		// stops the loop, leaving earlier systems already updated. Systems with a non-empty
		// HostName parameter are listed in the mail as "Title (host)".
		List<ExternalSystem> systems = integrationService.listExternalSystems("SCM");
		List<String> scmServerList = new ArrayList<String>();
        for (Iterator iterator = systems.iterator(); iterator.hasNext();) {
            ExternalSystem externalSystemRow = (ExternalSystem) iterator.next();
            ExternalSystemKey systemId = new ExternalSystemKey(externalSystemRow.getId());
            try {
                ScmAdapter scmAdapter = (ScmAdapter) integrationService.getConnection(systemId);
                scmAdapter.setPassword(username, password, cryptedPassword);
                ExternalSystemDO externalSystemDO = integrationService.getExternalSystemData(systemId);
                NamedValues externalSystemParams = externalSystemDO.getAdapterParams();
                // Systems without adapter parameters or without a host name still get the
                // password, but are not named in the mail.
                if (externalSystemParams != null) {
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
            userData =  userService.getUserData(username, false, false);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
		// No mail is sent when no system had a host name, although the user data was already
		// loaded.
		if (scmServerList.size() > 0) {
			Map context = new HashMap();
			context.put("username", username);
			context.put("scm_server_list", scmServerList);
	        
	        ConfigurationDO config = configurationHelperBean.getConfiguration();
	        // The hostedMode entry is only put when true, so templates must treat its absence as
	        // false.
	        if (config.getIsHostedMode()) {
	        	context.put("hostedMode", Boolean.TRUE);
	        }
	        
        	try {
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

        // Each request is checked in turn: an unknown creator, a missing project or an unknown
        // system deletes the request and skips it, so listing changes stored requests.
        for (Iterator iterator = pendingRequests.iterator(); iterator.hasNext();) {
            RepositoryRequestRow requestRow = new RepositoryRequestRow();
            RequestDO requestDO = (RequestDO) iterator.next();
            NamedValues requestData = requestDO.getRequestData();
            String createdBy = requestDO.getCreatedBy();
            User user;
            try {
                // The cached user lookup also supplies the full name column.
                user = userService.getUserPOJOUsingCache(createdBy);
            } catch (InvalidUsernameException e) {
                deleteRequest(requestDO.getId(), "Invalid Username - " + createdBy);
                continue;
            }
            ProjectPath projectPath = new ProjectPath(requestData.get("RepositoryProject"));
            
            // The request keeps its project as a path string; a missing project is handled in the
            // else branch at the end of the loop.
            if (coreService.doesProjectExist(projectPath)) {

            ProjectKey projectKey = coreService.getProjectKey(projectPath);

            ProjectDO projectData;
            try {
                projectData = coreService.getProjectData(projectKey);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
            ExternalSystemKey systemKey = new ExternalSystemKey(requestData.get("RepositorySystem"));
            ExternalSystemDO systemDO;
            try {
                systemDO = integrationService.getExternalSystemData(systemKey);
            } catch (NoSuchObjectException e) {
                deleteRequest(requestDO.getId(), "Invalid System Key - " + systemKey);
                continue;
            }
            requestRow.setId(requestDO.getId());
            requestRow.setTitle(requestData.get("RepositoryTitle"));
            requestRow.setCreatedByUsername(createdBy);
            requestRow.setCreatedByFullName(user.getFullName());
            requestRow.setCreatedDate(requestDO.getCreatedDate());
            requestRow.setName(requestData.get("RepositoryName"));
            requestRow.setSystem(requestData.get("RepositorySystem"));
            requestRow.setSystemTitle(systemDO.getTitle());
            requestRow.setProject(requestData.get("RepositoryProject"));
            requestRow.setProjectTitle(projectData.getTitle());
            requestRow.setComment(requestData.get("Comment"));
            result.add(requestRow);
            } else {
                // Requests for a deleted project are removed rather than shown.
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
        // Fills a request DO from the payload and adds creator name, project title and system
        // title. An unknown creator becomes SfSystemException, while a missing project or system
        // propagates as NoSuchObjectException.
        RepositoryRequestDO result = new RepositoryRequestDO();
        RequestDO requestData = requestApprovalService.getRequestData(requestKey);
        NamedValues values = requestData.getRequestData();
        result.setId(requestData.getId());
        result.setComment(values.get("Comment"));
        result.setDescription(values.get("RepositoryDescription"));
        result.setName(values.get("RepositoryName"));
        result.setProjectPath(new ProjectPath(values.get("RepositoryProject")));
        result.setSystemId(new ExternalSystemKey(values.get("RepositorySystem")));
        result.setTitle(values.get("RepositoryTitle"));
        result.setCreatedByUsername(requestData.getCreatedBy());
        // These lookups run after the payload values are set; a failure discards the partly filled
        // result.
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
    	// Inserts or updates the user's stored keys, then writes them to every SCM system whose
    	// adapter is a ManagedScmAdapter. Other adapters are skipped, and a system that cannot be
    	// loaded stops the loop with SfSystemException.
    	AuthorizedKeys keysLocal;	
    	try {
    		keysLocal = aKRepository.findByUsername(username);
    		keysLocal.setAuthorizedKeys(authorizedKeys);
    	}
    	catch (javax.persistence.NoResultException e1) {
        	// The first call for a user creates the entry with a newly generated key; later calls
        	// go through the update branch above.
        	aKRepository.create(TfKeyGenerator.generateOldWay(AuthorizedKeysKey.class), username, authorizedKeys);
		}
    	// Adapters are contacted after the stored keys are changed, so a later adapter failure
    	// does not undo the stored value.
    	List<ExternalSystem> systems = integrationService.listExternalSystems("SCM");
        for (Iterator iterator = systems.iterator(); iterator.hasNext();) {
        	 ExternalSystem row = (ExternalSystem) iterator.next();
        	 ExternalSystemKey externalSystemKey = new ExternalSystemKey(row.getId());
        	 try {
        		 IntegrationAdapter adapter = integrationService.getConnection(externalSystemKey);
        		 // Only managed adapters keep key files; all others ignore this call.
        		 if (adapter instanceof ManagedScmAdapter){
        			 ManagedScmAdapter scmAdapter = (ManagedScmAdapter)adapter;
        			 scmAdapter.createAuthorizedKeysFile(username, authorizedKeys);
        		 }
        	 }
        	 catch (NoSuchObjectException e) {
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
    	// Distinguishes "no entry" (null) from "entry without keys" (""), which callers such as
    	// sendSyncPasswordMail both treat as nothing to write.
    	try {
    		AuthorizedKeys keysLocal = aKRepository.findByUsername(username);
    		// A stored null is returned as "" so callers can tell it apart from a missing entry.
    		if (keysLocal.getAuthorizedKeys() == null) {
    			return "";
    		}
    		return keysLocal.getAuthorizedKeys();
    	}
    	catch (NoResultException e) {
    		return null;
    	}
    }

    /**
     * Asks the system's adapter to synchronize the whole system; an unknown system becomes
     * SfSystemException through getScmAdapter.
     */
    public void synchronizeExternalSystem(ExternalSystemKey systemKey) throws
        NoSuchObjectException {
        ScmAdapter adapter;
            adapter = getScmAdapter(systemKey);
        adapter.synchronizeSystem();
    }

    /**
     * Asks the system's adapter to synchronize one repository; adapter limits propagate as
     * ScmLimitationException.
     */
    public void synchronizeRepository(ExternalSystemKey systemId, RepositoryKey repositoryId) 

    		throws NoSuchObjectException, ScmLimitationException {

 		ScmAdapter adapter = getScmAdapter(systemId);
 		adapter.synchronizeRepository(repositoryId);

    }
	
	/**
	 * Forwards the event to every SCM system's adapter, in listing order and without the pass
	 * filter used by handleUserEvent.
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
		// Example: "CVS" with Synchronous gives true; "Subversion" gives false with Synchronous
		// and true with Asynchronous, so each system is handled in exactly one pass.
		return (adapterName.equals("CVS") &&
				pass == ScmAccessChangeEventPass.Synchronous)
			|| (!adapterName.equals("CVS") &&
				pass == ScmAccessChangeEventPass.Asynchronous);
	}

	/**
	 * Forwards a user event to the adapters relevant to this pass, so each system sees the event
	 * once across the two passes.
	 */
	public void handleUserEvent(UserEvent event, ScmAccessChangeEventPass pass)
	throws ScmLimitationException {
		
		List<ExternalSystem> systems = integrationService.listExternalSystems("SCM");
		for (Iterator iterator = systems.iterator(); iterator.hasNext();) {
			
			ExternalSystem systemRow = (ExternalSystem) iterator.next();
			// Systems belonging to the other pass are skipped without being contacted.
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
	 * Forwards group membership changes to every SCM system's adapter, in both passes alike.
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

	/**
	 * Forwards group changes to every SCM system's adapter; the first lookup failure stops the
	 * loop.
	 */
	public void handleGroupEvent(GroupEvent event)
			throws ScmLimitationException {

		List<ExternalSystem> systems = integrationService.listExternalSystems(
				"SCM", new UserSessionKey[0]);
		for (ExternalSystem systemRow : systems) {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					systemRow.getId());
			try {
				ScmAdapter scmAdapter = (ScmAdapter) integrationService
						.getConnection(externalSystemKey, new UserSessionKey[0]);
				scmAdapter.handleGroupEvent(event);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * Password changes are applied in the asynchronous pass only, for all systems including CVS,
	 * through setPassword.
	 */
	public void handleUserPasswordEvent(UserPasswordEvent event,
			ScmAccessChangeEventPass pass) {

		// The synchronous pass returns at once, so setPassword runs only once per change.
		if (pass == ScmAccessChangeEventPass.Synchronous) {
			return;
		}

		String username = event.getUsername();
		String password = event.getPassword();
		String cryptedPassword = event.getCryptedPassword();

		try {
			setPassword(username, password, cryptedPassword);
		} catch (InvalidUsernameException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Forwards project events to every SCM system's adapter.
	 */
	public void handleProjectEvent(ProjectEvent event)
			throws ScmLimitationException {

		List<ExternalSystem> systems = integrationService.listExternalSystems(
				"SCM", new UserSessionKey[0]);
		for (ExternalSystem systemRow : systems) {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					systemRow.getId());
			try {
				ScmAdapter scmAdapter = (ScmAdapter) integrationService
						.getConnection(externalSystemKey, new UserSessionKey[0]);
				scmAdapter.handleProjectEvent(event);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * In the asynchronous pass, tells each adapter about a member being added to or removed from
	 * the project's repositories. An add applies only to repositories the member can view; a
	 * remove applies to every repository of the project.
	 */
	public void handleProjectMembershipEvent(ProjectMembershipEvent event,
			ScmAccessChangeEventPass pass) throws ScmLimitationException {

		// Only the asynchronous pass does any work here.
		if (pass == ScmAccessChangeEventPass.Synchronous) {
			return;
		}

		ProjectPath path = event.getProjectPath();

		RepositoryList repositoriesInProjectList = null;
		try {
			repositoriesInProjectList = listRepositories(path,
					RepositoryType.CATEGORY_VIEW.VIEW);
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		}

		// List only for the single user this event refers to
		RepositoryList allUserRepositoriesList = null;
		// The query lists every repository the event's user can view across all projects; it is
		// used below only as a lookup set.
		try {
			Query reposQuery = RepositoryListQuery
					.getQueryWithPermission(event.getUsername());
			allUserRepositoriesList = (RepositoryList) reposQuery
					.execute(new RepositoryList());
		} catch (InvalidUsernameException e) {
			throw new SfSystemException(e);
		} catch (RBACPermissionDeniedException e) {
			// When permission is denied the user is treated as viewing nothing, so no add is
			// forwarded.
			allUserRepositoriesList = new RepositoryList();
		}

		// Membership is tested by repository key equality against the rows of the project listing.
		HashSet<Object> withAccessRepositories = new HashSet<Object>();
		Iterator iterator = allUserRepositoriesList.iterator();
		while (iterator.hasNext()) {
			RepositoryRow row = (RepositoryRow) iterator.next();
			withAccessRepositories.add(row.getId());
		}

		try {
			Iterator reposIter = repositoriesInProjectList.iterator();
			while (reposIter.hasNext()) {
				RepositoryRow row = (RepositoryRow) reposIter.next();
				RepositoryKey repositoryId = (RepositoryKey) row.getId();
				ScmAdapter adapter = (ScmAdapter) integrationService
						.getConnection(row.getSystemId(), new UserSessionKey[0]);

				// Add events use the permission result; remove events below ignore it.
				boolean hasPermission = withAccessRepositories
						.contains(repositoryId);

				if (hasPermission && "addMember"
						.equals(event.getEventOperation())) {
					adapter.handleAddMemberEvent(row.getProjectId(),
							repositoryId, row.getPath(),
							row.getRepositoryPath(), event.getUserData());
				} else if ("removeMember".equals(event.getEventOperation())) {
					// Other operation names are ignored.
					adapter.handleRemoveMemberEvent(row.getProjectId(),
							repositoryId, row.getPath(),
							row.getRepositoryPath(), event.getUserData());
				}
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (ExternalSystemInvalidException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Sets every viewable repository of the project to the given operation's visibility through
	 * its own adapter; checked failures become SfSystemException.
	 */
	public void handleProjectRoleUpdate(ProjectPath projectPath,
			Operation operation) throws ScmLimitationException {

		try {
			RepositoryList repositoryList = listRepositories(projectPath,
					RepositoryType.CATEGORY_VIEW.VIEW);
			Iterator reposIter = repositoryList.iterator();
			while (reposIter.hasNext()) {
				RepositoryRow row = (RepositoryRow) reposIter.next();

				RepositoryKey repositoryId = (RepositoryKey) row.getId();
				ProjectKey projectId = row.getProjectId();
				FolderPath path = row.getPath();
				String repositoryDirectory = row.getRepositoryPath();
				ScmAdapter adapter = (ScmAdapter) integrationService
						.getConnection(row.getSystemId(), new UserSessionKey[0]);
				// Each row may belong to a different system, so the adapter is fetched per row.
				adapter.setRepositoryVisibility(projectId, repositoryId, path,
						repositoryDirectory, operation);
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (ExternalSystemInvalidException e) {
			throw new SfSystemException(e);
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Like handleProjectRoleUpdate, but only for the repository whose folder path string equals
	 * repoPath, and only for the view operation.
	 */
	public void handleProjectRoleUpdateOnSingleRepo(ProjectPath projectPath,
			String repoPath, Operation operation)
			throws ScmLimitationException {

		// Any other operation returns without contacting an adapter.
		if (!RepositoryType.CATEGORY_VIEW.VIEW.equals(operation)) {
			return;
		}

		try {
			RepositoryList repositoryList = listRepositories(projectPath,
					RepositoryType.CATEGORY_VIEW.VIEW);
			Iterator reposIter = repositoryList.iterator();
			while (reposIter.hasNext()) {
				RepositoryRow row = (RepositoryRow) reposIter.next();

				RepositoryKey repositoryId = (RepositoryKey) row.getId();
				ProjectKey projectId = row.getProjectId();
				FolderPath path = row.getPath();
				String repositoryDirectory = row.getRepositoryPath();
				// The first matching repository is updated and the loop ends.
				if (repoPath.equals(path.getFolderPathString())) {
					ScmAdapter adapter = (ScmAdapter) integrationService
							.getConnection(row.getSystemId(),
									new UserSessionKey[0]);
					adapter.setRepositoryVisibility(projectId, repositoryId,
							path, repositoryDirectory, operation);
					// Folder paths are unique within a project, so the scan stops after the match.
					break;
				}
			}
		} catch (ScmLimitationException e) {
			throw new SfSystemException(e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (ExternalSystemInvalidException e) {
			throw new SfSystemException(e);
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		}

	}

	/**
	 * Sends a role-related event to every SCM system's adapter, choosing the handler by event type
	 * in the order checked below. For a RoleEvent only the "delete" and "update" operations are
	 * forwarded, and other events pass through without any handler being called.
	 */
	public void handleRoleRelatedEvent(Event event) {
		List<ExternalSystem> systems = integrationService.listExternalSystems(
				"SCM", new UserSessionKey[0]);
		for (ExternalSystem systemRow : systems) {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					systemRow.getId());
			try {
				ScmAdapter scmAdapter = (ScmAdapter) integrationService
						.getConnection(externalSystemKey, new UserSessionKey[0]);
				// The type checks run in this order, so an event matching several of them goes to
				// the first matching handler only.
				if ((Object) event instanceof RoleGroupEvent) {
					scmAdapter.handleRoleGroupEvent(
							(RoleGroupEvent) (Object) event);
				} else if (event instanceof RoleOperationEvent) {
					scmAdapter.handleRoleOperationEvent(
							(RoleOperationEvent) event);
				} else if (event instanceof RoleEvent) {
					// Operation names are compared exactly and case-sensitively.
					if (event.getEventOperation().equals("delete")) {
						scmAdapter.handleRoleDeleteEvent((RoleEvent) event);
					} else if (event.getEventOperation().equals("update")) {
						scmAdapter.handleRoleUpdateEvent((RoleEvent) event);
					}
				}
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * Forwards a replica event only to the system named as master in the event's ReplicaServerDO,
	 * stopping after the first such system.
	 */
	public void handleReplicaEvent(ReplicaEvent event) {
		List<ExternalSystem> systems = integrationService.listExternalSystems(
				"SCM", new UserSessionKey[0]);
		for (ExternalSystem systemRow : systems) {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					systemRow.getId());

			// The update DO is cast for every system in the list, although only the master's key
			// is compared.
			ReplicaServerDO replicaServerDO = (ReplicaServerDO) (Object) event
					.getUpdateDO();
			try {
				// Systems other than the master are skipped without opening a connection.
				if (!externalSystemKey
						.equals(replicaServerDO.getMasterSystemId())) {
					continue;
				}
				ScmAdapter scmAdapter = (ScmAdapter) integrationService
						.getConnection(externalSystemKey, new UserSessionKey[0]);
				scmAdapter.handleReplicaEvent(event);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
			// Reached only after the master was handled, because non-master systems continue
			// above.
			break;
		}
	}

	/**
	 * Forwards team events to every SCM system's adapter.
	 */
	public void handleTeamEvent(TeamEvent event) {

		List<ExternalSystem> systems = integrationService.listExternalSystems(
				"SCM", new UserSessionKey[0]);
		for (ExternalSystem systemRow : systems) {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					systemRow.getId());
			try {
				ScmAdapter scmAdapter = (ScmAdapter) integrationService
						.getConnection(externalSystemKey, new UserSessionKey[0]);
				scmAdapter.handleTeamEvent(event);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * The event names one system, so only that system's adapter is called.
	 */
	public void handleExternalIntegrationUpdateEvent(
			ExternalIntegrationUpdateEvent event) {

		try {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					event.getKey().getGuid());
			ScmAdapter scmAdapter = (ScmAdapter) integrationService
					.getConnection(externalSystemKey, new UserSessionKey[0]);
			scmAdapter.handleIntegrationUpdateEvent(event);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (ExternalSystemInvalidException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Deletes at once, or, when the adapter requires approval and the caller lacks site-wide
	 * EDIT_SCM, asks the adapter to file a delete request. This is the same rule createRepository
	 * applies.
	 */
	public void deleteRepository(RepositoryKey repositoryKey)
			throws NoSuchObjectException, ScmLimitationException {

		RepositoryDO repositoryDO = getRepositoryData(repositoryKey);
		ScmAdapter adapter = getScmAdapter(repositoryDO.getSystemId());
		AccessControlService accessService = ServiceUtil
				.getAccessControlService();

		// Approved delete requests come back through approveOrRejectSystemRequest, which calls
		// deleteRepositoryReal.
		if (adapter.requireApproval() && !accessService.hasGeneralPermission(
				ProjectPath.ROOT_PROJECT_PATH,
				IntegrationType.CATEGORY_EDIT.EDIT_SCM, new UserSessionKey[0])) {
			adapter.createDeleteRepositoryRequest(repositoryKey);
		} else {
			deleteRepositoryReal(repositoryKey);
		}
	}

	/**
	 * Deletes the repository's core folder without any approval check.
	 */
	public void deleteRepositoryReal(RepositoryKey repositoryKey)
			throws NoSuchObjectException {
		coreService.deleteFolder(repositoryKey);
	}

	/**
	 * Removes every stored parameter of the repository.
	 */
	private void deleteRepositoryParams(RepositoryKey repositoryKey) {
		deleteRepositoryParams(
				paramRepository.findByRepositoryId(repositoryKey.getGuid()));
	}

	/**
	 * Removes only stored parameters whose key appears in the given array, e.g. stored {A, B} and
	 * given {A} deletes A and keeps B. Duplicated keys in the array are collapsed by the set.
	 */
	private void deleteRepositoryParams(RepositoryKey repositoryKey,
			RepositoryParamDO[] repositoryParamDO) {
		// Find all parameters for current repository
		Collection<RepositoryParam> params = paramRepository
				.findByRepositoryId(repositoryKey.getGuid());

		// Collect all parameter keys to be removed
		Set<String> toRemove = new HashSet<>(Arrays.asList(repositoryParamDO))
				.stream().map(new Function<RepositoryParamDO, String>() {

					@Override
					public String apply(RepositoryParamDO input) {
						return input.getParamKey();
					}

				}).collect(Collectors.toSet());

		// Collect all parameters from database according to the list with keys
		List<RepositoryParam> toBeRemoved = params.stream()
				.filter(new Predicate<RepositoryParam>() {

					@Override
					public boolean test(RepositoryParam input) {
						return toRemove.contains(input.getKey());
					}
				}).collect(Collectors.toList());

		// An empty match list deletes nothing.
		deleteRepositoryParams(toBeRemoved);
	}

	/**
	 * Removes each row in turn; a lookup miss or container failure becomes SfSystemException,
	 * leaving earlier rows already removed.
	 */
	private void deleteRepositoryParams(
			Iterable<RepositoryParam> paramsToDelete) {

		try {
			for (RepositoryParam p : paramsToDelete) {
				paramRepository.remove(p);
			}
		} catch (NoResultException | EJBException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Fires the delete event for the repository, then asks its adapter to deactivate it; missing
	 * data or adapter limits are logged and rethrown as SfSystemException.
	 */
	public void prepareForDeleteRepository(IFolder repository,
			boolean projectDeleteContext) {
		try {
			FolderKey repositoryKey = coreService.getFolderKey(repository);
			RepositoryDO repositoryDO = getRepositoryData(
					(RepositoryKey) repositoryKey);
			// Listeners are notified before deactivation, so a failing adapter still leaves the
			// event sent.
			FolderEvent.notifyDelete(repositoryDO, projectDeleteContext);
			ScmAdapter adapter = getScmAdapter(repositoryDO.getSystemId());
			try {
				// The adapter gets only the repository key.
				adapter.deactivateRepository(repositoryDO.key());
			} catch (ScmLimitationException e) {
				smLogger.error("prepareForDeleteRepository", e);
				throw new SfSystemException(e);
			}
		} catch (NoSuchObjectException e) {
			smLogger.error("prepareForDeleteRepository", e);
			throw new SfSystemException(e);
		}
	}

	/**
	 * Returns the longest leading run of path segments shared by all filenames, as "/" plus the
	 * segments joined by "/". Files "a/b/c.txt", "a/b/d.txt" and "a/e.txt" give "/a". A single
	 * file "a/b.txt" gives "/a/b.txt", no shared segment gives "/", and a null or empty list gives
	 * "".
	 */
	public String calculateCommitCommonPath(ScmFileList fileList) {
		List<String> commonPathParts = new ArrayList<String>();
		StringBuffer commonPathBuf = new StringBuffer();

		// The empty and null cases skip everything and return "".
		if (fileList != null && fileList.size() != 0) {
			boolean firstFile = true;
			for (Object obj : fileList) {
				ScmFileRow scmFileRow = (ScmFileRow) obj;
				String fileName = scmFileRow.getFilename();
				String[] filePathParts = fileName.split("/");
				// Once no common segment remains, the else branch ends the loop early.
				if (firstFile || commonPathParts.size() != 0) {
					int i = 0;
					// The first file seeds the prefix with all its segments; later files compare
					// only as many segments as both have.
					int numPartsToCheck = firstFile ? filePathParts.length
							: Math.min(filePathParts.length,
									commonPathParts.size());
					for (i = 0; i < numPartsToCheck; i++) {
						String filePathPart = filePathParts[i];
						if (firstFile) {
							commonPathParts.add(filePathPart);
						} else {
							String commonPathPart = commonPathParts.get(i);
							if (!filePathPart.equals(commonPathPart)) {
								// A mismatch at the first segment means nothing is shared.
								if (i == 0) {
									commonPathParts.clear();
									break;
								}
								// Keeps segments 0 to i-1; in the "a/b/c.txt" versus "a/b/d.txt"
								// case, i is 2 and [a, b] remain.
								commonPathParts = commonPathParts.subList(0, i);
								break;
							}
						}
					}
				} else {
					// Once the common part is empty no later file can extend it.
					break;
				}
				firstFile = false;
			}

			// No shared segment is shown as the root "/".
			if (commonPathParts.size() == 0) {
				commonPathBuf.append("/");
			} else {
				for (String commonPathPart : commonPathParts) {
					commonPathBuf.append("/").append(commonPathPart);
				}
			}
		}
		return commonPathBuf.toString();
	}

	/**
	 * Turns a map of field name to {"value": ...} into one AND of filters: contains filters for
	 * string fields and date range filters for date fields. An unknown field throws
	 * NoSuchFilterException, and a null or empty map, or values giving no filters, return null.
	 */
	public Filter getRepositoryListFilter(Map<String, Object> filterMap,
			UserSessionKey... sessionKey)
			throws NoSuchFilterException, NoSuchObjectException,
			SearchQuerySyntaxException {
		Filter filter = null;
		RepositoryListFilter repositoryListFilter = new RepositoryListFilter();
		if (filterMap != null && filterMap.size() > 0) {
			ArrayList<Filter> filterList = new ArrayList<Filter>();
			for (Map.Entry<String, Object> fieldFilter : filterMap.entrySet()) {
				String fieldName = fieldFilter.getKey();
				@SuppressWarnings("unchecked")
				Map<String, Object> filterInfo = (Map<String, Object>) fieldFilter
						.getValue();
				String filterType = null;
				// String filterability is checked first, so a field that is both is treated as a
				// string field.
				if (repositoryListFilter.isStringFilterable(fieldName)) {
					filterType = "string";
				} else if (repositoryListFilter.isDateFilterable(fieldName)) {
					filterType = "date";
				}
				// An unknown field name rejects the whole map, not just that entry.
				if (filterType == null) {
					throw new NoSuchFilterException(fieldName);
				}
				if ("string".equals(filterType)) {
					StringFilterable filterable = null;
					String match = (String) filterInfo.get("value");
					// ID and TITLE are picked explicitly; every other string field comes from the
					// generic lookup.
					if (fieldName.equals(((Filterable) RepositoryListFilter.ID)
							.getFieldName())) {
						filterable = RepositoryListFilter.ID;
					} else if (fieldName.equals(
							((Filterable) RepositoryListFilter.TITLE)
									.getFieldName())) {
						filterable = RepositoryListFilter.TITLE;
					} else {
						filterable = repositoryListFilter
								.getStringFilterable(fieldName);
					}
					// String fields match when they contain the value, not only on equality.
					filterList.add(StringFilter.newContainsFilter(filterable,
							match));
				} else if ("date".equals(filterType)) {
					DateFilterable dateFilterable = repositoryListFilter
							.getDateFilterable(fieldName);
					// The value must be a date range in the format getDateFilters accepts; an
					// empty value adds no filter.
					Filter[] dateFilters = getDateFilters(dateFilterable,
							(String) filterInfo.get("value"));
					if (dateFilters != null) {
						for (Filter dateFilter : dateFilters) {
							filterList.add(dateFilter);
						}
					}
				}
			}
			// A map whose entries all produced no filters returns null instead of an empty
			// combiner.
			if (filterList.size() > 0) {
				Filter[] filterArray = filterList.toArray(
						new Filter[filterList.size()]);
				filter = new FilterAndCombiner(filterArray);
			}
		}
		return filter;
	}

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

		// Checked lookup failures and a missing entity become SfSystemException at the outer
		// catch.
		try {

			// check if a directory with the given name already exists for the Git adapter
			ScmAdapter scmAdapter = (ScmAdapter)integrationService.getConnection(systemId);
			
			// The duplicate check runs only for the adapter named "Git": an existing live
			// repository on the same system with the same full path throws
			// ObjectAlreadyExistsException.
			if ( "Git".equals(scmAdapter.getAdapterName())) {
				GitScmAdapter gitScmAdapter = (GitScmAdapter) scmAdapter;
				RepositoryDO existingRepositoryData;
				try {
					// NoSuchRepositoryException is the expected result when the directory is free.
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
			
			// The application folder must already exist, which initialize ensures for each
			// project.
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
			
			// The folder is created with the entity's id as its key, so later lookups can go from
			// folder to entity and back by one GUID.
			try {
				coreService.createFolderExtension(new RepositoryKey(repos.getId()), parentFolderId, name,
			                                  	repositoryTitle, repositoryDescription, RepositoryType.getType());
			} catch (NoSuchObjectException | ObjectAlreadyExistsException | InvalidNameException e) {
				throw new SfSystemException(e);
			}
		                                  	
			String createdRepositoryPath;
			// Parameters are stored before the adapter creates the repository, so an invalid
			// parameter stops creation first.
			try {
				RepositoryKey repositoryKey = new RepositoryKey(repos.getId());
				
				// validate and store the repository params
				createRepositoryParams(repoParams, repositoryKey);
				
				createdRepositoryPath = scmAdapter.createRepository(systemId.getGuid(),
						repositoryKey, repositoryDirectoryName, repositoryDirectory);
			} catch (CouldNotCreateRepositoryException | ScmLimitationException e) {
				smLogger.warn("WARNING: Could not create repository. "
							+ "Cleaning up the entities for " + repos.getId());
				
				// Removes the folder and entity created above before rethrowing, so no
				// half-created repository is left visible.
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
			
			// The DO is built after the path fix so visibility and the create event use the final
			// path.
			RepositoryDO repositoryData = getRepositoryData(repos);
			
			// Visibility is set before the create event is fired.
			scmAdapter.setRepositoryVisibility(repositoryData.getProjectId(), repositoryData.key(),
			                                   repositoryData.getPath(), repositoryData.getRepositoryPath());
			
			FolderEvent.notifyCreate(repositoryData);
	
			return repositoryData;
		}
		catch (NoResultException | NoSuchObjectException | NoSuchRepositoryException | ExternalSystemInvalidException e) {
			// These failures cannot be corrected by the caller, so they are reported as system
			// errors.
			throw new SfSystemException( e );
		}
	}

        /**
         * Validates all keys, then stores each parameter whose value is non-empty; a null array
         * stores nothing.
         */
        private void createRepositoryParams(RepositoryParamDO[] repoParams, RepositoryKey repoKey) throws ScmLimitationException {
	    // perform data validation, no input duplication
	    validateRepositoryParams(repoParams);

	    if (repoParams!=null) {
		    for ( int i = 0; i < repoParams.length; i++) {
		    	String value = repoParams[i].getParamValue();
		    	
				// Parameters with empty or null values are skipped, which is how
				// updateRepositoryData removes a key.
				if (StringUtils.isNotEmpty(value)) {
					paramRepository.create(repoKey, repoParams[i].getParamKey(), value);
				}
			}
		}
	}

	/**
	 * Deletes the repository's folder permanently, then the entity. Both steps swallow their
	 * failures so the caller's original exception is the one reported.
	 */
	private void cleanupRepositoryEntities(Repository repository) {
		try {
			coreService.deleteFolderPermanently(new RepositoryKey(repository.getId()));
		} catch (NoSuchObjectException e) {
			// do nothing
		}
		
		// Any exception from removing the entity is ignored.
		try {
			scmRepo.remove(repository);
		}
		catch( Exception e ) {
			// do nothing
		}
	}
	
	/**
	 * Only the message is taken from the entity; the rest of the commit DO comes from the core
	 * item.
	 */
	private void copyCommitData(CommitDO commitData, Commit commit) {
		commitData.setCommitMessage(commit.getCommitMessage());
	}

	/**
	 * Wraps both lookup failures in SfSystemException so callers need not declare them.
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
		// Both the adapter and the system record are needed; an unknown or invalid system becomes
		// SfSystemException.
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
		
		// Only the last path segment reaches the adapter, e.g. "/repos/alpha" gives "alpha".
		File repositoryPath = new File(repositoryData.getRepositoryPath());
		String repositoryDirectoryName = repositoryPath.getName();
		
		String repositoryUrl = adapter.getScmViewerUrl(repositoryDirectoryName, null, null, false);
	
		repositoryData.setSystemTitle(externalSystem.getTitle());
		repositoryData.setScmViewerUrl(repositoryUrl);
		repositoryData.setScmAdapterName(externalSystem.getAdapterName());
		// isManaged comes from the live adapter, not from stored data.
		repositoryData.setIsOnManagedScmServer(adapter.isManaged());
	
		//get the params for the repository
		try {
			// Parameters are read by the repository's GUID, so the DO's id must be set before this
			// runs.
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
	
	/**
	 * Copies one parameter row into a DO, keeping its row id as the parameter key.
	 */
	private RepositoryParamDO getRepositoryParam(RepositoryParam repositoryParamLocal) {
		RepositoryParamDO result = new RepositoryParamDO();
		result.setKey(new RepositoryParamKey(repositoryParamLocal.getId()));
		result.setParamKey(repositoryParamLocal.getKey());
		result.setParamValue(repositoryParamLocal.getValue());
		
		return result;
	}
	
	/**
	 * Builds a DO from an entity: entity fields, then folder data found by the same id, then
	 * system data and parameters. A missing folder gives NoSuchRepositoryException built from the
	 * entity's system and path.
	 */
	private RepositoryDO getRepositoryData(Repository repository) throws NoSuchRepositoryException {
		RepositoryDO repositoryData = new RepositoryDO();

		copyRepositoryData(repositoryData, repository);
		
		IFolder folder;
		
		try {
			// The folder shares the entity's id, which is set when doCreateRepository creates
			// both.
			folder = coreService.getFolderHandle(new RepositoryKey(repository.getId()));
		} catch (NoSuchObjectException e) {
			throw new NoSuchRepositoryException(new ExternalSystemKey(repository.getSystemId()), repository.getRepositoryPath());
		}
		
		coreService.copyFolderData(repositoryData, folder);
		
		getAndCopySystemData(repositoryData);
		
		return repositoryData;
	}

	/**
	 * Copies the five stored values that come from the entity rather than from the folder.
	 */
	private void copyRepositoryData(RepositoryDO repositoryData, Repository repository) {
		repositoryData.setSystemId(new ExternalSystemKey(repository.getSystemId()));
		repositoryData.setRepositoryPath(repository.getRepositoryPath());
		repositoryData.setIdRequiredOnCommit(repository.getIdRequiredOnCommit());
		repositoryData.setHideMonitoringDetails(repository.getHideMonitoringDetails());
		repositoryData.setSearchEnabled(repository.getSearchEnabled());
	}

	/**
	 * Adds the system title, viewer availability and commit count of the last seven days to every
	 * row. A denied count leaves that row's count unset, while other failures become
	 * SfSystemException.
	 */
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

				// A viewer counts as available when the adapter has a code browser or returns a
				// non-empty viewer URL for the repository directory.
				boolean scmViewerUrlAvailable = adapter.supportsCodeBrowser()
						|| !StringUtil.isEmpty(adapter.getScmViewerUrl(
								repositoryDirectoryName, null, null, false));

				row.setScmViewerAvailable(scmViewerUrlAvailable);

				FolderPath repositoryPath = row.getPath();

				int commitsThisWeek;

				try {
					FilterAndCombiner filterCombiner = new FilterAndCombiner();
					filterCombiner.add(StringFilter.newEqualsFilter(
							CommitListFilter.FOLDER_PATH_STRING,
							repositoryPath.getFolderPathString()));

					// The cutoff is now minus seven days in the server's default time zone.
					Calendar cal = Calendar.getInstance();

					cal.add(Calendar.DATE, -7);

					filterCombiner.add(DateFilter.newAfterFilter(
							CommitListFilter.DATE_CREATED, cal.getTime()));

					// Counts at project level with a folder path filter, so only this repository's
					// commits after the cutoff are counted.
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
	 * Logs the reason, then deletes; a request that is already gone becomes SfSystemException.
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
	 * Reads the IdRequiredOnCommit flag of the live repository at this project and folder path; no
	 * row throws InvalidPathException.
	 */
	private boolean isIdRequiredOnCommit(FolderPath repoPath) {
		RepositoryFields fields = new RepositoryFields();

		Query query = new Query("ScmHelperBean::isIdRequiredOnCommit()");
		
		FieldElement isIdRequiredElement = query.addMember(fields.idRequiredOnCommit(), "idRequiredOnCommit");
		FieldElement isDeletedElement = query.addMember(fields.extensionFolder().deleted(), "isDeleted");		
		FieldElement projectPathElement = query.addMember(fields.extensionFolder().project().path(), "projectPath");
		FieldElement folderPathElement = query.addMember(fields.extensionFolder().path(), "folderPath");
		
		query.addWhere( new EqualityClause(isDeletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
		query.addWhere( new EqualityClause(projectPathElement, EqualityClause.EQUALS, repoPath.getProjectPathString()));
		query.addWhere( new EqualityClause(folderPathElement, EqualityClause.EQUALS, repoPath.getFolderPathString()));
	
		query.addSelect(isIdRequiredElement);		
		
		// selectSingle returns the selected columns of one row; an empty list means no repository
		// matched.
		List result = query.selectSingle(null);
		if ( result.size() == 0 ) {
			throw new InvalidPathException(repoPath);
		}
		else {
			return ((Boolean)result.get(0)).booleanValue();
		}
	}
	
	/**
	 * Relative paths resolve against the JVM's working directory.
	 */
	private String normalizeRepositoryPath(String repositoryPath) {
		// converts the repository path to an absolute one
		return new File (repositoryPath).getAbsolutePath();
	}
	
	/**
	 * Groups the tokens containing "_" by the text before the first "_", sends each group of an
	 * SCM-requiring application to that application's remote isValidCommitMessage, and returns
	 * "Message" and "Bad_ID" entries. Bad_ID holds the input tokens minus those sent. Example: one
	 * prefix answering "true ok" gives Message "true\n\ntrue ok"; answering "false x" gives
	 * "\nfalse x".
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
			// Example: "abc_12", "abc_13", "abc_12" and "xyz_1" give {abc: [abc_12, abc_13], xyz:
			// [xyz_1]}; tokens without "_" are not grouped.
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
		// No grouped token makes the default result "false".
		if(keyMap.size() == 0) finalResult = "false";
		for (String prefix : keyMap.keySet()) {
			// An empty answer means no project is associated with this prefix, which sets a false
			// message and skips the prefix.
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
						// Tokens of an SCM-requiring application are taken out of Bad_ID before
						// the remote call, so they are not reported as bad even if that call
						// fails.
						for (String operand : operandList) {
							returnList.remove(operand);
						}
						IntegratedAppRemoteService intService;
						try {
							intService = new IntegratedAppRemoteService(plugDO.getEndpoint(),plugDO.getName());
							intService.getCall("isValidCommitMessage");
							String tempresult = "";
							String projectId = coreService.getProjectKey(appPath.getProjectPath()).getGuid();

							// Sends a one-time token, the project id, the user id, the message
							// with "prefix_" removed case-insensitively, the grouped tokens and
							// the plug id.
							tempresult = (String)intService.getCall("isValidCommitMessage").invoke(
									new Object[] {authService.getOneTimeToken(), projectId, 
												modifiedBy.getId(),commitMessage.replaceAll("(?i)"+prefix+"_", ""), operandArray,plugId});
							result +="\n"+tempresult;
							// A false answer empties finalResult, so the final message is only the
							// collected answers.
							if(tempresult.startsWith("false")) finalResult ="";
							smLogger.info("Integrated Application Response" + result);
						} catch (AxisFault af) {
							// Remote failures replace finalResult with a short false message; a
							// later prefix can overwrite it again.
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
						// Each failure message overwrites the previous one, so only the last is
						// kept.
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

		// With a non-empty finalResult it comes first, followed by a newline and the collected
		// answers.
		if(finalResult.length() > 0) {
			resultMap.put("Message", finalResult+"\n" + result);
		}
		else {
			resultMap.put("Message", result);
		}
		// The Bad_ID list keeps the input order, minus the tokens sent to applications.
		resultMap.put("Bad_ID", returnList);
		return resultMap;
	}

    /**
     * <p>Returns a string which contains the list of files which have changed and
     * between which changes were done.</p>
     *
     * @param files array of files which have changed
     * @param showDiff a boolean indication whether we need to show a diff or not
     * @param folderPath folder path of the repository
     * @return a string showing the files changed and the changes done.
     */
    private String getChangedPaths(ScmFileRow[] files, boolean showDiff, FolderPath folderPath) {
        // Builds "Added", "Modified" and "Deleted" sections, each line being the original filename
        // followed by a viewer URL when one exists. Example: one added file gives
        // "\n\nAdded\nsrc/A.java <url>". Statuses are compared case-insensitively, other statuses
        // are left out, and a null array gives "".
        StringBuffer added = new StringBuffer();
        StringBuffer modified = new StringBuffer();
        StringBuffer deleted = new StringBuffer();
        StringBuffer result = new StringBuffer();
        if (files != null) {
            RepositoryDO repositoryDO = getRepositoryData(folderPath);
            // Changes the array in place, so Git rows carry the commit SHA as version in the URLs
            // below.
            fixGitFileVersion(repositoryDO, files);
            for (int j = 0; j < files.length; j++) {
                String fileName = files[j].getFilename();
                if (fileName != null) {
                    // Decided once per filename; the re-decoding below applies to each segment
                    // only when the name has multibyte characters.
                    boolean isMultibyte = StringUtil.hasMultibyteCharacter(fileName);
                    // URL encode path such that it can be entered in a location bar
                    StringBuffer sb = new StringBuffer();
                    // Encode each path segment separately, keeping the '/' separators
                    StringTokenizer st = new StringTokenizer(fileName, "/", true);
                    // Each segment is encoded separately and the "/" separators are kept, so "my
                    // dir/a+b.txt" becomes "my%20dir/a%2Bb.txt".
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        if (token == null || token.equals("/")) {
                            // leave '/' token intact
                        } else {
                            // It is expected that these strings are UTF-8!
                            try {
                                if (isMultibyte) {
                                    // Re-decode multibyte names as UTF-8
                                    token = new String(token.getBytes("iso-8859-1"), "UTF-8");
                                }
                                // URLEncoder gives form encoding, so a space becomes "+" and a
                                // literal "+" becomes "%2B" before the next step.
                                token = URLEncoder.encode(token, "UTF-8");
                                // After this step only spaces appear as "%20"; literal plus signs
                                // stay "%2B".
                                token = token.replaceAll("\\+", "%20"); // didn't escape space ' ' properly
                                token = token.replaceAll("%2F", "%252F"); // didn't escape slash
                            } catch (UnsupportedEncodingException e) {
                                throw new SfSystemException(e);
                            }
                        }
                        sb.append(token);
                    }
                    fileName = sb.toString();
                }
                // The encoded name is used only for the URL; the section lines below show the
                // original filename.
                String url = getScmViewerUrl(folderPath, fileName, files[j].getVersion(), showDiff);
                // URLs starting with "/" stay relative and are neither extended nor externalized.
                if (url != null && !url.startsWith("/")) {
                    Boolean managedScmRepository = isManagedScmRepository(folderPath);
                    if (url != null && managedScmRepository) {
                        // Adding ExternalSystemKey to complete the url
                        if (url.indexOf('?') == -1) {
                            url = url + "?";
                        } else {
                            url = url + "&";
                        }
                        // Managed repositories get the system GUID and the last repository path
                        // segment as the system and root parameters.
                        url = url + "system=" + repositoryDO.getSystemId().getGuid();
                        // adding SCM Repository root directory
                        String repoDir = repositoryDO.getRepositoryPath();
                        // Example: "/repos/alpha" gives root=alpha; a path without "/" is used
                        // whole.
                        int i = repoDir.lastIndexOf('/');
                        if (i != -1) {
                            repoDir = repoDir.substring(i + 1);
                        }
                        url = url + "&root=" + repoDir;
                    }
                    // Only pay the cost of externalizeIntegrationsUrl when necessary
                    url = NetworkUtil.externalizeIntegrationsUrl(url);
                }
                // A status is expected on every row; the three checks are independent, so each row
                // lands in at most one section.
                if (files[j].getStatus().equalsIgnoreCase("added")) {
                    added.append("\n" + files[j].getFilename() + (url != null ? " " + url : ""));
                }
                if (files[j].getStatus().equalsIgnoreCase("modified")) {
                    modified.append("\n" + files[j].getFilename() + (url != null ? " " + url : ""));
                }
                if (files[j].getStatus().equalsIgnoreCase("deleted")) {
                    deleted.append("\n" + files[j].getFilename() + (url != null ? " " + url : ""));
                }
            }
        }
        // Sections appear in the fixed order Added, Modified, Deleted, and empty ones are left
        // out.
        if (added.length() > 0) {
            result.append("\n\nAdded" + added);
        }
        if (modified.length() > 0) {
            result.append("\n\nModified" + modified);
        }
        if (deleted.length() > 0) {
            result.append("\n\nDeleted" + deleted);
        }
        return result.toString();
    }

    /**
     * Finds the commit that recorded a given version of a file in the repository identified by
     * system and path, through a query with a commit view permission check. If several rows match,
     * the last one's string form is returned; no rows give null.
     */
    public String getCommitID(String versionId, String externalSystemId, String repoPath) throws NoSuchObjectException, RBACPermissionDeniedException {
        Query query = new Query();
        try {
            RepositoryDO repoData = getRepositoryData(new ExternalSystemKey(externalSystemId), repoPath);
            ScmFileVersionFields scmFile = new ScmFileVersionFields();
            // Permission check on commit
            CommitFields commitFields = scmFile.commitId();
            // The project path member is needed by the permission check added on the next line.
            FieldElement projectPath = query.addMember(commitFields.extensionItem().folder().project().path(), "projectPathString");
            accessControlService.addPermissionCheckToQuery(query, commitFields, projectPath, repoData.getPath().getProjectPath(),
                    CommitType.CATEGORY_VIEW.VIEW);

            FieldElement commit_id = query.addMember(commitFields.id(), "commit_id");
            FieldElement version = query.addMember(scmFile.version(), "version");
            FieldElement file_id = query.addMember(scmFile.fileId().id(), "file_id");
            ScmFileFields scmfileFields = new ScmFileFields();
            FieldElement scmFileField = query.addMember(scmfileFields.id(), "scm_file_id");
            FieldElement repoId = query.addMember(scmfileFields.repositoryId().id(), "scm_repo_id");

            // The three conditions match the version, join the file version to its file, and
            // restrict to this repository.
            AndCombiner versionCombiner = new AndCombiner();
            versionCombiner.add(new EqualityClause(version, EqualityClause.EQUALS, versionId));
            versionCombiner.add(new EqualityClause(file_id, EqualityClause.EQUALS, scmFileField));
            versionCombiner.add(new EqualityClause(repoId, EqualityClause.EQUALS, repoData.getId().getGuid()));

            query.addWhere(versionCombiner);
            query.addSelect(commit_id);
        } catch (NoSuchRepositoryException e) {
            throw new SfSystemException(e);
        }
        // The query runs outside the try, after the repository lookup succeeded.
        GenericDataList repositoryList = (GenericDataList) query.execute();
        String id = null;
        try {
            // Every row is read and id keeps the last one.
            for (int i = 0; i < repositoryList.size(); i++) {
                GenericDataRow row = repositoryList.get(i);
                id = row.toString();
            }
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
        return id;
    }

    /**
     * Calls the SCM pre-commit check of every integrated application that requires it
     *
     * @param prefixIdMap map of integrated application ID prefix to identifier(s)
     * @param projectId   project identifier
     * @return "true" or "false" depending on whether all identifiers are valid, followed by the response messages
     */
    private String validateIntegratedApplicationObjectIds(Map<String, List> prefixIdMap, String projectId) {

        // Starts as true, and any application answering false, failing, or not being found makes
        // the whole result false.
        boolean allValid = true;
        String modifiedById = authService.getCurrentUserPOJO().getId();
        StringBuffer responseBuffer = new StringBuffer();

        String trueStr = Boolean.TRUE.toString();
        String falseStr = Boolean.FALSE.toString();

        for (String prefix : prefixIdMap.keySet()) {
            List<String> idList = prefixIdMap.get(prefix);
            try {
                String integratedApplicationId = pluggableService.getPlugIdByPrefix(prefix);
                PluggableComponentDO pluggableComponentDO = pluggableService.getPluggableAppData(new PluggableComponentKey(integratedApplicationId));
                // Prefixes of applications that do not require SCM add nothing and leave allValid
                // unchanged.
                if (pluggableComponentDO.getIsScmRequired().equalsIgnoreCase(trueStr)) {
                    String[] ids = new String[idList.size()];
                    // The prefix is stripped case-insensitively: prefix "abc" turns "ABC_42" into
                    // "42" before the pre-commit call.
                    String match = "(?i)" + prefix + "_";
                    for (int i = 0; i < idList.size(); i++) {
                        ids[i] = idList.get(i).replaceAll(match, "");
                    }
                    try {
                        String response = pluggableService.callScmPreCommit(integratedApplicationId, projectId,
                                modifiedById, ids);
                        responseBuffer.append("\n");
                        // An answer starting with "true" keeps only its remaining text; any other
                        // answer is treated as false and loses its first five characters, the
                        // length of "false".
                        if (response.startsWith(trueStr)) {
                            responseBuffer.append(response.substring(trueStr.length()));
                        } else {
                            allValid = false;
                            responseBuffer.append(response.substring(falseStr.length()));
                        }

                    } catch (Exception e) {
                        // A failing call marks every ID of that prefix invalid, and the error is
                        // logged.
                        allValid = false;
                        smLogger.error(
                                "Error when validating commit object ids for integrated application"
                                        + integratedApplicationId, e);
                        for (String id : idList) {
                            responseBuffer.append(id).append("is not a valid object ID. \n");
                        }
                    }
                }
            } catch (NoSuchObjectException e) {
                // A prefix without an application also marks all its IDs invalid.
                allValid = false;
                for (String id : idList) {
                    responseBuffer.append(id).append("is not a valid object ID. \n");
                }
            }
        }
        // Example: two prefixes answering "true a" and "false b" give "false\n a\n b".
        return (allValid ? trueStr : falseStr) + responseBuffer.toString();
    }

    /**
     * View the ID list and find the IDs matching an integrated application prefix_
     *
     * @param idList non-object key list
     * @return a map of prefix to non-object key list
     */
    private Map findMatchingIntegratedApplicationIds(List<String> idList) {
        // Tests each token against every registered ID pattern joined with its prefixes, and
        // groups matching tokens by the prefix text as written in the token. A token matching
        // several patterns is added once per pattern. A null or empty list, or no registered
        // prefixes, gives an empty map.
        Map<String, List> prefixIdMap = new HashMap<String, List>();
        if (idList == null || idList.isEmpty()) {
            return prefixIdMap;
        }

        // With no pluggable component prefixes at all, no token can match, so the pattern map is
        // not read.
        List<String> iaPrefixList = PluggablePrefixUtil.getInstance().getPluggableComponentPrefixes();
        if (iaPrefixList.isEmpty()) {
            return prefixIdMap;
        }

        // Maps each ID pattern to the prefixes that use it, so one regex is built per pattern
        // instead of per prefix.
        Map<String, List<String>> iaPrefixPatternMap = PluggablePrefixUtil.getInstance().getPrefixPatternMap();

        for (Map.Entry<String, List<String>> entry : iaPrefixPatternMap.entrySet()) {
            StringBuffer patternString = new StringBuffer();
            String pattern = entry.getKey();
            List<String> prefixes = entry.getValue();
            // Example: pattern "\d+" with prefixes abc and xyz builds "(((?i)abc|xyz)_\d+)", which
            // matches "ABC_12" but not "abc-12".
            patternString.append("(((?i)");
            Iterator<String> itPrefixes = prefixes.iterator();
            while (itPrefixes.hasNext()) {
                patternString.append(itPrefixes.next());
                if (itPrefixes.hasNext()) {
                    patternString.append("|");
                }
            }
            patternString.append(")_").append(pattern).append(")");
            // The prefix names are inserted into the regex as they are.
            Pattern p = Pattern.compile(patternString.toString());
            for (String nonObjectKey : idList) {
                Matcher m = p.matcher(nonObjectKey);
                if (m.matches()) {
                    // Group 2 is the prefix alternation, so the key keeps the token's case:
                    // "ABC_12" is stored under "ABC".
                    String prefix = m.group(2);
                    List id = null;
                    // Tokens with the same prefix text share one list, kept in token order.
                    if (prefixIdMap.containsKey(prefix)) {
                        id = prefixIdMap.get(prefix);
                    } else {
                        id = new ArrayList<String>();
                    }
                    id.add(nonObjectKey);
                    prefixIdMap.put(prefix, id);
                }
            }
        }
        return prefixIdMap;
    }

    /**
     * Moves a repository folder into the SCM application folder of another project and fires a
     * move event with the folder data before and after. Repositories on systems of adapter
     * category "SCM_INTERNAL" cannot be moved.
     */
    public void moveRepository(RepositoryKey repositoryKey, ProjectKey projectKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException, IllegalRepositoryMoveException {
        RepositoryDO repositoryDO = getRepositoryData(repositoryKey);
        ExternalSystemDO system = integrationService.getExternalSystemData(repositoryDO.getSystemId());
        // Internal repositories cannot be moved
        if (system.getAdapterCategory().equals("SCM_INTERNAL")) {
            // Internal systems are refused before any folder is read or moved.
            throw new IllegalRepositoryMoveException(repositoryKey,
                    "Repositories like Branding / Publishing that are internal to the application cannot be moved from one project to another.");
        }
        ProjectDO dstProject = coreService.getProjectData(projectKey);
        // The destination project must already have its SCM application folder.
        FolderKey dstScmAppKey = coreService.getFolderKey(ScmApplication.getApplicationFolder(dstProject.getPath()));
        FolderDO originalFolderDO = coreService.getFolderData(repositoryKey);
        // Only the core folder moves; no adapter is contacted here.
        coreService.moveFolder(repositoryKey, dstScmAppKey);
        FolderDO updatedFolderDO = coreService.getFolderData(originalFolderDO.getId());
        // The updated data is read by the folder id after the move so the event shows the new
        // location.
        FolderEvent.notifyMove(originalFolderDO, updatedFolderDO);
    }

    /**
     * Runs in its own transaction under the given session, then notifies every SCM-requiring
     * integrated application named in the message through the private overload. The context set up
     * here is cleared in finally, even when a hook fails.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createIntegratedApplicationCommit(String commitId, FolderPath repositoryPath,
                                                  String commitMessage, ScmFileRow[] files, String unifiedDiff, SessionKey userSessionKey)
            throws InvalidCommitMessageException {
        try {
            // Sets the session context for this new transaction so getCurrentUserPOJO in the
            // private overload returns the committing user.
            new TransactionUtil().setContextInNewTransaction(userSessionKey);
            Map commitMessageIds = TextProcessingUtil.parseText(commitMessage);
            // Get non-object key entries from the commit message
            ArrayList<String> nonObjectKeyEntries = (ArrayList) commitMessageIds.get("badids");
            // find matching integrated application prefix ids
            Map<String, List> iaPrefixIdMap = findMatchingIntegratedApplicationIds(nonObjectKeyEntries);
            // Messages without integrated application IDs make no hook calls.
            if (!iaPrefixIdMap.isEmpty()) {
                // create commits for integrated applications
                createIntegratedApplicationCommit(repositoryPath,
                    commitId, commitMessage, files, unifiedDiff, iaPrefixIdMap);
            }
        } finally {
            // Runs even after a failure, so the session context does not outlive this call.
            new TransactionUtil().clearNewTransaction();
        }
    }

    /**
     * Lists repositories of the given projects that the caller may view and that have search
     * enabled. For a super user an OR of project path filters is also added; other users depend on
     * the permission query alone.
     */
    public RepositoryList listSearchableRepositories(ProjectPath[] projectPaths)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // The permission-checked query takes the project paths as given.
        Query query = RepositoryListQuery.getQueryWithPermission(projectPaths);
        // only repositories which have search enabled
        query.addWhere(new EqualityClause(query.getFieldElement("isSearchEnabled"), EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_TRUE));
        User userDO = authService.getCurrentUserPOJO();
        String username = userDO.getUsername();
        User user;
        try {
            user = userService.getUserPOJOUsingCache(username);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        // A null projectPaths array adds no project filter even for a super user.
        if (user.isSuperUser() && projectPaths != null) {
            FilterOrCombiner projCombiner = new FilterOrCombiner();
            for (int i = 0; i < projectPaths.length; i++) {
                projCombiner.add(StringFilter.newEqualsFilter(RepositoryListFilter.PROJECT_PATH_STRING,
                        projectPaths[i].getProjectPathString()));
            }
            query.addFilter(projCombiner);
        }
        return (RepositoryList) query.execute(new RepositoryList());
    }

    /**
     * Validates the new message against the repository, rewrites it on the entity after a version
     * check, and fires an update event with the commit data before and after. An invalid message
     * marks the transaction for rollback and is rethrown.
     */
    public void updateCommit(CommitDO commitData)
            throws NoSuchObjectException,
            InvalidCommitMessageException,
            VersionMismatchException {
        try {
            FolderPath repositoryPath = commitData.getPath().getFolderPath();
            RepositoryDO repository = getRepositoryData(repositoryPath);
            String commitMessage = commitData.getCommitMessage();
            // Validation comes first, so an invalid message changes nothing.
            assertIsValidCommitLog(repository, commitMessage);
            CommitKey commitKey = commitData.key();
            Commit commitLocal;
            try {
                commitLocal = commitRepository.find(commitKey.getGuid());
            } catch (NoResultException e) {
                throw new NoSuchObjectException(commitKey.getGuid(), e);
            }

            // The original is read before the version check and the write so the event can carry
            // the old message.
            CommitDO originalCommitData = getCommitData(commitKey);
            // Check for version mismatch
            coreService.touchItemVersion(commitKey);
            //update commit
            commitLocal.setCommitMessage(commitMessage);
            // An event is needed when changes are made to commits
            CommitDO updatedCommitData = getCommitData(new CommitKey(commitLocal.getId()));
            // The updated DO is reloaded through getCommitData, so its file list is filtered for
            // the current user like any other read.
            CommitEvent.notifyUpdate(originalCommitData, updatedCommitData);
        } catch (InvalidCommitMessageException e) {
            // Data changes should be rolled back
            context.setRollbackOnly();
            throw e;
        }
    }

    /**
     * Asserts that the given commit message is valid. An
     * {@link InvalidCommitMessageException} is thrown if the commit message is invalid.
     *
     * @param repository   the repository this message relates to
     * @param commitMessage message to be validated
     * @throws InvalidCommitMessageException thrown if the message does not pass validation
     */
    private void assertIsValidCommitLog(RepositoryDO repository, String commitMessage)
            throws InvalidCommitMessageException {
        // Runs the full isValidCommitMessage check for this repository's folder path.
        FolderPath repositoryPath = repository.getPath();
        String result = isValidCommitMessage(repositoryPath, commitMessage);
        // Only the first line decides validity; all later lines are message text.
        String[] results = result.split("\n");
        // Example: "false\nAssociations are required on commit.\n" throws with the message
        // "Associations are required on commit.\n".
        if (Boolean.FALSE.toString().equals(results[0])) {
            String errormsg = result.substring(result.indexOf('\n') + 1);
            throw new InvalidCommitMessageException(errormsg);
        }
    }

    /**
     * Given a project path this method returns all registered repositories for it
     *
     * @return All registered repositories for a project
     */
    public RepositoryList listRepositoriesWithoutPermissionCheck(ProjectPath projectPath) {
        // Returns the project's repositories without any permission check, so callers must not
        // show the result to users unchecked.
        return RepositoryListQuery.executeQueryWithoutPermission(projectPath);
    }

    /**
     * Build a to and from filter by parsing the {@code dateRange} string. {@code dateRange} needs to be in one of two formats:
     * <ul>
     * <li><code>&lt;from&gt;-&lt;to&gt;</code> where the from and to portions are a long representing the time in milliseconds past
     * the epoch</li>
     * <li><code>&lt;period enum&gt;</code> where the period enum is the name of a {@link DateRangeEnum}</li>
     * </ul>
     *
     * @param filterable the filterable to build the filter for
     * @param dateRange  the date range
     * @return the filters, or null if there are none. If both are present, the (first, second) members are the (from,
     *         to) filters respectively. These filters need to be ANDed together by the caller.
     */
    private Filter[] getDateFilters(DateFilterable filterable, String dateRange) {
        // An empty or null range gives no filters.
        if (StringUtil.isEmpty(dateRange)) {
            return null;
        }
        Filter fromFilter = null;
        Filter toFilter = null;
        DateRangeEnum dre = null;
        try {
            // Strings that are not a known range name throw IllegalArgumentException, which sends
            // them to the timestamp branch.
            dre = DateRangeEnum.getInstance(dateRange);
        } catch (IllegalArgumentException e) {
            // ignore this exception, try to process the dateRange as a timestamp range
        }
        // A named range may leave either end open; only the ends it defines become filters.
        if (dre != null) {
            Date fromDate = dre.getStartDate();
            Date toDate = dre.getEndDate();
            if (fromDate != null) {
                fromFilter = DateFilter.newAfterFilter(filterable, fromDate);
            }
            if (toDate != null) {
                toFilter = DateFilter.newBeforeFilter(filterable, toDate);
            }
        } else {
            // Splits on the first "-" only: "1000-2000" gives an after-1000 ms filter and a
            // before-2000 ms filter, "1000-" only the first, and "-2000" only the second.
            String[] times = dateRange.split("-", 2);
            if (times == null || times.length == 0) {
                return null;
            }
            String fromTime = times[0].trim();
            if (!StringUtil.isEmpty(fromTime)) {
                // A non-numeric part throws NumberFormatException out of this method.
                long fromTimeL = Long.parseLong(fromTime);
                fromFilter = DateFilter.newAfterFilter(filterable, new Date(fromTimeL));
            }
            if (times.length > 1) {
                String toTime = times[1].trim();
                if (!StringUtil.isEmpty(toTime)) {
                    long toTimeL = Long.parseLong(toTime);
                    toFilter = DateFilter.newBeforeFilter(filterable, new Date(toTimeL));
                }
            }
        }
        // The array holds from then to, or just the one end that is present; the caller ANDs them.
        if (fromFilter == null && toFilter == null) {
            return null;
        } else if (fromFilter != null && toFilter != null) {
            return new Filter[] { fromFilter, toFilter};
        } else {
            return fromFilter == null ? new Filter[] {toFilter} : new Filter[] {fromFilter};
        }
    }
}
