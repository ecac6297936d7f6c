/*
 * Base class for the SCM REST controllers: it holds the injected integration, SCM, configuration
 * and access-control services plus helpers shared by subclasses. A repository entity is built by
 * resolving the repository's external system once, deriving checkout commands from the
 * ReplicaStrategy for that system (optionally for one replica server), and choosing either the
 * system's or the replica's API URL. The permission helpers all funnel into one five-argument
 * check that throws RBACPermissionDeniedException. Other helpers sort repository lists and turn
 * client sort specifications into a DataListSorter. A static flag shared by every instance turns
 * off URL externalization.
 */
package com.galroto.ctf.rest.scm.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.scm.SortableRepositoryList;
import com.galroto.ctf.rest.scm.entities.GetRepositoryEntity;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.integration.scm.ScmAdapterUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;
import com.jalvinex.sf.server.services.scm.CommitList;
import com.jalvinex.sf.server.services.scm.CommitRow;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.scm.replication.ReplicaStrategy;
import com.jalvinex.sf.server.services.scm.replication.ReplicaStrategyFactory;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ScmController extends AbstractController{

    /**
     * Static, so setting it affects every controller in the JVM; when true, both endpoint helpers
     * return the raw URL unchanged, without mapping an empty URL to null and without calling
     * NetworkUtil.externalizeIntegrationsUrl.
     */
    private static boolean isUnitTesting = false;
    
    public static boolean isUnitTesting() {
        return isUnitTesting;
    }

    public static void setUnitTesting(boolean isUnitTesting) {
        ScmController.isUnitTesting = isUnitTesting;
    }
    

    /**
     * Used to load a repository's external system record by its system id.
     */
    @Inject
    protected IntegrationService integrationService;
    
    /**
     * Source of repository records, replica lists and servers, SCM API URLs and recent commits for
     * the helpers here and in subclasses.
     */
    @Inject
    protected ScmService scmService;

    /**
     * Supplies the configuration whose code search flag decides whether search links are attached
     * to repository entities.
     */
    @Inject
    protected ConfigurationHelperBean configurationHelperBean;

    /**
     * Backs both the per-repository checks made in subclasses and the general permission checks
     * below.
     */
    @Inject
    protected AccessControlService accessControlService;

    /**
     * Create repository entity object from given repository record
     *
     * @param repo
     *            repository data object
     * @param canEdit
     * @param sessionKey
     * @param resourceVersion
     * @return repository entity object
     * @throws SfApplicationException
     */
    protected GetRepositoryEntity getRepositoryEntity(UserDO userDO,
            RepositoryDO repo, boolean canEdit, UserSessionKey sessionKey, int resourceVersion)
            throws SfApplicationException {
        // Passes a null replica id, so the entity uses the external system's own endpoint and the
        // non-replica checkout commands.
        return getRepositoryEntity(userDO, repo, null, canEdit, sessionKey, resourceVersion);
    }

    /**
     * Create repository entity object from given repository record.
     *
     * @param repo
     *            repository data object
     * @param replicaId If ID is specified, the checkout commands are for specified replica server and its clones.
     * @param canEdit
     * @param sessionKey
     * @param resourceVersion
     * @return repository entity object
     * @throws SfApplicationException
     */
    protected GetRepositoryEntity getRepositoryEntity(UserDO userDO,
            RepositoryDO repo, String replicaId, boolean canEdit, UserSessionKey sessionKey,
            int resourceVersion) throws SfApplicationException {

        // The external system is fetched once and shared by the checkout-command and endpoint
        // steps, instead of going through the protected overload that would fetch it again.
        ExternalSystemDO serverDo = integrationService.getExternalSystemData(
                repo.getSystemId(), sessionKey);
        CheckoutCommand.CheckoutCommandSpecification specification =  getCheckoutCommandSpecification(userDO, repo, serverDo, replicaId, sessionKey);
        // A null or empty replicaId selects the external system's endpoint; any other value
        // selects the URL scmService reports for that replica.
        String apiEndpoint = StringUtil.isEmpty(replicaId) ? getApiEndpoint(serverDo, sessionKey) : getApiEndpointForReplica(replicaId, sessionKey);

        ConfigurationDO config = configurationHelperBean.getConfiguration();
        boolean isGlobalSearchEnabled = config.isElasticCodeSearchEnabled();
        LinkMap links = null;
        // Search links are built only when code search is on both in the global configuration and
        // for this repository; otherwise links stays null and is passed on as null.
        if (isGlobalSearchEnabled && repo.getSearchEnabled()) {
            String repositoryId = repo.getId().getGuid();
            // Starts from the map returned by RepositoryController.getRepositoryLinks and appends
            // three links; for a repository GUID g, the search link is
            // /ctfrest/codesearch/v1/search/ followed by g with method POST.
            links = RepositoryController.getRepositoryLinks(repositoryId,
                    resourceVersion);
            links.add("search", new Link(
                    "/ctfrest/codesearch/v1/search/" + repositoryId, "POST"));
            links.add("highlightSearchResult", new Link(
                    "/ctfrest/codesearch/v1/highlight/" + repositoryId, "POST"));
            links.add("latestIndex", new Link(
                    "/ctfrest/codesearch/v1/latestindex/" + repositoryId, "GET"));
        }

        // isGlobalSearchEnabled is passed as is, even when this repository has search turned off
        // and links is null.
        return GetRepositoryEntity.fromRepositoryDO(
                repo, specification, apiEndpoint, canEdit, isGlobalSearchEnabled,
                links, resourceVersion);
    }

    /**
     * Entry point for callers that hold only the repository: it loads the repository's external
     * system and hands it to the private overload.
     */
    protected CheckoutCommand.CheckoutCommandSpecification getCheckoutCommandSpecification(
            UserDO userDO, RepositoryDO repo, String replicaId,
            UserSessionKey sessionKey) throws ExternalSystemInvalidException,
            NoSuchObjectException {
        return getCheckoutCommandSpecification(
                userDO,
                repo,
                integrationService.getExternalSystemData(repo.getSystemId(),
                        sessionKey), replicaId, sessionKey);
    }

    /**
     * Only an ScmSystemDO can produce checkout commands; the ReplicaStrategy picked for that
     * system builds them, and any other system type ends in ExternalSystemInvalidException.
     */
    private CheckoutCommand.CheckoutCommandSpecification getCheckoutCommandSpecification(
            UserDO userDO, RepositoryDO repo, ExternalSystemDO serverDo, String replicaId,
            UserSessionKey sessionKey)
            throws ExternalSystemInvalidException, NoSuchObjectException {
        if (serverDo instanceof ScmSystemDO) {
            ScmSystemDO scmServerDo = (ScmSystemDO) serverDo;
            ReplicaStrategy strategy = ReplicaStrategyFactory.getInstance()
                    .get(scmServerDo);
            
            ReplicaServerDO replicaServerDo = null;
            // A replica server is fetched only for a non-empty replicaId, so null and the empty
            // string both lead to the system's own commands.
            if (!StringUtil.isEmpty(replicaId)) {
                ReplicaServerKey replicaKey = new ReplicaServerKey(replicaId);
                replicaServerDo = scmService.getReplicaServer(replicaKey, sessionKey);
            }
            // If getReplicaServer yields null, the plain system commands are returned rather than
            // an error.
            return (replicaServerDo == null) 
                ? strategy.getCheckoutCommands(userDO, repo, scmServerDo)
                : strategy.getCheckoutCommands(userDO, repo, scmServerDo, replicaServerDo);
        }

        throw new ExternalSystemInvalidException(
                "External system is not an SCM system!");
    }

    /**
     * Checks the operation against ProjectPath.ROOT_PROJECT_PATH rather than a specific project,
     * with ignoreLicense false.
     */
    protected void checkGeneralPermission(String username, Operation op,
            UserSessionKey sessionKey) throws SfApplicationException {
        checkGeneralPermission(username, ProjectPath.ROOT_PROJECT_PATH, op,
                sessionKey);
    }

    /**
     * Root-path variant that lets the caller decide whether the license is ignored.
     */
    protected void checkGeneralPermission(String username, Operation op,
            UserSessionKey sessionKey, boolean ignoreLicense)
            throws SfApplicationException {
        checkGeneralPermission(username, ProjectPath.ROOT_PROJECT_PATH, op,
                sessionKey, ignoreLicense);
    }

    /**
     * Project-specific variant that always honours the license.
     */
    protected void checkGeneralPermission(String username, ProjectPath prjPath,
            Operation op, UserSessionKey sessionKey)
            throws SfApplicationException {
        checkGeneralPermission(username, prjPath, op, sessionKey, false);
    }

    /**
     * Check if given user has particular permission v.a.v. given project path.
     * It's invalid (RBACPermissionDeniedException) if user lacks access.
     *
     * @param username
     *            user login name
     * @param op
     *            operation
     * @param prjPath
     *            project path
     * @param sessionKey
     *            session key
     * @param ignoreLicense
     *            if the operation should based on the current license
     * @throws SfApplicationException
     *             if user lacks access or other error occurs
     */
    protected void checkGeneralPermission(String username, ProjectPath prjPath,
            Operation op, UserSessionKey sessionKey, boolean ignoreLicense)
            throws SfApplicationException {
        boolean hasPermission = false;
        // When ignoreLicense is true the username is not used: hasGeneralPermissionIgnoringLicense
        // receives only the path, operation and session key.
        if (ignoreLicense) {
            hasPermission = accessControlService
                    .hasGeneralPermissionIgnoringLicense(prjPath, op,
                            sessionKey);
        } else {
            hasPermission = accessControlService.hasGeneralPermission(username,
                    prjPath, op, sessionKey);
        }
        // A false answer from either branch ends in RBACPermissionDeniedException naming the
        // operation; a true answer returns normally.
        if (!hasPermission) {
            throw new RBACPermissionDeniedException(op);
        }
    }

    /**
     * The session key is not used; the result comes from the static overload below.
     */
    protected String getApiEndpoint(ExternalSystemDO serverDo, UserSessionKey sessionKey) {
        return getApiEndpoint(serverDo);
    }

    /**
     * Resolves a replica server's endpoint through its GUID, so the result matches
     * getApiEndpointForReplica for the same id.
     */
    protected String getApiEndpoint(ReplicaServerDO serverDo, UserSessionKey sessionKey) throws NoSuchObjectException {
        String replicaId = serverDo.getId().getGuid();
        return getApiEndpointForReplica(replicaId, sessionKey);
    }

    protected String getApiEndpointForReplica(String replicaId, UserSessionKey sessionKey) throws NoSuchObjectException {
        // Asks scmService for the SCM API URL with a null first argument and the replica id;
        // outside unit testing an empty result becomes null and any other value is externalized.
        String apiEndpoint = scmService.getScmApiUrl(null, replicaId, sessionKey);
        if (!isUnitTesting) {
            apiEndpoint = StringUtil.isEmpty(apiEndpoint) ? null : NetworkUtil
                .externalizeIntegrationsUrl(apiEndpoint);
        }
        return apiEndpoint;
    }

    /**
     * Sort repository list, based on given field name
     *
     * @param repoList
     *            list of repositories
     * @param sortBy
     *            field name
     */
    protected void sort(RepositoryList repoList, String sortBy, UserSessionKey sessionKey) throws SfApplicationException {
        // A null list, or one with zero or one row, is left untouched; sortBy must be non-null
        // because equals is called on it.
        if (repoList != null && repoList.size() > 1) {
            Map<String,Date> lastModifiedDates = new HashMap<String, Date>();
            // lastCommitDate is not a row field, so each row's dateLastModified is overwritten
            // with its latest commit date, the list is sorted by dateLastModified, and the saved
            // originals are put back afterwards using the row GUID as the key.
            boolean fetchCommitData = sortBy.equals("lastCommitDate");
            String useSortBy = sortBy;
            if (fetchCommitData) {
                for (Iterator iter = repoList.iterator(); iter.hasNext(); ) {
                    RepositoryRow rRow = (RepositoryRow) iter.next();
                    Date dateCreated = null;
                    // Only the single most recent commit is requested, with one service call per
                    // repository; a repository with no commits gets new Date(0), the epoch, so it
                    // sorts as the oldest.
                    CommitList commitList = scmService.listRecentCommits(rRow.getPath(), 1, sessionKey);
                    if (commitList != null && !commitList.isEmpty()) {
                        CommitRow cr = (CommitRow) commitList.iterator().next();
                        dateCreated = cr.getDateCreated();
                    } else {
                        dateCreated = new Date(0);
                    }
                    // The original date is saved before it is overwritten so it can be restored
                    // after sorting.
                    lastModifiedDates.put(rRow.getId().getGuid(), rRow.getDateLastModified());
                    rRow.setDateLastModified(dateCreated);
                }
                useSortBy = "dateLastModified";
            }
            SortableRepositoryList sortableRepositoryList = new SortableRepositoryList(repoList, useSortBy);
            if (fetchCommitData) {
                // Rows in the list returned by getRepositoryList(null) get their saved
                // dateLastModified put back by GUID.
                repoList = sortableRepositoryList.getRepositoryList(null);
                for (Iterator iter = repoList.iterator(); iter.hasNext(); ) {
                    RepositoryRow rRow = (RepositoryRow) iter.next();
                    rRow.setDateLastModified(lastModifiedDates.get(rRow.getId().getGuid()));
                 }
            }
        }
    }

    /**
     * Transform the JSON-parsed list of sort keys to a DataListSorted, while checking
     * that all fields in the list are sortable.
     *
     * @param columnOrderList
     * @param sortingAllowedFields
     * @return
     */
    protected DataListSorter getDataListSorter(List<Map<String, Object>> columnOrderList, List<String> sortingAllowedFields) {
        // Null or empty input returns null. Each entry is a map with the column name under column
        // and a Boolean under order, where true means ascending and false or missing means
        // descending. For example, [{column:name, order:true},{column:date}] gives name ASCENDING
        // then date DESCENDING. A repeated column keeps its first position in the LinkedHashMap
        // but takes the last order given.
        if( ( columnOrderList != null ) && !columnOrderList.isEmpty() ) {
            LinkedHashMap<String, DataListSortOrder> columnSortOrderMap = new LinkedHashMap<String, DataListSortOrder>();
            Iterator iter = columnOrderList.iterator();
            while (iter.hasNext()) {
                // A column value that is not a String, or an order value that is not a Boolean,
                // fails here with ClassCastException.
                Map<String, Object> columnOrder = (Map<String, Object>) iter.next();
                String columnName = (String) columnOrder.get("column");
                Boolean order = (Boolean) columnOrder.get("order");
                columnSortOrderMap.put(columnName, Boolean.TRUE.equals(order) ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
            }
            return getDataListSorter(columnSortOrderMap, sortingAllowedFields);
        } else {
            return null;
        }
    }

    /**
     * Creates DataListSorter object based on the input sorting column ordering.
     *
     * @param columnSortOrderMap
     * @param sortingAllowedFields
     * @return DataListSorter object
     */
    private DataListSorter getDataListSorter(LinkedHashMap<String, DataListSortOrder> columnSortOrderMap, List<String> sortingAllowedFields) {
        DataListSorter sorter = new DataListSorter();
        // Check if there are non-sortable columns (fields)
        LinkedHashSet<String> invalidColumnSet = new LinkedHashSet<String>(columnSortOrderMap.keySet());
        // Requested columns minus allowed columns; the LinkedHashSet keeps request order in the
        // error text. Requested [name, size] with allowed [name] leaves [size] and throws
        // InvalidInputException for the sort parameter.
        invalidColumnSet.removeAll(sortingAllowedFields);
        if( invalidColumnSet.size() > 0 ) {
            throw new InvalidInputException("sort", "Sorting is not allowed for the fields " + invalidColumnSet.toString());
        }
        //If all sort columns are valid, create a sorter object and add the columns in the given order
        Iterator<Map.Entry<String, DataListSortOrder> > iter = columnSortOrderMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, DataListSortOrder> entry = iter.next();
            // One ColumnComparator is added per column, in the order the client listed the
            // columns.
            sorter.addComparator( new ColumnComparator(entry.getKey(), entry.getValue()) );
        }
        return sorter;
    }

    /**
     * Needs no instance. It gets the URL from ScmAdapterUtil using the system's adapter
     * parameters, name and category. Unless unit testing is on, it then maps an empty result to
     * null and externalizes any other value.
     */
    public static String getApiEndpoint(ExternalSystemDO serverDo) {
        String apiEndpoint = ScmAdapterUtil
                .getScmApiUrl(serverDo.getAdapterParams(),
                        serverDo.getAdapterName(),
                        serverDo.getAdapterCategory());
        if (!isUnitTesting) {
            apiEndpoint = StringUtil.isEmpty(apiEndpoint) ? null : NetworkUtil
                    .externalizeIntegrationsUrl(apiEndpoint);
        }
        return apiEndpoint;
    }

}
