package com.jalvinex.sf.server.services.simbel;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.simbel.service.SimbelService;
import com.galroto.ctf.storedmessage.service.StoredMessageService;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.wiki.service.WikiService;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectCache;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.categorization.CategoryRow;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppDisabledException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.wiki.WikiException;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axis.AxisFault;

/**
 * This listener handles all of the SimbelManager requests. All interaction with the SimbelManager should be done
 * through this class.
 */
public class SimbelListener {
    private static final Logger smLogger = Logger.getLogger(SimbelListener.class);

    /**
     * Returns the next available object id for an object type. This will increment the id.
     *
     * @param objTypeString the object type string
     * @return next available object id
     */
    public String generateId(String objTypeString) {
        // No transaction is created around id generation, unlike most methods in this class.
        SimbelService simbelService = ServiceUtil.getSimbelService();
        return simbelService.generateId(ObjectType.findObjectType(objTypeString));
    }

    /**
     * Allocates a number of ids for an object type.
     *
     * @param objectType the object type string
     * @param numberIds  the number of ids to allocate.
     * @return the start id
     */
    public int allocateIds(String objectType, int numberIds) {
        SimbelService simbelService = ServiceUtil.getSimbelService();
        // Per the contract above, the returned value is the first id of the allocated block.
        return simbelService.allocateIds(ObjectType.findObjectType(objectType), numberIds);
    }

    /**
     * Sets the next available object id for an object type.
     *
     * @param objTypeString the object type string
     * @param idValue       the integer of the id following the last used id for the specified object type
     */
    public void setStartId(String objTypeString, int idValue) {
        SimbelService simbelService = ServiceUtil.getSimbelService();
        // Per the contract above, idValue is the id after the last one used. For example, if 41
        // was the last id used, pass 42.
        simbelService.setStartId(ObjectType.findObjectType(objTypeString), idValue);
    }

    /**
     * Rebuilds the search index for the contents of the given project.
     */
    public void updateSearchIndexForProject(String projectId) throws AxisFault {
        // This runs as the system user. The transaction context is cleared in finally, so it is
        // cleared even when indexing throws.
        try {
            // Created inside the try so the finally block clears it even if setup fails.
            TransactionUtil.createSystemUserTransaction();
            SearchService searchService = ServiceUtil.getSearchService();
            searchService.indexProjectContents(new ProjectKey(projectId), new UserSessionKey[0]);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Rebuilds the search index for users.
     *
     * @param userGuidArray an array of user object guids
     */
    public void updateSearchIndexForUsers(String[] userGuidArray) throws AxisFault {
        try {
            TransactionUtil.createSystemUserTransaction();
            if (userGuidArray.length > 0) {
                SearchService searchService = ServiceUtil.getSearchService();
                for (int i = 0; i < userGuidArray.length; i++) {
                    String guid = userGuidArray[i];
                    searchService.indexObject(new UserKey(guid), new UserSessionKey[0]);
                }
            }
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Returns a string containing a comma-separated list of the status rollups of the specified folder.
     * Status rollups are a total of new, open, and closed counts for the folder.
     *
     * @param projectPath the project path
     * @param folderPath  the folder path
     * @return the comma-separated list of the status rollups of the specified folder
     */
    public String getTaskRollupForFolder(String projectPath, String folderPath) {
        TaskService taskService = ServiceUtil.getTaskService();
        try {
            // Rollups are calculated in an anonymous user transaction.
            TransactionUtil.createAnonymousUserTransaction();
            return taskService.calculateStatusRollups(false,
                    FolderPath.createFolderPathFromString(projectPath, folderPath), new UserSessionKey[0]);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Resets the passwords for the specified users.
     *
     * @param userGuidArray an array of user object guids
     * @throws AxisFault
     */
    public void resetPasswordsForUsers(String[] userGuidArray) throws AxisFault {
        try {
            TransactionUtil.createAnonymousUserTransaction();
            // An empty array does nothing, but a transaction is still created and cleared.
            if (userGuidArray.length > 0) {

                // With external authentication, no password in the batch is reset; the skip is
                // logged once for the whole call.
                if (SfConfiguration.getConfiguration().getIsUsingExternalUserAuthentication()) {
                    smLogger.info("Using external authentication - skipping resetting passwords.");
                } else {
                    UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
                    for (int i = 0; i < userGuidArray.length; i++) {
                        String userGuid = userGuidArray[i];
                        try {
                            // A missing user aborts the batch with an AxisFault. Users earlier in
                            // the array have already had their passwords reset.
                            userService.forgotPasswordById(userGuid, new String[0]);
                        }
                        catch (NoSuchObjectException e) {
                            throw new AxisFault("could not reset password for user with id: " + userGuid, e);
                        }
                    }
                }
            }
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Processes and stores the specified wiki pages' meta-data (links, tags and images).
     *
     * @param wikiPageGuids array of wiki page guids
     */
    public void processWikiPages(String[] wikiPageGuids) throws AxisFault {
        // A null or empty array returns before a transaction is created, so there is nothing to
        // clear.
        if (wikiPageGuids == null || wikiPageGuids.length == 0) {
            return;
        }
        try {
            TransactionUtil.createAnonymousUserTransaction();
            WikiService wikiService = ServiceUtil.getWikiService();
            for (int i = 0; i < wikiPageGuids.length; i++) {
                String wikiPageGuid = wikiPageGuids[i];
                // Null or empty guids inside the array are skipped rather than turned into keys.
                if (wikiPageGuid == null || wikiPageGuid.length() == 0) {
                    // Skip this one.
                    continue;
                }
                // Failures of the four caught types are ignored per page so the rest of the batch
                // is still processed. Any other exception ends the loop, and the finally block
                // still clears the transaction.
                try {
                    WikiPageKey wikiKey = new WikiPageKey(wikiPageGuids[i]);
                    WikiPageDO wikiPageDO = wikiService.getWikiPageData(wikiKey, new UserSessionKey[0]);
                    wikiService.processWikiPageReferences(wikiPageDO, new UserSessionKey[0]);
                }
                catch (SfSystemException e) {
                    // if anything goes wrong, don't stop the loop, just go to the next wiki page
                }
                catch (NoSuchObjectException e) {
                    // if the object doesn't exist, don't stop the process
                }
                catch (WikiException e) {
                    // if anything goes wrong, don't stop the loop, just go to the next wiki page
                }
                catch (PermissionDeniedException e) {
                    // if anything goes wrong, don't stop the loop, just go to the next wiki page
                }
            }
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Given a category path, returns the guid for the folder at the end of that path.
     *
     * @param path path for the folder (e.g. versionControl.Modules.tmp)
     * @return guid for the folder with that path (or empty string if the folder doesn't exist)
     */
    public String getCategoryFolderId(String path) {
        // No transaction is created for a null or empty path.
        if (path == null || path.length() == 0) {
            return "";
        }
        try {
            TransactionUtil.createAnonymousUserTransaction();
            // Paths are compared in full form. For example, "versionControl.Modules.tmp" becomes
            // "categorization.root.versionControl.Modules.tmp". A path already starting with
            // "categorization.root" is used as given.
            if (!path.startsWith("categorization.root")) {
                path = "categorization.root." + path;
            }
            CategorizationService categorizationService = ServiceUtil.getCategorizationService();
            CategoryList categoryList = categorizationService.listCategories(new UserSessionKey[0]);
            // Linear scan over every category; the first row whose full path matches exactly wins.
            for (Iterator it = categoryList.iterator(); it.hasNext();) {
                CategoryRow categoryRow = (CategoryRow) it.next();
                if (path.equals(categoryRow.getPath().getFolderPathString())) {
                    return categoryRow.getId().getGuid();
                }
            }
            // An unknown path yields "" rather than null, the same as for a null or empty
            // argument.
            return "";
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Deletes the project specified by the given guid.
     *
     * @param projectGuid the guid for the project that should be deleted
     * @throws AxisFault if this is a parent project and contains child projects
     *          or a parent role is used in child projects
     */
    public void deleteProject(String projectGuid) throws AxisFault {
        CoreService coreService = ServiceUtil.getCoreService();
        try {
            TransactionUtil.createSystemUserTransaction();
            smLogger.info("Calling deleteProjectAndContainedItemsSynchronously()");
            coreService.deleteProjectAndContainedItemsSynchronously(new ProjectKey(projectGuid), Boolean.TRUE);
            // The delete call returns before queued events are drained. EventQueue is drained
            // first, then Event2Queue, each with its own 200 second budget, so this can block for
            // about 400 seconds. The boolean results are ignored, so a timeout still lets the
            // delete report success.
            waitForEmptyEventQueue("EventQueue");
            waitForEmptyEventQueue("Event2Queue");
            smLogger.info("deleteProjectAndContainedItemsSynchronously() is done");
        } catch (NoSuchObjectException nse) {
            smLogger.warn("deleteProject failed for " + projectGuid, nse);
            // consume the error, nothing else to do
        } catch (ParentRoleUsedInChildProjectsException prupe) {
            // These two conditions reach the caller as AxisFault carrying the original
            // message.
            throw new AxisFault(prupe.getMessage());
        } catch (ChildProjectsFoundException cpfe) {
            throw new AxisFault(cpfe.getMessage());
        } catch (Exception e) {
            smLogger.warn("deleteProject failed for " + projectGuid, e);
            throw new AxisFault("deleteProject failed for " + projectGuid, e);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Polls the stored-message count for the named queue and returns true as soon as it reads
     * zero. It checks at most 100 times with 2000 ms sleeps between checks, so it gives up and
     * returns false after roughly 200 seconds plus query time. An interrupt during a sleep only
     * shortens that wait; polling continues.
     */
    private boolean waitForEmptyEventQueue(String queueName)  {
        // wait until all events are processed
        StoredMessageService storedMessageService = ServiceUtil.getStoredMessageService();

        int count = 0;
        int totalWaits = 100;
        int millisPerWait = 2000;
        while (count < totalWaits) {
            int messageCount = storedMessageService.getStoredMessagesCount(queueName);
            if (messageCount == 0) {
                return true;
            }
            try {
                Thread.sleep(millisPerWait);
            } catch (InterruptedException e) {
                // do nothing
            }
            count++;
        }
        return false;
    }


    /**
     * Flush all the caches
     *
     * @throws AxisFault
     */
    public void flushAllCaches() throws AxisFault {
        try {
            TransactionUtil.createAnonymousUserTransaction();
            CacheService cacheService = ServiceUtil.getCacheService();
            // Clears the cache service first, then the project cache, then the access control user
            // resource cache.
            cacheService.clearAllCaches();
            ProjectCache.clearCache();
            AccessControlService aclService = ServiceUtil.getAccessControlService();
            aclService.clearUserResourceCache(new UserSessionKey[0]);
        } catch (Exception ex) {
            // Any exception, including runtime ones, is turned into an AxisFault carrying only the
            // message text.
            throw new AxisFault("Could not flush the cache : " + ex.getMessage());
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Creates or replaces the dependency between two artifacts.
     *
     * @param originArtifactId the dependecy origin artifact id
     * @param targetArtifactId the dependency target artifact id
     * @param description      the dependency description
     * @throws AxisFault
     */
    public void createDependencyInternal(String originArtifactId, String targetArtifactId, String description,
                                         String createdByUsername, String lastModifiedByUsername, Date dateCreated,
                                         Date lastModifiedDate) throws AxisFault
    {
        ServiceUtil.getCoreService();
        try {
            TransactionUtil.createSystemUserTransaction();

            ArtifactKey originId = new ArtifactKey(originArtifactId);
            ArtifactKey targetId = new ArtifactKey(targetArtifactId);

            TrackerService trackerService = ServiceUtil.getTrackerService();
            // The dates are passed as new Date instances built from the arguments' times, so the
            // service does not share the caller's mutable Date objects.
            trackerService.createOrReplaceDependencyInternal(originId, targetId, description, createdByUsername,
                    lastModifiedByUsername, new Date(dateCreated.getTime()), new Date(lastModifiedDate.getTime()),
                    new UserSessionKey[0]);
        }
        catch (DependencyViolationException dve) {
            throw new AxisFault("Dependency Violation: " + dve.getErrorMessage());
        }
        catch (NoSuchObjectException nse) {
            throw new AxisFault("No such object: " + nse.getErrorMessage());
        }
        catch (RBACPermissionDeniedException pde) {
            // A permission denial is rethrown as SfSystemException rather than AxisFault; the
            // other failures become AxisFault with a descriptive prefix.
            throw new SfSystemException(pde);
        }
        catch (PlanningFolderRuleViolationException pfre) {
            throw new AxisFault("Planning Folder Rule Violation: " + pfre.getErrorMessage());
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Returns the username for the system user.
     *
     * @return username of system user
     */
    public String getSystemUsername() {
        try {
            TransactionUtil.createAnonymousUserTransaction();
            UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
            return userService.getSystemUserData(new String[0]).getUsername();
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Regenerate the html for the project home page
     *
     * @param projectId the project id for which to regenerate the home page html
     */
    public void updateProjectHome(String projectId) throws AxisFault {
        PageService pageService = ServiceUtil.getPageService();
        try {
            TransactionUtil.createAnonymousUserTransaction();
            pageService.updateProjectHome(new ProjectKey(projectId), new UserSessionKey[0]);

        } catch (NoSuchObjectException e) {
            // A missing project becomes an AxisFault with the "No such object" prefix.
            throw new AxisFault("No such object: " + e.getErrorMessage());
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Recalculate the effort values.
     *
     * @param projectId  the project id
     * @param artifactId the artifact id for which to recalculate effort fields
     * @return an array of effort fields
     * @throws AxisFault
     */
    public int[] calculateEffort(String projectId, String artifactId) throws AxisFault {
        try {
            // Effort is calculated in a system user transaction, unlike the anonymous reads in
            // this class.
            TransactionUtil.createSystemUserTransaction();
            TrackerService trackerService = ServiceUtil.getTrackerService();
            ProjectKey projectKey = new ProjectKey(projectId);
            ArtifactKey arkey = new ArtifactKey(artifactId);
            return trackerService.calculateEffortFields(false, projectKey, arkey, new UserSessionKey[0]);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Get the MTA Host.
     *
     * @return the MTA Host.
     */
    public String getMTAHost() {
        try {
            TransactionUtil.createAnonymousUserTransaction();
            // The configured value is returned as is; the anonymous transaction only wraps the
            // read.
            return SfConfiguration.getConfiguration().getMTAHost();
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Get the Application Host.
     *
     * @return the Application Host.
     */
    public String getApplicationHost() {
        try {
            TransactionUtil.createAnonymousUserTransaction();
            return SfConfiguration.getConfiguration().getApplicationHost();
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Notifies SFEE user service to recalculate the user count.
     */
    public void userCountNeedsRefresh() {
        try {
            TransactionUtil.createAnonymousUserTransaction();
            UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
            // Only signals that the user count is stale; nothing is returned to the caller.
            userService.userCountNeedsRefresh(new String[0]);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Returns number of users for the given license type.
     *
     * @param license license type
     * @return number of users for the given license type.
     */
    public int getUsersCountByLicenseType(String license) {
        try {
            TransactionUtil.createAnonymousUserTransaction();
            UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
            Map<String, Integer> usersCountMap = userService.getUsersCount(new String[0]);
            // The containsKey check keeps a null Integer from being unboxed to int. A license type
            // with no entry counts as 0.
            if (usersCountMap.containsKey(license)) {
                return usersCountMap.get(license);
            }
            return 0;
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Returns whether one more user of the given license type may be created. The string is
     * converted with LicenseType.fromSaturn before the check.
     */
    public boolean canCreateUser(final String licenseTypeAsString) {
        try {
            TransactionUtil.createAnonymousUserTransaction();
            final UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
            final boolean allowUser =
                userService.canCreateUser(LicenseType.fromSaturn(licenseTypeAsString), new String[0]);
            return allowUser;
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Returns the maximum number of allowed users for the given license type.
     *
     * @param license license type
     * @return the maximum number of allowed users
     */
    public int getUserLimit(String license) {
        try {
            TransactionUtil.createAnonymousUserTransaction();
            AccessControlService accessControlService = ServiceUtil.getAccessControlService();
            return accessControlService.getUserLimit(license);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Calls UserService verifyLicense method that checks
     * that the license in the parameter matches the verified SFEE license.
     *
     * @param licenseTypesAsString license types
     * @throws AxisFault
     */
    public void verifyUserLicense(final List<String> licenseTypesAsString) throws AxisFault
    {
        try {
            TransactionUtil.createAnonymousUserTransaction();
            final UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
            // Each string is converted with LicenseType.fromSaturn before verification. An
            // InvalidLicenseException reaches the caller as an AxisFault with the same message.
            final List<LicenseType> licenses = LicenseType.fromSaturn(licenseTypesAsString);

            userService.verifyUserLicense(licenses, new String[0]);
        } catch (InvalidLicenseException e) {
            throw new AxisFault(e.getMessage());
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Calls UserService getVerifiedLicense method that
     * returns the license type of the verified SFEE license.

     * @return license type
     * @throws AxisFault
     */
    public String getVerifiedLicenseType() throws AxisFault {
        try {
            TransactionUtil.createAnonymousUserTransaction();
            UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
            return userService.getVerifiedLicenseType(new String[0]).toString();
        } catch (UserLimitExceededException e) {
            throw new AxisFault(e.getMessage());
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Calls PluggableService to enable a particular pluggable component
     *
     * @param projectId     the project where the pluggable is being enabled
     * @param pluginName    internal name of the plugin
     * @return the map returned by the pluggable service
     * @throws AxisFault    if either the project or the plugin could not be found,
     * the user does not have permission to install the plugin
     * or the application is disabled
     */
    public Map enablePluggableComponent(String projectId, String pluginName)  throws AxisFault  {
        try {
            // Components are enabled as the system user.
            TransactionUtil.createSystemUserTransaction();
            return ServiceUtil.getPluggableService()
                    .enablePluggableComponent(new ProjectKey(projectId), pluginName, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new AxisFault(e.getMessage());
        } catch (RBACPermissionDeniedException e) {
            throw new AxisFault(e.getMessage());
        } catch (IntegratedAppDisabledException e) {
            // The fault message names the plugin instead of using the exception's message.
            throw new AxisFault(pluginName + " application is disabled");
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Runs without a transaction context, like the other id methods, and delegates to the Simbel
     * service from NewServiceLookupUtil.
     */
    public int generateSurrogateId(String tableName) {
        return NewServiceLookupUtil.getInstance().getNewSimbelService()
                .generateSurrogateId(tableName, new String[0]);
    }
}
