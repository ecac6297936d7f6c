/*
 * Serves SOAP calls from SCM servers, replica servers and repository viewers. It checks the
 * caller, opens a transaction, acts as the resolved user and hands the work to the SCM,
 * integration, access-control, RBAC, group and core services. SCM-server calls carry a request
 * key, which ScmRequestKey.verifyKey checks against mMaxRequestDelay; that delay is read from the
 * global options when the instance is built. Replica calls carry an OAuth access token whose
 * subject becomes the acting user, and viewer calls carry a web session id. Most calls verify
 * their input, create a transaction, set the current user and transaction context, delegate, map
 * checked exceptions to RemoteException, AxisFault or SfSoapFault, and clear the context in a
 * finally block.
 */
package com.jalvinex.sf.server.services.integration;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.oauth.OAuthSoapTokenParser;
import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.scm.util.ScmPermissionsUtil;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.SfSoapFault;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.configuration.SfGlobalOptions;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.ExportHelper;
import com.jalvinex.sf.server.apps.scm.AppServerPermissionsCallbackImpl;
import com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException;
import com.jalvinex.sf.server.apps.scm.IllegalCommandExecutionChangeException;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.integration.scm.soap.ScmRequestKey;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.CouldNotCreateReplicaException;
import com.jalvinex.sf.server.services.scm.InvalidCommitMessageException;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionList;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionRow;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RolePathListDO;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReplicaCommandExecutionKey;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

import org.apache.axis.AxisFault;

/**
 * Integration listener for SCM systems, reached over the soap protocol. This class
 * routes method calls to the ScmAdapter (or the ScmService).
 */
public class ScmListener
        implements IntegrationListener {

    /**
     * One logger shared by all listener instances; several debug messages are built only after
     * isDebugEnabled, so their string concatenation costs nothing when debug is off.
     */
    private static Logger smLogger = Logger.getLogger(ScmListener.class);

    /**
     * Holds whatever initialize last received; the constructor passes null, so it stays null
     * unless initialize is called again with a key.
     */
    private ExternalSystemKey mSystemName;
    /**
     * Maximum request delay handed to ScmRequestKey.verifyKey by every request-key method; set to
     * 0 when the global option does not parse as an integer.
     */
    private int mMaxRequestDelay;

    /**
     * The SOAP engine makes a listener for each request and calls no initialize of its own, so
     * the request delay is read here.
     */
    public ScmListener() {
        // Runs the same setup as an explicit initialize, so mMaxRequestDelay is filled before any
        // request method can use it.
        initialize(null, null);
    }

    /**
     * Stores the system key and reloads the delay from the global options; the params argument is
     * not read.
     */
    public void initialize(ExternalSystemKey systemId, NamedValue[] params) {
        mSystemName = systemId;

        SfGlobalOptions options = SfGlobalOptionsManager.getOptions();
        try {
            // A value such as "30" gives 30; a missing option (parseInt of null) or text such as
            // "abc" throws NumberFormatException and falls back to 0.
            mMaxRequestDelay = Integer.parseInt(options.getOption("sfmain.integration.security.check_timestamp"));
        } catch (NumberFormatException e) {
            mMaxRequestDelay = 0;
        }
    }

    public String getProtocol() {
        return "soap";
    }

    public ExternalSystemKey getSystemId() {
        return mSystemName;
    }

    /**
     * Records a commit reported by the SCM server. The file arrays are parallel: entry i of
     * versions, statuses, refFilenames and refVersions belongs to filenames[i], so each must have
     * at least filenames.length entries. Returns the GUID of the created commit.
     */
    public String createCommit(String requestKey, String username, String systemIdString, String repositoryPath,
                               String logmsg, String[] filenames, String[] versions, String[] statuses,
                               String[] refFilenames, String[] refVersions, String unifiedDiff)
            throws RemoteException {

        // The request key is checked before any transaction is opened, so a rejected key leaves no
        // context to clear.
        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
        // The log message arrives XML-escaped; the unescaped form is both logged and stored.
        String unescapedLogmsg = ExportHelper.unescapeStringFromXml(logmsg);
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("createCommit: system " + systemIdString + ", user " + username +
                    ", repositoryPath " + repositoryPath + ", message " + unescapedLogmsg + ", #files " + filenames.length);
        }

        UserService newUserService = NewServiceLookupUtil.getInstance().getNewUserService();
        com.galroto.ctf.user.service.UserService userService = ServiceUtil.getUserService();
        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        String realUsername = username;
		// User lookups below need a transaction, so an anonymous one is opened first and replaced
		// by the user's context once the user is known.
		TransactionUtil.createAnonymousUserTransaction();
        UserDO userData;
        try {

            // realUsername starts as the raw input, so if the case-insensitive lookup fails the
            // error message still names what the caller sent.
            realUsername = userService.getCanonicalUsernameFromUsernameIgnoreCase(username);
            userData = userService.getUserData(realUsername, new UserSessionKey[0]);
            authService.setCurrentUser(userData);

            // The login time is not touched for the literal name "guest"; this comparison and the
            // update use the name as sent, not the canonical one.
            if (!username.equals("guest")) {
                newUserService.updateLoginTime(username, new String[0]);
            }

        } catch (InvalidUsernameException e) {
            // This failure happens before the try block whose finally clears the context, so the
            // context is cleared here before throwing.
            TransactionUtil.clearTransactionContext();
            throw new RemoteException("Could not find user " + realUsername, e);
        }
        try {
            CoreService coreService = ServiceUtil.getCoreService();
            // The transaction context is keyed by the canonical username for the folder lookup; a
            // real session is attached only just before the commit is created.
            coreService.setTransactionContext(realUsername);

            ScmService scm = ServiceUtil.getScmService();
            ExternalSystemKey systemId = new ExternalSystemKey(systemIdString);
            FolderPath path = scm.getFolderPathFromRepositoryDirectory(systemId, repositoryPath, new UserSessionKey[0]);

            // One ScmFileRow per reported file, built in the same order as the input arrays.
            ScmFileRow[] files = new ScmFileRow[filenames.length];
            for (int i = 0; i < filenames.length; i++) {
                ScmFileRow scmFileRow = new ScmFileRow();
                scmFileRow.setFilename(filenames[i]);
                scmFileRow.setVersion(versions[i]);
                scmFileRow.setStatus(statuses[i]);
                scmFileRow.setRefFilename(refFilenames[i]);
                scmFileRow.setRefVersion(refVersions[i]);
                files[i] = scmFileRow;
            }
            // set the user's session context for createCommit
            authService.setSessionContext(getUserSessionKey(userData.getUsername()));
            // The commit title joins the full name and the canonical login; a user with login x
            // and full name Y gives "Commit by Y (x)".
            CommitDO commit = scm
                    .createCommit(path, "Commit by " + userData.getFullName() + " (" + realUsername + ")", unescapedLogmsg,
                            files, unifiedDiff, new UserSessionKey[0]);
            return commit.getId().getGuid();

        } catch (InvalidCommitMessageException e) {
            // Only the message is passed on, without the cause, so the SCM client sees the
            // server's commit-message rejection text.
            throw new RemoteException(e.getMessage());
        } catch (InvalidUsernameException e) {
            throw new RemoteException("Invalid Username", e);
        } catch (NoSuchRepositoryException e) {
            throw new RemoteException("repository not found", e);
        } catch (InvalidSessionKeyException e) {
            throw new RemoteException("Invalid session", e);
        } finally {
            // Runs on success and on every mapped failure, so no request leaves a transaction
            // context behind.
            TransactionUtil.clearTransactionContext();
        }


    }

    /**
     * Checks the request key and then drops the localizer's branding override cache; no
     * transaction or user is involved.
     */
    public void clearBrandingOverrideCache(String requestKey) throws RemoteException {

        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);

        Localizer.clearBrandingOverrideCache();

    }

    /**
     * Returns normally when the user may edit the repository folder that the directory maps to,
     * and otherwise throws. The debug message is written before the request key is verified.
     */
    public void checkTriggerPermission(String requestKey, String username, String systemIdString, String repositoryPath)
            throws RemoteException {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug(
                    "checking scm trigger permission: user " + username + ", repositoryPath " + repositoryPath);
        }
        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);

        AccessControlService accessService = ServiceUtil.getAccessControlService();
        ServiceUtil.getUserService();
        ScmService scm = ServiceUtil.getScmService();
        ServiceUtil.getIntegrationService();
        try {
            // Called inside the outer try so the finally clears the anonymous transaction even
            // when the user lookup fails partway.
            setCurrentUserTransaction(username);
            ExternalSystemKey systemId = new ExternalSystemKey(systemIdString);
            try {
                FolderPath path = scm.getFolderPathFromRepositoryDirectory(systemId, repositoryPath,
                        new UserSessionKey[0]);
                // The EDIT permission is checked on the folder path inside its project for the
                // named user.
                accessService.checkPermission(username, path.getProjectPath(), RepositoryType.CATEGORY_EDIT.EDIT, path,
                        new UserSessionKey[0]);
            } catch (RBACPermissionDeniedException e) {
                // A denial is turned into an AxisFault with the fault code
                // "Server.PermissionDenied", which a caller can tell apart from the plain
                // RemoteExceptions.
                throw new AxisFault("Server.PermissionDenied", "Permission Denied", null, null);
            } catch (InvalidUsernameException e) {
                throw new RemoteException("Invalid Username", e);
            } catch (NoSuchRepositoryException e) {
                throw new RemoteException("Repository not found", e);
            }
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }


    /**
     * Returns the id of the first SCM_INTERNAL external system whose title is "svn-internal" and
     * whose adapter name is "Subversion", or null when none matches. It runs under a system-user
     * transaction, not as any caller.
     */
    public String getBrandingExternalSystemId(String requestKey) throws SfSoapFault {
        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
        
        TransactionUtil.createSystemUserTransaction();

        try {
            String extSysId = null;
	       
            IntegrationService integrationSvc = ServiceUtil.getIntegrationService();
            List<ExternalSystem> list = integrationSvc.listExternalSystems("SCM_INTERNAL", new UserSessionKey[0]);
            
            for (ExternalSystem externalSystemRow : list) {
                // Both title and adapter name must match exactly; the constant-first equals also
                // handles a null title or adapter name without error.
                if ("svn-internal".equals(externalSystemRow.getTitle()) &&
                        "Subversion".equals(externalSystemRow.getAdapterName())) {
                    extSysId = externalSystemRow.getId();
                    break;
                }
            }

            return extSysId;
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Returns 0 when the user has permission permName on the repository directory, 1 when the
     * credentials are rejected and 2 when the permission or the repository is missing. Lookup and
     * adapter errors become an SfSoapFault.
     */
    public int checkPermission(String requestKey, String permName, String username,
                               String password, String systemId, String repositoryDirectory)
            throws SfSoapFault {

        final int ACCESS_OK = 0;
        final int ACCESS_UNAUTHORIZED = 1;
        final int ACCESS_FORBIDDEN = 2;

        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
        // Shared prefix for every outcome log line, for example "checkPermission(u, read, repo) =
        // " followed by the result name.
        String checkPermPrefix = String.format("checkPermission(%s, %s, %s) = ",
                                               username, permName, repositoryDirectory);
        try {
            //for getUserData
            setCurrentUserTransaction(username);
            AuthenticationService auth = ServiceUtil.getAuthenticationService();
            // The password is verified before the adapter is looked up, so wrong credentials
            // return 1 without contacting the SCM adapter.
            if( ! auth.verifyUserPassword(username.toCharArray(), password.toCharArray(), new UserSessionKey[0])) {
                smLogger.warn(checkPermPrefix + "ACCESS_UNAUTHORIZED");
                return ACCESS_UNAUTHORIZED;
            }
            ExternalSystemKey systemKey = new ExternalSystemKey( systemId );
            IntegrationService integration = ServiceUtil.getIntegrationService();
            // The connection for the given system is used as an ScmAdapter; the adapter alone
            // decides the path permission.
            ScmAdapter adapter = (ScmAdapter)integration.getConnection( systemKey, new UserSessionKey[0] );
            if(adapter.hasPermissionOnPath(systemKey, permName, username, repositoryDirectory)) {
                smLogger.info(checkPermPrefix + "ACCESS_OK");
                return ACCESS_OK;
            }
            smLogger.info(checkPermPrefix + "ACCESS_FORBIDDEN");
            return ACCESS_FORBIDDEN;
        }
        catch (InvalidUsernameException e) {
            smLogger.warn(checkPermPrefix + "ACCESS_UNAUTHORIZED");
            return ACCESS_UNAUTHORIZED;
        }
        catch (NoSuchRepositoryException e) {
            smLogger.warn(checkPermPrefix + "ACCESS_FORBIDDEN");
            return ACCESS_FORBIDDEN;
        }
        catch (RemoteException | NoSuchObjectException | ExternalSystemInvalidException e) {
            throw new SfSoapFault(e);
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }
    
    
    /**
     * Resolves a repository directory on an SCM system to its project path, repository root path
     * and adapter name, after checking that the session's user may view it. It takes a web session
     * id, not a request key; the anonymous session key is accepted and acts as "nobody".
     */
    public String[] getViewerInfoByRepository(
            String webSessionId,
            String systemIdString,
            String repositoryDir)
                throws SfSoapFault {
    
        ScmService scm = ServiceUtil.getScmService();
        IntegrationService integration = ServiceUtil.getIntegrationService();
        AccessControlService access = ServiceUtil.getAccessControlService();
        AuthenticationService auth = ServiceUtil.getAuthenticationService();
        CoreService coreService = ServiceUtil.getCoreService();
		
		UserSessionKey sessionKey;
        String username;
        
        // The anonymous key is compared first because it is not checked as a live session; any
        // other id must be a valid session or the call fails at once.
        if (UserConstants.ANONYMOUS_USERSESSION_KEY.equals(webSessionId)) {
           sessionKey = UserConstants.ANONYMOUS_USERSESSION_KEY;
           username = "nobody";
        } else {
            sessionKey = new UserSessionKey(webSessionId);
            if (!auth.isValidUserSession(sessionKey)) {
                throw new SfSoapFault( new InvalidSessionKeyException(sessionKey));
            }
            username = auth.getUsernameFromSession(webSessionId);
        }

        try {
            // The transaction context is set from the session key rather than created anonymously,
            // so service calls run as the viewer.
            coreService.setTransactionContext(sessionKey);

            ExternalSystemKey systemId = new ExternalSystemKey(systemIdString);
            
            ExternalSystemDO systemData = integration.getExternalSystemData(systemId, new UserSessionKey[0]);
            // Only SCM systems carry a repository root path; any other external system type is
            // reported as not found.
            if (!(systemData instanceof ScmSystemDO)) {
                throw new SfSoapFault(new NoSuchObjectException( systemIdString ));
            }
            ScmSystemDO scmSystemData = (ScmSystemDO)systemData;

            String repositoryPath = repositoryDir;
            // With root "/svn" and directory "proj" the lookup path is "/svn/proj"; an empty root
            // leaves the directory unchanged.
            if (!StringUtil.isEmpty(scmSystemData.getRepositoryRootPath())) {
                repositoryPath = scmSystemData.getRepositoryRootPath() + "/" + repositoryPath;
            }
            
            FolderPath path = scm.getFolderPathFromRepositoryDirectory(systemId, repositoryPath, new UserSessionKey[0]);
            {
                try {
                    // check permissions for the session's user, who may be anonymous
                    if (access.hasPermission(username, RepositoryType.CATEGORY_FGP.FGP, 
                                scm.getRepositoryData(path, new UserSessionKey[0]).key(), new UserSessionKey[0])) {
                                
                        String accessType = "view-any";
                        
                        // An empty root splits to a single empty string, so the last-element test
                        // still has an element to read.
                        String[] pathParts = (StringUtil.isEmpty(scmSystemData.getRepositoryRootPath()) ? ""
                                : scmSystemData.getRepositoryRootPath()).split("/");
                        
                        String repoPath = repositoryDir;
                        // When the directory equals the root's last segment (root "/a/repo",
                        // directory "repo") a trailing slash is added, giving "repo/" as the path
                        // to check.
                        if (pathParts[pathParts.length-1].equals(repositoryDir)) {
                            repoPath += "/";
                        }
                                
                        // The per-path check asks for "view-any" access on the system for the
                        // computed path.
                        boolean hasAccess = 
                            ScmPermissionsUtil.getInstance().hasPermission(username, 
                                    systemIdString, repoPath, accessType,
                                    new AppServerPermissionsCallbackImpl());
                                    
                        if (!hasAccess) {
                            throw new RBACPermissionDeniedException("The user '" + username + "' is not permitted to view '" + repoPath + "'.");
                        }
                            
                    } else {
                        // This overload takes no username, so the check applies to the user behind
                        // the transaction context set above.
                        access.checkPermission(path.getProjectPath(), RepositoryType.CATEGORY_VIEW.VIEW, path,
                                new UserSessionKey[0]);
                    }
                } catch (InvalidUsernameException iue) {
                    // An invalid username becomes a permission denial, which the outer catch turns
                    // into an SfSoapFault like other denials.
                    throw new RBACPermissionDeniedException("'" + username + "' is not a valid username.");
                }
            }

            // Elements are, in order: project path, repository root path (possibly empty) and
            // adapter name; getViewVCInformation relies on this order.
            return new String[] { path.getProjectPathString(), scmSystemData.getRepositoryRootPath(), scmSystemData.getAdapterName() };
        } catch (RBACPermissionDeniedException | NoSuchObjectException | NoSuchRepositoryException | InvalidSessionKeyException e) {
            throw new SfSoapFault(e);
        }
        finally {
            // Clears the context that was set from the session key; it also runs after a fault
            // raised inside the try.
            coreService.clearTransactionContext();
        }
    }
 

    /**
     * Returns the SCM service's verdict on a commit message after checking that the user may
     * commit to the repository. The message is passed on as received, without the XML unescaping
     * that createCommit applies.
     */
    public String isValidCommitMessage(String requestKey, String username, String systemIdString, String repositoryPath,
                              String logmsg)
            throws RemoteException {
        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
	
        TransactionUtil.createAnonymousUserTransaction();
        AccessControlService accessService = ServiceUtil.getAccessControlService();
        com.galroto.ctf.user.service.UserService userService = ServiceUtil.getUserService();
        CoreService coreService = ServiceUtil.getCoreService();
        
        try {
            // The parameter is replaced by its canonical form, so every permission check below
            // uses the stored spelling of the name.
            username = userService.getCanonicalUsernameFromUsernameIgnoreCase(username);
            UserDO userData = userService.getUserData(username, false, false, new UserSessionKey[0]);
            // Each call creates a fresh session without credentials for the user and makes it the
            // transaction context.
            coreService.setTransactionContext(getUserSessionKey( userData.getUsername()) );

            ScmService scm = ServiceUtil.getScmService();
            ExternalSystemKey systemId = new ExternalSystemKey(systemIdString);
            FolderPath path = scm.getFolderPathFromRepositoryDirectory(systemId, repositoryPath, new UserSessionKey[0]);
            RepositoryKey repoKey = scm.getRepositoryData(path, new UserSessionKey[0]).key();

            // The second condition is evaluated only when FGP is missing; holding either FGP or,
            // on a Git adapter, DELETE skips the ACCESS check.
            if (!accessService.hasPermission(username, RepositoryType.CATEGORY_FGP.FGP, repoKey, new UserSessionKey[0]) && 
                  !isGitAdapterAndUserHasDeletePermission(username, repoKey, accessService, systemId)) {
                // without FGP or Git delete permission the user needs repository access
                accessService.checkPermission(username, path.getProjectPath(), RepositoryType.CATEGORY_USE.ACCESS, path,
                        new UserSessionKey[0]);
            }
            // Reached only when the user holds FGP, the Git delete permission or ACCESS;
            // checkPermission throws on a denial rather than returning false.
            return scm.isValidCommitMessage(path, logmsg, new UserSessionKey[0]);
        } catch (NoSuchRepositoryException e) {
            throw new RemoteException("repository not found", e);
        } catch (RBACPermissionDeniedException e) {
            throw new AxisFault("Server.PermissionDenied", "Permission Denied", null, null);
        } catch (InvalidUsernameException e) {
            throw new RemoteException("Invalid Username", e);
        } catch (InvalidSessionKeyException e) {
            throw new RemoteException("Invalid Sessionr or Session Expred ");
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }
    
    /**
     * True only when the system's adapter is named "Git" and the user holds DELETE on the
     * repository; adapter lookup failures are wrapped as RemoteException.
     */
    private boolean isGitAdapterAndUserHasDeletePermission(String username, RepositoryKey repoKey, 
            AccessControlService accessService, ExternalSystemKey systemId) throws RemoteException, 
            InvalidUsernameException  {
        IntegrationService integration = ServiceUtil.getIntegrationService();
        try {
            ScmAdapter adapter = (ScmAdapter) integration.getConnection(systemId, new UserSessionKey[0]);
            return "Git".equals(adapter.getAdapterName()) && accessService.hasPermission(username,
                    RepositoryType.CATEGORY_DELETE.DELETE, repoKey, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new RemoteException("Adapter not found", e);
        } catch (ExternalSystemInvalidException e) {
            throw new RemoteException("Invalid external system id", e);
        }
    }

    /**
     * Returns the role paths the user has on the named repository of the system. The final catch
     * wraps every other exception, including the RemoteException from setCurrentUserTransaction,
     * as "exception encountered".
     */
    public String[] getRolePaths(
            String requestKey, String username,
            String systemId, String repositoryName) throws RemoteException {

        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);

        //Login and set the current user as the specified username
        try {
            setCurrentUserTransaction(username);
            ScmService scmService = ServiceUtil.getScmService();
            com.galroto.ctf.user.service.UserService userService = ServiceUtil.getUserService();
            // The second lookup honours the case-insensitive login setting, and the stored
            // username from it is the one passed to the SCM service.
            boolean ignoreCase = SfConfiguration.getConfiguration().getAllowCaseInsensitiveLogin();
            UserDO userDO = userService.getUserData(username, ignoreCase, false, false, new UserSessionKey[0]);
            return scmService.getRolePaths(userDO.getUsername(), systemId, repositoryName, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new RemoteException("role not found", e);
        } catch (NoSuchRepositoryException e) {
            throw new RemoteException("repository not found", e);
        } catch (InvalidUsernameException e) {
            throw new RemoteException("invalid username", e);
        } catch (Exception e) {
            throw new RemoteException("exception encountered", e);
        } finally {
            TransactionUtil.clearTransactionContext();
        }

    }
  
    /**
     * Opens an anonymous transaction and makes the canonical user current, with a fresh session as
     * the transaction context. Callers must clear the transaction context themselves, also after
     * it throws.
     */
    private void setCurrentUserTransaction(String username) throws RemoteException {
        TransactionUtil.createAnonymousUserTransaction();
        UserService newUserService = NewServiceLookupUtil.getInstance().getNewUserService();
        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        CoreService coreService = ServiceUtil.getCoreService();
        com.galroto.ctf.user.service.UserService userService = ServiceUtil.getUserService();
        String realUsername = username;
        try{
            realUsername = userService.getCanonicalUsernameFromUsernameIgnoreCase(username);
            UserDO userData = userService.getUserData(realUsername, new UserSessionKey[0]);
            authService.setCurrentUser(userData);
            // As elsewhere, the literal "guest" skips the login-time update, while other users are
            // stamped under their stored name.
            if (!username.equals("guest")) {
                newUserService.updateLoginTime(userData.getUsername(), new String[0]);
            }
            // The session key comes from getUserSessionKey, so every call opens a new
            // credential-less session.
            coreService.setTransactionContext( getUserSessionKey(userData.getUsername()) );
        }
        catch (InvalidUsernameException e){
            throw new RemoteException("invalid username", e);
        }
        catch (InvalidSessionKeyException ise) {
            throw new RemoteException("Could not set session for user " + realUsername, ise);
        }
    }

    /**
     * Same flow as getRolePaths but returns role path list objects instead of strings, with the
     * same exception mapping.
     */
    public RolePathListDO[] getRolePathsList(String requestKey, String username, String systemId, String repositoryName)
            throws RemoteException {

        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
        try {
            setCurrentUserTransaction(username);
            ScmService scmService = ServiceUtil.getScmService();
            com.galroto.ctf.user.service.UserService userService = ServiceUtil.getUserService();
            boolean ignoreCase = SfConfiguration.getConfiguration().getAllowCaseInsensitiveLogin();
            UserDO userDO = userService.getUserData(username, ignoreCase, false, false, new UserSessionKey[0]);
            return scmService.getRolePathsList(userDO.getUsername(), systemId, repositoryName, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new RemoteException("role not found", e);
        } catch (NoSuchRepositoryException e) {
            throw new RemoteException("repository not found", e);
        } catch (InvalidUsernameException e) {
            throw new RemoteException("invalid username", e);
        } catch (Exception e) {
            throw new RemoteException("exception encountered", e);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Returns 0 when access is granted and 1 otherwise. "guest" is granted only through the
     * repository branch; any other active user is granted only with the right password.
     */
    public int isValidUser(String requestKey, String username, String password, String systemIdString,
                           String repositoryDir)
            throws SfSoapFault {

        // Starts as denied; only the guest branch or a successful password check sets it to 0.
        int result = 1;
        AuthenticationService auth = ServiceUtil.getAuthenticationService();
        com.galroto.ctf.user.service.UserService userService = ServiceUtil.getUserService();

        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
        
        TransactionUtil.createAnonymousUserTransaction();

        try {
            // The guest branch runs only when both the system and the directory are given;
            // otherwise guest falls through and stays at 1.
            if (username.equals("guest") && repositoryDir != null && systemIdString != null) {
                // special case for guest access to repository
                ScmService scm = ServiceUtil.getScmService();
                IntegrationService integration = ServiceUtil.getIntegrationService();
                AccessControlService access = ServiceUtil.getAccessControlService();
                CoreService coreService = ServiceUtil.getCoreService();
                RBACService rbacService = ServiceUtil.getRBACService();
                
                try {
                    ExternalSystemKey systemId = new ExternalSystemKey(systemIdString);
                    
                    ExternalSystemDO systemData = 
                        integration.getExternalSystemData(systemId, new UserSessionKey[0]);
                    if (!(systemData instanceof ScmSystemDO)) {
                        throw new SfSoapFault(new NoSuchObjectException( systemIdString ));
                    }
                    ScmSystemDO scmSystemData = (ScmSystemDO)systemData;
        
                    String repositoryPath = repositoryDir;
                    if (!StringUtil.isEmpty(scmSystemData.getRepositoryRootPath())) {
                        // Root "/svn" with directory "proj" gives "/svn/proj", as in
                        // getViewerInfoByRepository.
                        repositoryPath = scmSystemData.getRepositoryRootPath() + "/" + repositoryPath;
                    }
                    
                    FolderPath path = scm.getFolderPathFromRepositoryDirectory(systemId, repositoryPath,
                            new UserSessionKey[0]);
                    
                    FolderDO repoData = coreService.getFolderData(coreService.getFolderKey(path, new UserSessionKey[0]),
                            new UserSessionKey[0]);
                    
                    // The folder id of a repository folder is used as its repository key for the
                    // permission check.
                    RepositoryKey repoKey = (RepositoryKey) repoData.getId();
                    
                    // Guest is admitted only when the project's default VIEW level is the
                    // all-users class and guest also holds VIEW on this repository.
                    if (rbacService.getDefaultAccessLevel(repoData.getProjectId(), ProjectType.CATEGORY_VIEW.VIEW,
                            Resource.WILDCARD, new UserSessionKey[0])
                        .equals(RBACConstants.DEFAULT_USER_CLASS_ALL)) {
                        
                        if (access.hasPermission(username,
                                coreService.getProjectPath(repoData.getProjectId(), new UserSessionKey[0]), 
                                RepositoryType.CATEGORY_VIEW.VIEW, repoKey, new UserSessionKey[0])) {
                            result = 0;
                        }
                    }
                } catch (NoSuchObjectException | NoSuchRepositoryException | InvalidUsernameException e) {
                    throw new SfSoapFault(e);
                }
            }

            // This lookup runs for guest as well, so a missing "guest" user raises a fault even
            // after the branch above granted access.
            boolean ignoreCase = SfConfiguration.getConfiguration().getAllowCaseInsensitiveLogin();
            UserDO userDO;

            try {
                userDO = userService.getUserData(username, ignoreCase, false, false, new UserSessionKey[0]);
                // Guest can never pass here; other users need ACTIVE status and a matching
                // password, checked in that order so an inactive user's password is not verified.
                if (!username.equals("guest") &&
                        userDO.getStatus().equals(UserStatus.ACTIVE) &&
                        auth.verifyUserPassword(username.toCharArray(), password.toCharArray(), new UserSessionKey[0])) {
                    result = 0;
                }
            } catch (InvalidUsernameException e) {
                throw new SfSoapFault(e);
            }
            // Only successful non-guest validations update the login time.
            if (!username.equals("guest") && result == 0) {
            	smLogger.debug(username + " being validated while performing svn operation");
            	userService.updateLoginTime(userDO.getUsername(), new UserSessionKey[0]);
            }
        } finally {
            TransactionUtil.clearTransactionContext();
        }
        return result;
    }


    /**
     * Passes the web session id straight to the authentication service; no request key or
     * transaction is used.
     */
    public String getUsernameFromSession(String webSessionId) throws SfSoapFault{

        AuthenticationService auth = ServiceUtil.getAuthenticationService();
        return auth.getUsernameFromSession(webSessionId);

    }
    
    
    /**
     * Returns the three getViewerInfoByRepository values plus the username for the session. For
     * the anonymous key the fourth value comes from the authentication service, not the "nobody"
     * name used inside the viewer check.
     */
    public String[] getViewVCInformation(String webSessionId, 
                                         String systemIdString,
                                         String repositoryDir)
        throws SfSoapFault {

        String[] viewerInfo = getViewerInfoByRepository(webSessionId, systemIdString, repositoryDir);
        AuthenticationService auth = ServiceUtil.getAuthenticationService();
        String username = auth.getUsernameFromSession(webSessionId);

        return new String[] { viewerInfo[0], viewerInfo[1], viewerInfo[2], username};
    }

    /**
     * Creates a new session for the user without credentials, using a fresh GUID generated from
     * "EVNT". Any failure, checked or not, is reported as AbortEventException.
     */
    public UserSessionKey getUserSessionKey(String username) throws AbortEventException {
        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        UserSessionKey sessionKey = null;
        String customEvent = "EVNT";
        try {
            sessionKey = authService.createUserSessionWithoutCredentials(username, GuidKey.newKey(customEvent).getGuid());
        } catch (Exception e) {
            throw new AbortEventException("Unable to get a user session", e);
        }
        return sessionKey;
    }

    /**
     * Validates an OAuth access token and returns its subject claim as the username. A null token
     * or a parse failure is reported as an invalid session key inside an SfSoapFault.
     */
    private String validateTokenAndExtractUsername(String accessToken) throws SfSoapFault {
        if (accessToken == null) {
            throw new SfSoapFault(new InvalidSessionKeyException(accessToken));
        }
        ReadOnlyJWTClaimsSet readOnlyJWTClaimsSet = null;
        // The parser is obtained from CDI for each call and handed back with destroy in the
        // finally block, so no instance outlives the call.
        Instance<OAuthSoapTokenParser> instance = CDI.current().select(OAuthSoapTokenParser.class);
        OAuthSoapTokenParser oAuthSoapTokenParser = instance.get();
        try {
            readOnlyJWTClaimsSet = oAuthSoapTokenParser.validateOAuthToken(accessToken);
        } catch (AccessTokenParseException e) {
        	 smLogger.error(e+e.getErrorMessage());
            throw new SfSoapFault(new InvalidSessionKeyException(accessToken,e));
        } finally {
            instance.destroy(oAuthSoapTokenParser);
        }
        return readOnlyJWTClaimsSet.getSubject();
    }

    /**
     * Registers a replica server for an existing master external system on behalf of the token's
     * user and returns the result of registerReplica. Only the master id, name and description are
     * required to be non-empty.
     */
    public String addExternalSystemReplica(String accessToken,
                                           String masterExternalSystemId,
                                           String name,
                                           String description,
                                           String comment,
                                           String hostname,
                                           int consolePort,
                                           int svnPort,
                                           boolean useSsl,
                                           String viewerContextPath)
            throws RemoteException, SfSoapFault {

        // These checks run before the transaction is opened, so missing fields fail without any
        // context to clear.
        validateString(masterExternalSystemId, "ID of the master external system for the replica server");
        validateString(name, "name of the replica server");
        validateString(description, "description of the replica server ");

        TransactionUtil.createAnonymousUserTransaction();
        try {
            ExternalSystemKey masterKey = new ExternalSystemKey(masterExternalSystemId);
            String username = validateTokenAndExtractUsername(accessToken);
            UserSessionKey userSessionKey = UserTokenKey.getUserTokenKey(username);

            // Called only for its exception: a missing master system surfaces as
            // NoSuchObjectException and gets its own message.
            ServiceUtil.getIntegrationService().getExternalSystemData(masterKey, userSessionKey);
            return ServiceUtil.getScmService().registerReplica(name,
                                                        description,
                                                        hostname,
                                                        consolePort,
                                                        svnPort,
                                                        useSsl,
                                                        viewerContextPath,
                                                        masterKey,
                                                        comment,
                                                        userSessionKey);
        } catch (NoSuchObjectException externalSystemDoesNotExist) {
            throw new RemoteException("The provided external system ID '" + masterExternalSystemId + "' does not exist!");
        } catch (CouldNotCreateReplicaException cantCreateReplica) {
            throw new RemoteException("Error while trying to create a Replica Server: '" +
                    cantCreateReplica.getMessage());
        } catch (Exception otherException) {
            // Everything else, including the SfSoapFault from token validation, is wrapped in a
            // new SfSoapFault.
            throw new SfSoapFault(otherException);
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Resolves the token's user and loads that user's data with a token-based session key. An
     * unknown user becomes an AxisFault naming the token.
     */
    protected UserDO getUserData(String accessToken) throws RemoteException {
        try {
        	String username = validateTokenAndExtractUsername(accessToken);
            UserSessionKey ukey = UserTokenKey.getUserTokenKey(username);
            return ServiceUtil.getUserService().getUserData(username, ukey);
        } catch (InvalidUsernameException ex) {
            if (smLogger.isDebugEnabled()) {
                // Logged at error level, but only when debug logging is enabled.
                smLogger.error("InvalidUsernameException: ", ex);
            }
            throw new AxisFault("Invalid Session ID: " + accessToken,ex);
        }
    }

    /**
     * Loads the replica and returns it if the token's user may manage it. Access is granted to
     * site administrators, to the replica's managing user, or to holders of the general EDIT_SCM
     * permission.
     */
    private ReplicaServerDO validateAccessTokenAndReturnReplicaServer(String accessToken, String replicaServerId)
            throws RemoteException {
        UserDO userDO = getUserData(accessToken);
        ReplicaServerKey replicaKey = new ReplicaServerKey(replicaServerId);
        ScmService scm = ServiceUtil.getScmService();

        try {
            ReplicaServerDO replica = scm.getReplicaServer(replicaKey, new UserSessionKey[0]);
            // The conditions short-circuit in order, so the permission service is asked only when
            // the user is neither a superuser nor the replica's manager.
            if (!(userDO.getIsSuperUser() || userDO.getUsername().equals(replica.getManagedByUsername()) || hasScmEditPermission(userDO))) {
                throw new AxisFault("User " + userDO.getUsername() +
                        " has no permission to access replica " + replicaServerId);
            }
            return replica;
        } catch (NoSuchObjectException e) {
            throw new AxisFault("Invalid replica server object id: " + replicaServerId);
        }
    }

    /**
     * Checks EDIT_SCM as a general permission at the root project path, which covers SCM
     * administration across the site.
     */
    private boolean hasScmEditPermission(UserDO user) throws RemoteException {
        try {
            return ServiceUtil.getAccessControlService().hasGeneralPermission(user.getUsername(),
                    ProjectPath.ROOT_PROJECT_PATH, IntegrationType.CATEGORY_EDIT.EDIT_SCM, new UserSessionKey[0]);
        }
        catch (InvalidUsernameException e) {
            throw new RemoteException("Username '" + user.getUsername() + "' is not valid", e);
        }
    }

    /**
     * Deletes a replica; unlike the other replica calls this requires a site administrator, and
     * the replica's managing user alone is not enough.
     */
    public void deleteExternalSystemReplica(String accessToken,
                                            String replicaServerId)
            throws RemoteException,
            SfSoapFault {
        TransactionUtil.createAnonymousUserTransaction();
        try {
            UserDO userData = getUserData(accessToken);
            if (!userData.getIsSuperUser()) {
                throw new RemoteException("You must be a site administrator to delete replica.");
            }
            ScmService scm = ServiceUtil.getScmService();
            scm.deleteReplica(new ReplicaServerKey(replicaServerId), new UserSessionKey[0]);
        } catch (SfSystemException | NoSuchObjectException e) {
             throw new SfSoapFault(e);
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Returns the replica's queued commands as one flat string array. Each command starts with ";"
     * and continues with name/value pairs, for example ";", "id", "k1", "command", "c",
     * "repository_name", "r", "parameter.p", "v". An empty queue gives an empty array.
     */
    public String[] getReplicaQueuedCommands(String accessToken, String replicaServerId, String[] excludeCommandIds)
            throws RemoteException, SfSoapFault {
        TransactionUtil.createAnonymousUserTransaction();
        try {
            validateAccessTokenAndReturnReplicaServer(accessToken, replicaServerId);
            ScmService scm = ServiceUtil.getScmService();
            ReplicaCommandExecutionList queuedCommands = null ;
            // A null exclusion list selects the unfiltered query; an empty array uses the filtered
            // one with no keys.
            if (excludeCommandIds == null) {
                queuedCommands = scm.getQueuedReplicaCommands(new ReplicaServerKey(replicaServerId),
                        new UserSessionKey[0]);
            }
            else {
                ReplicaCommandExecutionKey[] excludeKeys = new ReplicaCommandExecutionKey[excludeCommandIds.length];
                for(int i=0;i< excludeCommandIds.length; i++) {
                    excludeKeys[i] = new ReplicaCommandExecutionKey(excludeCommandIds[i]);
                }
                queuedCommands = scm.getQueuedReplicaCommands(new ReplicaServerKey(replicaServerId),
                          excludeKeys, new UserSessionKey[0]);
            }
            if (queuedCommands.size() > 0) {
                List<String> result = new ArrayList<>();
                for (Iterator commandIterator = queuedCommands.iterator(); commandIterator.hasNext();) {
                    result.add(";");

                    ReplicaCommandExecutionRow command = (ReplicaCommandExecutionRow) commandIterator.next();
                    result.add("id");
                    result.add(command.getId().toString());

                    result.add("command");
                    result.add(command.getCommand());

                    result.add("repository_name");
                    result.add(command.getRespositoryName());

                    NamedValues params = command.getParameters();
                    // Each parameter entry adds its name with a "parameter." prefix, followed by
                    // its value cast to String.
                    for (Iterator paramIterator = params.entrySet().iterator(); paramIterator.hasNext();) {
                        Map.Entry entry = (Map.Entry) paramIterator.next();
                        result.add("parameter." + entry.getKey());
                        result.add((String) entry.getValue());
                    }
                }
                return result.toArray(new String[result.size()]);
            }
            return new String[0];
        } catch (SfSystemException|NoSuchObjectException e) {
             throw new SfSoapFault(e);
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Reports that the replica has started replicating a repository and returns the string
     * produced by the SCM service.
     */
    public String notifyReplicationStarted(String accessToken, String replicaServerId, String repositoryId)
            throws RemoteException, SfSoapFault {
        validateString(replicaServerId, "ID of the replica server");
        validateString(repositoryId, "ID of the repository");
        TransactionUtil.createAnonymousUserTransaction();
        try {
            validateAccessTokenAndReturnReplicaServer(accessToken, replicaServerId);
            ScmService scm = ServiceUtil.getScmService();
            return scm.notifyReplicationStarted(new ReplicaServerKey(replicaServerId),
                                         new RepositoryKey(repositoryId), new UserSessionKey[0]);
        } catch (SfSystemException|NoSuchObjectException|CouldNotCreateReplicaCommandException|IllegalCommandExecutionChangeException e) {
             throw new SfSoapFault(e);
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Reports the end of a replication identified by its token, which is used as a command
     * execution key, with its success flag.
     */
    public void notifyReplicationCompleted(String accessToken,
                                           String replicaServerId,
                                           String replicationToken,
                                           boolean succeeded)
            throws RemoteException, SfSoapFault {
        validateString(replicaServerId, "ID of the replica server");
        validateString(replicationToken, "replication token");
        TransactionUtil.createAnonymousUserTransaction();
        try {
            validateAccessTokenAndReturnReplicaServer(accessToken, replicaServerId);
            ScmService scm = ServiceUtil.getScmService();
            scm.notifyReplicationCompleted(new ReplicaServerKey(replicaServerId),
                                           new ReplicaCommandExecutionKey(replicationToken),
                                           succeeded, new UserSessionKey[0]);
        } catch (SfSystemException|NoSuchObjectException|IllegalCommandExecutionChangeException e) {
             throw new SfSoapFault(e);
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Asks the SCM service to reset replication state for the replica after the same token and
     * access checks.
     */
    public void notifyReplicationReset(String accessToken, String replicaServerId)
            throws RemoteException, SfSoapFault {
        validateString(replicaServerId, "ID of the replica server");
        TransactionUtil.createAnonymousUserTransaction();
        try {
            validateAccessTokenAndReturnReplicaServer(accessToken, replicaServerId);
            ScmService scm = ServiceUtil.getScmService();
            scm.notifyReplicationReset(new ReplicaServerKey(replicaServerId), new UserSessionKey[0]);
        } catch (SfSystemException|NoSuchObjectException|IllegalCommandExecutionChangeException e) {
             throw new SfSoapFault(e);
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Acknowledges one command execution for the replica with its success flag.
     */
    public void uploadCommandResult(String accessToken,
                                    String replicaServerId,
                                    String commandId,
                                    boolean succeeded)
            throws RemoteException, SfSoapFault {
        validateString(replicaServerId, "ID of the replica server");
        validateString(commandId, "ID of the command execution");
        TransactionUtil.createAnonymousUserTransaction();
        try {
            validateAccessTokenAndReturnReplicaServer(accessToken, replicaServerId);
            ScmService scm = ServiceUtil.getScmService();
            scm.acknowledgeCommand(new ReplicaServerKey(replicaServerId),
                                   new ReplicaCommandExecutionKey(commandId),
                                   succeeded, new UserSessionKey[0]);
        } catch (SfSystemException|NoSuchObjectException|IllegalCommandExecutionChangeException e) {
             throw new SfSoapFault(e);
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Throws when StringUtil.isEmpty reports the value empty; name "replication token" gives "The
     * replication token must be provided.".
     */
    private void validateString(String toValidate, String name)
            throws RemoteException {
        if (StringUtil.isEmpty(toValidate))
            throw new RemoteException("The " + name +
                                      " must be provided.");
    }

    /**
     * Sets the user of a replica after the access check, looking the new user up by name in the
     * cached user data and passing its id as the key.
     */
    public void updateReplicaUser(String accessToken, String replicaServerId, String newUsername)
            throws RemoteException, SfSoapFault {
        TransactionUtil.createAnonymousUserTransaction();
        try {
            validateAccessTokenAndReturnReplicaServer(accessToken, replicaServerId);
            com.galroto.ctf.user.service.UserService userService = ServiceUtil.getUserService();
            User user = userService.getUserPOJOUsingCache(newUsername, new UserSessionKey[0]);
            ScmService scm = ServiceUtil.getScmService();
            scm.updateReplicaUser(new ReplicaServerKey(replicaServerId),
                                  new UserKey(user.getId()), new UserSessionKey[0]);
        } catch (SfSystemException|NoSuchObjectException|InvalidUsernameException e) {
             throw new SfSoapFault(e);
        }
        finally{
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Checks the request key and then, inside an anonymous transaction, invalidates the named
     * resource bundle in the core service cache.
     */
    public void invalidateResourceBundleCache(String requestKey, String bundle) throws RemoteException {
        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
        TransactionUtil.createAnonymousUserTransaction();
        try {
            CoreService coreService = ServiceUtil.getCoreService();
            coreService.invalidateResourceBundleCache(bundle, new UserSessionKey[0]);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Checks the request key and then, inside an anonymous transaction, invalidates the named
     * email template in the core service.
     */
    public void invalidateEmailTemplate(String requestKey, String templateName) throws RemoteException {
        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
        TransactionUtil.createAnonymousUserTransaction();
        try {
            CoreService coreService = ServiceUtil.getCoreService();
            coreService.invalidateEmailTemplate(templateName, new UserSessionKey[0]);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    private AuthenticationService getAuthenticationService() {
        return ServiceUtil.getAuthenticationService();
    }


    /**
     * Collects into a TreeSet, so duplicate entries collapse and the array comes back in string
     * order.
     */
    private String[] getRoleListArray(RoleList<RoleRow> roleList) {

        Set<String> roles = new TreeSet<>();

        transformRoleData(roleList, roles);

        return roles.toArray(new String[0]);
    }

    /**
     * Adds one "project:role" entry per role, using "." as the project for site-wide roles.
     * Project p1 with role r2 gives "p1:r2"; a site role r3 gives ".:r3". A null list adds
     * nothing.
     */
    private void transformRoleData(RoleList<RoleRow> roleList, Set<String> transformedRoleList) {
        if (roleList == null) {
            smLogger.debug("Null result returned from query.");
            return;
        }

        for (RoleRow rr : roleList) {
            String roleId = "" + rr.getId();

            // proxyID= <projectId>:<RoleId>
            // ProjectId = . for Site-wide roles
            String prefix = isSiteWideRole(rr.getType())?
                    "." : "" + rr.getProjectId();
            transformedRoleList.add(prefix + ":" + roleId);
        }
    }

    /**
     * Only the exact type string "Site" counts as site-wide.
     */
    private boolean isSiteWideRole(String type) {
        return "Site".equals(type);
    }

    /**
     * Returns the user's indirect roles on the external system in the "project:role" form built by
     * getRoleListArray.
     */
    public String[] getUserIndirectRoleList(String requestKey,
            String username, String exsyId) throws RemoteException {

        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
        
        try {
            setCurrentUserTransaction(username);
            RoleList<RoleRow> roleList = ServiceUtil.getScmService().getUserIndirectRoleList(
                    username, exsyId, new UserSessionKey[0]);
            return getRoleListArray(roleList);

        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Adds ":" plus the group id for each group, so group g4 becomes ":g4" with an empty project
     * part; a null list adds nothing.
     */
    private void transformGroupData(GroupList<GroupRow> groupList,
            Set<String> transformedGroupList) {
        if (groupList == null) {
            smLogger.debug("Null result returned from query.");
            return;
        }

        for (GroupRow gr : groupList) {
            String groupId = ":" + gr.getId();
            transformedGroupList.add(groupId);
        }
    }

    /**
     * Roles and groups share one sorted set, so the caller receives a single deduplicated,
     * string-ordered array of both entry forms.
     */
    private String[] getRolesAndGroupsListArray(RoleList<RoleRow> roleList,
            GroupList<GroupRow> groupList) {

        Set<String> rolesAndGroups = new TreeSet<>();

        transformRoleData(roleList, rolesAndGroups);
        transformGroupData(groupList, rolesAndGroups);

        return rolesAndGroups.toArray(new String[0]);
    }

    /**
     * Returns all of the user's roles on the external system together with the user's groups, in
     * the combined form above.
     */
    public String[] getUserAllRoleAndGroupList(String requestKey, String username, String exsyId)
            throws RemoteException {

        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
        
        try {
            setCurrentUserTransaction(username);

            RoleList<RoleRow> roleList = ServiceUtil.getScmService().getUserAllRoleList(
                    username, exsyId, new UserSessionKey[0]);

            GroupList<GroupRow> groupList = getUserGroups(username);

            return getRolesAndGroupsListArray(roleList, groupList);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Like getUserAllRoleAndGroupList, but roles come from the RBAC service with inherited,
     * site-wide and direct roles all included.
     */
    public String[] getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(
            String requestKey, String username, String exsyId)
                throws RemoteException {
		ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);

		try {

            // Login and set the current user as the specified username.
			setCurrentUserTransaction(username);

            // all roles for a given user including roles defined at site level,
            // inherited roles, and direct roles.
            boolean includeInheritedRoles = true;
            boolean includeSiteWideRoles = true;
            boolean includeDirectRoles = true;

            RoleList<RoleRow> roleList = ServiceUtil.getRBACService()
                    .listRolesByUser(username,
							 includeInheritedRoles,
							 includeSiteWideRoles,
							 includeDirectRoles,
							 new UserSessionKey[0]);

			GroupList<GroupRow> groupList = getUserGroups(username);

			return getRolesAndGroupsListArray(roleList, groupList);
		} finally {
			TransactionUtil.clearTransactionContext();
		}
	}

    /**
     * Returns null for an unknown user, which transformGroupData treats as having no groups, so
     * role results are still returned.
     */
    private GroupList<GroupRow> getUserGroups(String username) {
       try{
    	   return ServiceUtil.getGroupService().getUserGroups(username, new UserSessionKey[0]);
       }
       catch(InvalidUsernameException e){
       		smLogger.debug("Exception was thrown: " + e.getErrorMessage());
       }
       return null;
    }

    /**
     * Returns the user's roles from the SCM service for the external system, in "project:role"
     * form.
     */
    public String [] getUserRoleList(String requestKey,
            String username, String exsyId) throws RemoteException {

        ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
        try {
            setCurrentUserTransaction(username);
            RoleList<RoleRow> roleList = ServiceUtil.getScmService().getUserRoleList(
                    username, exsyId, new UserSessionKey[0]);
            return getRoleListArray(roleList);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Replaces the message of an existing commit, found by revision, system and repository path,
     * with the unescaped new message. Permission denials become an AxisFault with code
     * "Server.PermissionDenied".
     */
    public void updateCommit(String requestKey, String username, String systemIdString, String repositoryPath,
            						String revision, String logmsg) throws RemoteException {
		ScmRequestKey.verifyKey(requestKey, mMaxRequestDelay);
		// The transaction is opened before the message is unescaped and logged; every later exit
		// clears it, either in the catch below or in the final finally.
		TransactionUtil.createAnonymousUserTransaction();

        String unescapedLogmsg = ExportHelper.unescapeStringFromXml(logmsg);
        if (smLogger.isDebugEnabled()) {
                smLogger.debug("updateCommit: system " + systemIdString + ", user " + username +
                        ", repositoryPath " + repositoryPath + ", revison " + revision + ", message " + unescapedLogmsg);
        }
        
        com.galroto.ctf.user.service.UserService userService = ServiceUtil.getUserService();
        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        String realUsername = username;
        UserDO userData;

        try {
        	realUsername = userService.getCanonicalUsernameFromUsernameIgnoreCase(username);
        	userData = userService.getUserData(realUsername, false, false, new UserSessionKey[0]);
        	authService.setCurrentUser(userData);
        	// Here too "guest" skips the login-time update, which is applied to the name as sent.
        	if (!username.equals("guest")) {
        		userService.updateLoginTime(username, new UserSessionKey[0]);
        	}
        } catch (InvalidUsernameException e) {
        	// The failure happens before the try block whose finally clears the context, so it is
        	// cleared here before throwing.
        	TransactionUtil.clearTransactionContext();
        	throw new RemoteException("Could not find user " + realUsername, e);
        }
        CoreService coreService = ServiceUtil.getCoreService();

        try {
        	coreService.setTransactionContext(getUserSessionKey(userData.getUsername()));
        	ScmService scm = ServiceUtil.getScmService();
        	ExternalSystemKey systemId = new ExternalSystemKey(systemIdString);
        	FolderPath path = scm.getFolderPathFromRepositoryDirectory(systemId, repositoryPath, new UserSessionKey[0]);
        	RepositoryDO repository = scm.getRepositoryData(path, new UserSessionKey[0]);
        	// The commit id is looked up from the revision, the system id string and the
        	// repository's own path, not the directory the caller sent.
        	String commitID = scm.getCommitID(revision, systemIdString, repository.getRepositoryPath(),
        			new UserSessionKey[0]);
        	CommitDO commitData = scm.getCommitData(new CommitKey(commitID), new UserSessionKey[0]);
        	// The stored commit object is loaded, only its message is changed, and the whole
        	// object is saved back.
        	commitData.setCommitMessage(unescapedLogmsg);
        	scm.updateCommit(commitData, new UserSessionKey[0]);
        } catch (InvalidSessionKeyException e) {
        	throw new RemoteException("Invalid session", e);
        } catch (NoSuchRepositoryException e) {
        	throw new RemoteException("Repository not found", e);
        } catch (NoSuchObjectException e) {
        	throw new RemoteException("Commit object not found", e);
        } catch (RBACPermissionDeniedException e) {
        	throw new AxisFault("Server.PermissionDenied", "Permission Denied", null, null);
        } catch (InvalidCommitMessageException e) {
        	throw new RemoteException(e.getMessage());
        } catch (VersionMismatchException e) {
            throw new RemoteException("Version mismatch while modifying the TeamForge commit object", e);
        } catch (SfSystemException e) {
            throw new RemoteException("Exception ", e);
        } finally {
        	TransactionUtil.clearTransactionContext();
        }
    }
}
