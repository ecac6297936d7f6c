package com.jalvinex.sf.server.integration.scm.subversionadapter;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfGlobalOptions;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.externalintegration.ObjectAlreadyExistsFault;
import com.jalvinex.sf.server.integration.scm.ManagedScmAdapter;
import com.jalvinex.sf.server.integration.scm.soap.ScmSoapStub;
import com.jalvinex.sf.server.integration.scm.soap.SubversionSoapStub;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubversionAdapter extends ManagedScmAdapter {

    private static final Logger smLogger = Logger.getLogger(SubversionAdapter.class);

    public static final String READ_OPERATION = "r";
    public static final String WRITE_OPERATION = "w";

    public static final String ADAPTER_NAME = "Subversion";
    public static final String SOAP_PATH = "/integration/services/SubversionScmServerDaemon";

    /**
     * @return see super method.
     */
    @Override
    public ScmSoapStub createSoapStub(boolean isHttps, String serverHostname, int serverPortNumber)
            throws ExternalSystemInvalidException {
        SfGlobalOptions options = SfGlobalOptionsManager.getOptions();
        // Both timeouts fall back to Integer.MAX_VALUE when their options are unset. The shared
        // secret and fixed SOAP path are passed to every stub this adapter builds.
        return new SubversionSoapStub(isHttps, serverHostname, serverPortNumber, SOAP_PATH, options
                .getOption("sfmain.integration.security.shared_secret"), options.getOptionInt("scm.soap.timeout",
                Integer.MAX_VALUE), options.getOptionInt("scm.sync.permissions.soap.timeout", Integer.MAX_VALUE));
    }

    /**
     * @param from SystemId for some instance of the repository.
     * @param repositoryId repository id in the application
     * @param repositoryName repository name
     * @param repositoryDir repository directory to use for repository creation.
     * @return repository path used to create the repository.
     */
    @Override
    public String createRepository(String from, RepositoryKey repositoryId, String repositoryName,
            String repositoryDir) throws CouldNotCreateRepositoryException, ObjectAlreadyExistsException {
        try {
            // Only the directory and this adapter's system id reach the server; from and
            // repositoryName are not sent. The returned path comes from the server.
            return getSubversionSoapStub().createRepository(null, repositoryDir,
                    getSystemId().getGuid(), null);
        } catch (ObjectAlreadyExistsFault objectAlreadyExistsFault) {
            // The existing-object fault must be caught before the general Exception clause. It is
            // reported under the application repository id, not the directory.
            throw new ObjectAlreadyExistsException(repositoryId.getGuid(), objectAlreadyExistsFault);
        } catch (Exception e) {
            // Every other failure, including runtime ones, becomes a checked creation failure that
            // keeps the original message.
            throw new CouldNotCreateRepositoryException(e.getMessage(), e);
        }
    }


    /**
     * @param from SystemId for some instance of the repository.
     * @param repositoryId repository id in the application
     * @param repositoryDirectory the directory location of the repository in the filesystem.
     */
    @Override
    public void setupRepository(String from, String repositoryId, String repositoryDirectory) {
        try {
            // Any failure becomes an unchecked SfSystemException, so callers such as
            // synchronizeRepository declare no SCM exceptions.
            getSubversionSoapStub().setupRepository(from, repositoryId, repositoryDirectory);
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * @return SubversionAdapter supports code browser.
     */
    @Override
    public boolean supportsCodeBrowser() {
        return true;
    }

    /**
     * Deactivate the repository in the infrastructure and send a deactivation message reporting
     * success or failure.
     *
     * @param repositoryId the repository ID for the repository to be deactivated.
     * @throws ScmLimitationException
     */
    @Override
    public void deactivateRepository(RepositoryKey repositoryId) throws NoSuchObjectException, ScmLimitationException {
        ScmService scm = ServiceUtil.getScmService();
        RepositoryDO repositoryData = scm.getRepositoryData(repositoryId);
        try {
            // A false result is not an error here. It is logged and reported in a failure message,
            // and the method returns normally. A null result fails on unboxing and is wrapped
            // below.
            Boolean result = getSoapStub().archiveRepository(repositoryData.getRepositoryPath());
            if (!result.booleanValue()) {
                // Continue with a warning, but do not re-throw the exception
                String failureMessage = "deactivateRepository: was unable to delete repository " + repositoryId
                        + " (folderpath=" + repositoryData.getPath().getPathString() + ", repositorypath=" +
                        repositoryData.getRepositoryPath() + ")";
                smLogger.warn(failureMessage);
                sendRepositoryDeactivationMessage(repositoryData, "scm_repository_deactivation_failure", failureMessage);

            } else {
                // Once it has successfully completed, send proper message(s)
            	sendRepositoryDeactivationMessage(repositoryData, "scm_repository_deactivation_success", null);
            }
        } catch (Exception e) {
            // This also wraps failures from sending the deactivation message, in either branch.
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns the URL to the SCM viewer page, including the filename and version to view.
     *
     * @param repositoryDirName  the low level directory of the SCM repository
     * @param path               the path to the file to view
     * @param version            the version of the file to view
     * @param showDiff           if true, the URL points to the history or commit of the version;
     *                           otherwise it points to the file or directory itself
     * @return the URL to the SCM file viewer page suitable for use by the scm viewer blade.
     */
    @Override
    public String getScmViewerUrl(String repositoryDirName, String path, String version, boolean showDiff) {
        // If the lookup fails, the folder path is an empty string rather than an exception.
        String folderPath = getFolderPathFromRepoDir(repositoryDirName);
        return SubversionAdapterUtil.getInternalScmViewerPath(folderPath, path, version, showDiff);
    }

    private String getFolderPathFromRepoDir(String repositoryDirName) {
        // Placeholder so the warning below still names something when getSystemId itself throws.
        String systemIdStr = "(unknown)";
        try {
            ExternalSystemKey systemId = getSystemId();
            systemIdStr = systemId.getGuid();

            ScmService scm = ServiceUtil.getScmService();
            return scm.getFolderPathFromRepositoryDirectory(systemId, getRepositoryPath(repositoryDirName)).getPathString();
        } catch (Exception e) {
            smLogger.warn("Exception while getting folder path for repo dir " + repositoryDirName
                + " on external system " + systemIdStr, e);
            // Lookup errors are logged and swallowed, so viewer URL building never fails here.
            return "";
        }
    }

    /**
     * return a SubversionSoapStub object
     * @return ScmSoapStub
     */
    private SubversionSoapStub getSubversionSoapStub() {
        // This relies on getSoapStub returning the stub built by createSoapStub. Any other stub
        // type makes this cast throw ClassCastException.
        return (SubversionSoapStub) getSoapStub();
    }


    /**
     * Initializes the external system.
     *
     * Only SCM category systems are initialized through the SOAP stub.
     *
     * @param parameters - the parameters necessary for the adapter to connect to the SCM system.
     */
    @Override
    public void initializeExternalSystem(NamedValue[] parameters) throws ExternalSystemInvalidException {
        SubversionSoapStub stub = getSubversionSoapStub();
        IntegrationService integrationService = ServiceUtil.getIntegrationService();
        ExternalSystemDO extSystem = null;
        try {
            extSystem = integrationService.getExternalSystemData(new ExternalSystemKey(getSystemId()));
        } catch (NoSuchObjectException e) {
            smLogger.error("No SystemId found for " + getSystemId(), e);
            throw new SfSystemException("No SystemId found for " + getSystemId(), e);
        }
        // Only SCM-category systems are initialized on the server; other categories return without
        // any remote call.
        if ("SCM".equals(extSystem.getAdapterCategory())) {
            try {
                stub.initializeExternalSystem(getSystemId().getGuid());
            } catch (Exception e) {
                String message = "Unable to initialize external system. Another integration already exists";
                String message2 = "Unable to write properties";
                String errorMessage = e.getMessage();
                // Failures whose text names an existing integration or unwritable properties
                // become the checked invalid-system error, pointing the user at the hostname. All
                // others, including null messages, become SfSystemException.
                if (errorMessage != null && (errorMessage.contains(message) || errorMessage.contains(message2))) {
                    throw new ExternalSystemInvalidException("Verify parameters for valid hostname. "
                        + "Detailed Error: " + e.getMessage());
                } else {
                    throw new SfSystemException(e.getMessage(), e);
                }
            }
        }
    }


    /**
     * Synchronize the entire external system. For Subversion, this re-runs the external system
     * initialization.
     *
     */
    @Override
    public void synchronizeSystem() {
        smLogger.debug("synchronizing system " + getSystemId()
                + " - do nothing since subversion system has no system-wide synchronization.");

        SubversionSoapStub stub = getSubversionSoapStub();
        try {
            // This runs the same server initialization as initializeExternalSystem, but without
            // the category check. Every failure is wrapped unchecked.
            stub.initializeExternalSystem(getSystemId().getGuid());
        } catch (Exception e) {
            throw new SfSystemException(e);
        }

    }

    /**
     * Synchronize a repository by setting it up again on the external system.
     *
     * @param repositoryKey - the key of the repository to synchronize.
     */
    @Override
    public void synchronizeRepository(RepositoryKey repositoryKey) throws NoSuchObjectException {
        ScmService scm = ServiceUtil.getScmService();
        RepositoryDO repositoryData = scm.getRepositoryData(repositoryKey);
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("synchronizeRepository(" + repositoryKey.getGuid() + "): processing repository "
                    + repositoryData.getRepositoryPath());
        }
        // The system id comes from the stored repository data, not from this adapter's own system
        // id.
        String systemId = repositoryData.getSystemId().getGuid();
        // Setup failures surface as SfSystemException from setupRepository.
        setupRepository(systemId, repositoryKey.getGuid(), repositoryData.getRepositoryPath());
    }



    /**
     * Handle user events (this is called when a user is updated).
     *
     * @param event - the user event.
     */
    @Override
    public void handleUserEvent(UserEvent event) throws ScmLimitationException {
        // The guard skips building the message when debug logging is off.
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("handleUserEvent called - nothing to do for Subversion");
        }
    }



    /**
     * Handle group membership "add member" events. Ignored for Subversion.
     *
     * @param projectId         - the key of the project being updated.
     * @param repositoryId           - the ID of the repository in the application.
     * @param repositoryPath    - the path to the repository in the application.
     * @param repositoryDirectory    - the directory of the repository in the filesystem.
     * @param userData          - the user that is being added as a group member.
     */
    @Override
    public void handleAddMemberEvent(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath,
            String repositoryDirectory, UserDO userData) {
        smLogger.debug("handleAddMemberEvent called on subversion - ignoring");
    }



    /**
     * Handle group membership "remove member" events. Ignored for Subversion.
     *
     * @param projectId         - the key of the project being updated.
     * @param repositoryId           - the ID of the repository in the application.
     * @param repositoryPath    - the path of the repository in the application.
     * @param repositoryDirectory    - the directory of the repository in the filesystem.
     * @param userData          - the user that is being removed as a group member.
     */
    @Override
    public void handleRemoveMemberEvent(ProjectKey projectId, RepositoryKey repositoryId,
            FolderPath repositoryPath, String repositoryDirectory, UserDO userData) {
        smLogger.debug("handleRemoveMemberEvent called on subversion - ignoring");
    }

    /**
     * Synchronizes the visibility of a repository in the filesystem. Ignored for Subversion.
     *
     * @param projectId         - the key of the project.
     * @param repositoryId           - the ID of the repository in the application.
     * @param repositoryPath    - the path to the repository in the application.
     * @param repositoryDirectory    - the directory of the repository in the filesystem.
     */
    @Override
    public void setRepositoryVisibility(ProjectKey projectId, RepositoryKey repositoryId,
            FolderPath repositoryPath, String repositoryDirectory) {
        smLogger.debug("setRepositoryVisibility called on subversion - ignoring");
    }


    /**
     * Create an SSH "authorized_keys" file for the provided user. Ignored for Subversion.
     *
     * @param username - the name of the user.
     * @param sshKeys  - the SSH keys that the user desires to have in the repository.
     */
    @Override
    public void createAuthorizedKeysFile(String username, String sshKeys) {
        smLogger.debug("createAuthorizedKeysFile called on subversion - ignoring");

    }


    /**
     * Handle a new user(s) password. Nothing to do for Subversion.
     *
     * @param userData - new user data
     */
    protected void handleNewUserPassword(String[] userData) {
    }


    /**
     * Check whether the user has a specific permission on a repository path. This function is only used to verify
     * subversion permissions.
     *
     * @param systemId          - the key of the external system.
     * @param permName          - the name of the operation ("r" for read, "w" for write).
     * @param username          - the application username.
     * @param path              - the URL path of the repository on which to check.
     * @return boolean - true if the user has "permName" permission on the repository.
     */
    @Override
    public boolean hasPermissionOnPath(ExternalSystemKey systemId, String permName, String username, String path)
            throws InvalidUsernameException, NoSuchRepositoryException {
        smLogger.debug("Checking subversion permission for operation: "+ permName);

        ScmService scm = ServiceUtil.getScmService();
        AccessControlService acs = ServiceUtil.getAccessControlService();

        // extract repository information from path
        String repositoryRootPath = getAdapterParameter("RepositoryRootPath");
        String urlRootPath = getAdapterParameter("RepositoryBaseUrl");

        // strips scheme and host, e.g. "svn://hostname/"
        urlRootPath = urlRootPath.replaceFirst(".*//[^/]*/", "/");
        if (!urlRootPath.endsWith("/")) {
            urlRootPath += "/";
        }
        // Paths outside the configured base URL are refused without any repository lookup.
        if (!path.startsWith(urlRootPath)) {
            return false;
        }
        // Group 1 is the first segment after the root, e.g. "/repos/proj1/trunk/a.c" gives
        // "proj1". A path equal to the root alone does not match. DOTALL lets the rest of the path
        // contain line breaks.
        Pattern pattern = Pattern.compile(urlRootPath + "([^/]+).*", Pattern.DOTALL);
        Matcher pathMatcher = pattern.matcher(path);
        if (!pathMatcher.matches()) {
            return false;
        }
        String repositoryDir = pathMatcher.group(1);
        // This must match the stored repository path, e.g. "/svnroot" + "/" + "proj1" on Unix.
        // Otherwise the lookup below fails with NoSuchRepositoryException.
        String repositoryPath = repositoryRootPath + File.separator + repositoryDir;

        // get the repository
        RepositoryDO repositoryData = scm.getRepositoryData(systemId, repositoryPath);

        // figure out what permissions are required for the requested operation
        Operation operation;
        // "r" needs view permission and "w" needs access permission. Any other name is checked
        // like a write.
        if (READ_OPERATION.equals(permName)) {
            operation = RepositoryType.CATEGORY_VIEW.VIEW;
        } else if (WRITE_OPERATION.equals(permName)) {
            operation = RepositoryType.CATEGORY_USE.ACCESS;
        } else {
            smLogger.debug("Checking unknown permission type: " + permName);
            operation = RepositoryType.CATEGORY_USE.ACCESS;
        }

        // check whether user has the required permission on the repository
        return acs.hasPermission(username, repositoryData.getPath().getProjectPath(), operation, repositoryData.key());
    }


    /**
     * Sets the user's password appropriately for usage in the adapter. Ignored for Subversion.
     *
     * @param username          - the application username.
     * @param password          - the password for the user.
     * @param cryptedPassword   - the encrypted password for the user.
     */
    @Override
    public void setPassword(String username, String password, String cryptedPassword) {
        smLogger.debug("setPassword called on subversion - ignoring");

    }

    /**
     * Delete an external system.
     */
    @Override
    public void deleteExternalSystem() {
        try {
            // Removal failures are wrapped unchecked, so callers cannot tell a missing system from
            // a server error.
            getSubversionSoapStub().deleteExternalSystem(getSystemId().getGuid());
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }
}
