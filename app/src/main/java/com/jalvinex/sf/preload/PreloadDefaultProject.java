/*
 * Keeps the default "look" project, the internal Subversion integration and the branding
 * repository in place through services looked up from ServiceUtil, with every call made under the
 * session key given to the constructor. Configuration options are read into static constants when
 * the class loads. getSubversionSystemKey finds or creates the SCM_INTERNAL external system and
 * returns its key, and getDefaultProject finds or creates the project and returns its path.
 * createBrandingRepositoryIfNeeded takes that path and key, so those two calls come first. The
 * remaining public methods add the "scmviewer" user to a site role and run a remote publishing
 * data migration.
 */
package com.jalvinex.sf.preload;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.configuration.SfGlobalOptions;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.access.rbac.RoleUserRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Makes sure the default "look" project is present, along with the
 * internal Subversion integration and the branding repository.
 */
public class PreloadDefaultProject {

    private static Logger smLogger = Logger.getLogger(PreloadDefaultProject.class);
    /**
     * Static initializers run in textual order, so smConfig must stay declared above the constants
     * that call smConfig.getOption, or they would be initialized while it is still null.
     */
    private static SfGlobalOptions smConfig = SfGlobalOptionsManager.getOptions();

    /*
     * Settings for the internal Subversion integration used for branding
     */
    private static final String SVNROOT = smConfig.getOption("subversion_branding.repository_base");
    /**
     * Matched exactly against each row's repository path in createBrandingRepositoryIfNeeded to
     * decide whether the branding repository already exists.
     */
    private static final String BRANDING_REPO_PATH = smConfig.getOption("scm.branding.repo");
    private static final String SVN_URI = smConfig.getOption("subversion_branding.repository_uri");
    /**
     * Used both as the adapter name when a system is created and as the key getExistingServerKey
     * matches on, so changing it stops earlier systems from being found.
     */
    public static final String SVN_ADAPTER_NAME = "Subversion";
    private static final String DEFAULT_PROJECT = "look";
    private static final String SOAP_PORT = smConfig.getOption("sfmain.soap.api_server.port.internal");
    /**
     * getSubversionSystemKey calls equalsIgnoreCase on this value, so the option must be present;
     * any casing of "true" selects the https scheme.
     */
    private static final String SOAP_USE_SSL = smConfig.getOption("sfmain.soap.api_server.ssl");
    private static final String HOSTNAME = "localhost";

    /**
     * Set as the title of the system on both create and update, but lookup matches on adapter
     * name, not on this title.
     */
    public static final String EXTERNAL_INTEGRATION_TITLE = "svn-internal";

    private ScmService mScm = ServiceUtil.getScmService();
    /**
     * Passed to every service call, wrapped in a one-element array.
     */
    private UserSessionKey mSessionKey;

    // constructor-----------------------------------------------------------
    public PreloadDefaultProject(UserSessionKey sessionKey) {
        mSessionKey = sessionKey;
    }

    /**
     * Get the existing Server Key if it exists.
     * @return External System Key if exists, else null.
     * @throws NoSuchObjectException thrown if cannot find external sys.
     */
    private ExternalSystemKey getExistingServerKey(String preload_integration_title,
            boolean scm_trusted_repos_only)
            throws NoSuchObjectException {

        // Only systems of the SCM_INTERNAL category are listed; a null list is treated as no
        // systems.
        List<ExternalSystem> esRowList = ServiceUtil.getIntegrationService()
                .listExternalSystems(
                        "SCM_INTERNAL",
                        new UserSessionKey[] { mSessionKey });
        // The flag is turned into "true" or "false" so it can be compared with the string stored
        // in the adapter parameters.
        String expectedRequireApproval = Boolean.toString(scm_trusted_repos_only);
        if (esRowList != null) {
            // Returns the first system whose adapter name matches and whose RequireApproval
            // setting equals the flag; a matching adapter with the other setting is skipped, and
            // the caller then creates a new system.
            for (Iterator ite = esRowList.iterator(); ite.hasNext();) {
                ExternalSystem esRow = (ExternalSystem) ite.next();
                if (preload_integration_title.equals(esRow
                        .getAdapterName())) {
                    ExternalSystemDO esDo = ServiceUtil
                            .getIntegrationService()
                            .getExternalSystemData(
                                    esRow.getId(),
                                    new UserSessionKey[] { mSessionKey });
                    NamedValues nvs = esDo.getAdapterParams();
                    String requireApproval = nvs
                            .get("RequireApproval");
                    // A system stored without a RequireApproval parameter counts as "false", so it
                    // matches only when scm_trusted_repos_only is false.
                    if (requireApproval == null) {
                        requireApproval = "false";
                    }
                    if (requireApproval.equals(expectedRequireApproval)) {
                        // We already have a built-in subversion
                        // external system registered
                        return new ExternalSystemKey (esRow.getId());
                    }
                }
            }
        }
        // Null tells getSubversionSystemKey to create a new system.
        return null;
    }

    /**
     * Adds the subversion external system if it is not already present.
     *
     * @return key of built-in SVN External System
     * @throws ExternalSystemInvalidException
     */
    public ExternalSystemKey getSubversionSystemKey(boolean scm_trusted_repos_only) throws ExternalSystemInvalidException {
        try {

            // The scheme applies only to the two URLs built below; HostSSL is always stored as
            // "false".
            String SSL = SOAP_USE_SSL.equalsIgnoreCase("true") ? "https" : "http";
            String SVN_DESCRIPTION = "Subversion Integration";

            ArrayList<NamedValue> svnNamedValues = new ArrayList<NamedValue>();
            svnNamedValues.add(new NamedValue("HostName", HOSTNAME));
            svnNamedValues.add(new NamedValue("HostSSL", Boolean.FALSE.toString()));
            svnNamedValues.add(new NamedValue("HostPort", SOAP_PORT));
            svnNamedValues.add(new NamedValue("RepositoryRootPath", SVNROOT));
            svnNamedValues.add(new NamedValue("RepositoryBaseUrl", String.format("%s://%s%s",SSL,HOSTNAME,SVN_URI)));
            svnNamedValues.add(new NamedValue("ScmViewerUrl", String.format("%s://%s/integration/viewvc/viewvc.cgi?root=branding",SSL,HOSTNAME)));

            // Get the external system if it exists
            ExternalSystemKey esKey = getExistingServerKey (SVN_ADAPTER_NAME, scm_trusted_repos_only);
            // An existing system is rewritten in place so its title and parameters follow the
            // current configuration.
            if (esKey != null) {
                smLogger.info("Updating " + esKey + 
                              " for use as internal SVN integration for branding");
                ExternalSystemDO esDo = ServiceUtil
                    .getIntegrationService()
                    .getExternalSystemData(esKey, new UserSessionKey[0]);
                esDo.setTitle(EXTERNAL_INTEGRATION_TITLE);
                // RequireApproval is appended after the shared entries, and the adapter params of
                // the fetched object are then set to exactly this list before saving.
                svnNamedValues.add(new NamedValue("RequireApproval", Boolean.toString(scm_trusted_repos_only)));
                esDo.setAdapterParams(new NamedValues(svnNamedValues.toArray(new NamedValue[svnNamedValues.size()])));
                ServiceUtil
                    .getIntegrationService()
                    .setExternalSystemData(esDo, new UserSessionKey[] { mSessionKey });
                return esKey;
            } else {
                // Create it if not found
                smLogger.info("Creating new internal SVN integration for branding");
                // RequireApproval is added here as well as in the update branch above, so both
                // paths store it.
                svnNamedValues.add(new NamedValue("RequireApproval", Boolean.toString(scm_trusted_repos_only)));
                // The adapter name, category and title given here are the values
                // getExistingServerKey and the update branch rely on to find this system next
                // time.
                return ServiceUtil.getIntegrationService().
                    addExternalSystem(
                                      EXTERNAL_INTEGRATION_TITLE,
                                      SVN_DESCRIPTION,
                                      SVN_ADAPTER_NAME,
                                      "SCM_INTERNAL",
                                      svnNamedValues.toArray(new NamedValue[svnNamedValues.size()]),
                                      new UserSessionKey[] { mSessionKey } ).key();
            }
        } catch (NoSuchObjectException e1) {
            // The checked lookup failure is rethrown wrapped in SfSystemException, so callers see
            // it as unchecked.
            throw new SfSystemException(e1);
        }
    }


    /**
     * Returns the path of the default project, creating it as a private
     * project if it does not exist yet.
     *
     * @throws Exception
     */
    public ProjectPath getDefaultProject() throws Exception {

        ProjectPath defProjectPath = null;
        ProjectDO defProject = null;
        // act as the system user for the following calls
        UserService userService = NewServiceLookupUtil.getInstance()
            .getNewUserService();
        AuthenticationService authenticationService = ServiceUtil.getAuthenticationService();
        authenticationService.setCurrentUserPOJO(userService.getSystemUserData());

        // check if default project already exists in the db
        ProjectList list = getCoreService().getProjectList(StringFilter.
                newEqualsFilter (ProjectListFilter.TITLE,DEFAULT_PROJECT),
                                                           new UserSessionKey[] {mSessionKey});

        // When several projects share the title, the first row of the list is used.
        if (list.size() != 0) {
            defProjectPath = ((ProjectRow) list.get(0)).getPath();
        } else {
            defProject = getCoreService().createProject(
                                                        null, DEFAULT_PROJECT, "Branding Project" ,
                                                        new UserSessionKey[] { mSessionKey });
            defProjectPath = defProject.getPath();
            // The access level is checked only for a project created here; an existing project
            // keeps whatever access it has.
            Integer currentAccessLevel =
                getAccessControlService().getProjectAccessLevel(defProject.key(), new UserSessionKey[] { mSessionKey });

            // check if we need to change access level to private
            if (!RBACConstants.DEFAULT_USER_CLASS_MEMBER.equals(currentAccessLevel)) {
                // make the project private
                getAccessControlService().makeProjectPrivate(defProject.key(), new UserSessionKey[] { mSessionKey });
            }
        }
        // Holds either the existing project's path or the new project's path, never null on a
        // normal return.
        return defProjectPath;
    }

    /**
     * createBrandingRepositoryIfNeeded
     * Creates the branding repository in the given project unless the
     * external system already has a repository at the branding path.
     *
     * Has a default description for the repository
     * @throws Exception
     */
    public void createBrandingRepositoryIfNeeded (ProjectPath projectPath, ExternalSystemKey externalSysKey) throws Exception {

        try {
            RepositoryList repList = null;
            try {
                // check if we have default list of repositories
                repList = mScm.listRepositories(externalSysKey,
                                                new UserSessionKey[] { mSessionKey});
            }
            catch (RBACPermissionDeniedException e) {
                smLogger.error ("Error Getting List Repositories for: " + externalSysKey.getGuid());
                // RBACPermissionDeniedException is not among the outer catches, so after logging
                // it leaves this method.
                throw e; // Rethrow after logging it
            }
            Iterator it = repList.iterator();
            boolean found = false;
            while (it.hasNext()) {
                RepositoryRow row = (RepositoryRow) it.next();
                // Any repository of this external system with the configured path counts, whatever
                // project it belongs to.
                if (BRANDING_REPO_PATH.equals(row.getRepositoryPath())) {
                    found = true;
                    break;
                }
            }
            // The scan stops at the first match, so an existing repository is never created twice.
            if (found) {
                smLogger.debug ("Branding Repository already available");
                return;
            }
            // !!! Hard-coded information !!!
            mScm.createRepository(projectPath, "branding", "branding",
                                  "Branding Repository",
                                  false, externalSysKey,
                                  "Branding repository", false,
                                  false,
                                  new UserSessionKey[]{mSessionKey});
        } catch (NoSuchObjectException e) {
            // These failures are logged and swallowed, so the method returns normally and the
            // caller cannot tell that creation failed.
            smLogger.error(e.getMessage(), e);
        } catch (CouldNotCreateRepositoryException e) {
            smLogger.error(e.getMessage(),e);
        } catch (InvalidNameException e) {
            smLogger.error(e.getMessage(),e);
        } catch (ScmLimitationException e) {
            smLogger.error(e.getMessage(),e);
        } catch (ObjectAlreadyExistsException e) {
            smLogger.error(e.getMessage(),e);
        }
    }

    /**
     * Delegates to the core service under this instance's session key.
     */
    public void migrateRemotePublishing(){
        getCoreService().migrateRemotePublishingData(new UserSessionKey[]{mSessionKey});

    }

    /**
     * Finds every site-type system role titled "SourceCode Viewer" and adds the "scmviewer" user
     * to each role that lacks it, so running it again adds nothing.
     */
    public void addSCMUserToSCMSystemSiteRole(){
        RBACService rbacService = ServiceUtil.getRBACService();
        RoleList<RoleRow> siteRoles = rbacService.listSystemRolesByType("Site", new UserSessionKey[]{mSessionKey});
        for(RoleRow role : siteRoles){
            if("SourceCode Viewer".equals(role.getTitle())){

                RoleUserList<RoleUserRow> users = rbacService.getUsers(role.getId(), new UserSessionKey[]{mSessionKey});
                boolean isUserInRole = false;
                // The loop only sets a flag and does not stop at the first match; a duplicate
                // username has no further effect.
                for(RoleUserRow user : users){
                    if("scmviewer".equals(user.getUsername())){
                        isUserInRole = true;
                    }
                }    
                if(!isUserInRole) {
                    // Any failure from addUser is logged and the loop goes on with the remaining
                    // roles.
                    try {
                        rbacService.addUser("scmviewer",
                                            role.getId(),
                                            role.getProjectPath(),
                                            new UserSessionKey[] { mSessionKey } );
                    } catch(Exception e){
                        smLogger.error(e.getMessage(),e);
                    }
                }
            }
        }
    }

    /**
     * Looked up again on each call rather than cached like mScm.
     */
    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

    private AuthenticationService getAuthenticationService() {
        return ServiceUtil.getAuthenticationService();
    }
    
    /**
     * Static because it uses no instance state; getDefaultProject calls it once or twice for a new
     * project.
     */
    private static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }

}
