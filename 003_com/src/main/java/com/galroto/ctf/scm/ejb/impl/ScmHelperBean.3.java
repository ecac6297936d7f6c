package com.galroto.ctf.scm.ejb.impl;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.scm.model.Repository;
import com.galroto.ctf.scm.repository.ScmRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.apps.scm.AuthorizedKeysListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.TextProcessingUtil;
import com.jalvinex.sf.server.fields.scm.RepositoryFields;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.scm.AuthorizedKeysList;
import com.jalvinex.sf.server.services.scm.DetailedSCMPreCommitDO;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.ScmExternalSystemList;
import com.jalvinex.sf.server.services.scm.ScmExternalSystemRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Dependent
public class ScmHelperBean {
    /** SCM repository access. */
    @Inject
    private ScmRepository scmRepo;
    @EJB
    private UserService userService;
    @EJB
    private CoreService coreService;
    @EJB
    private IntegrationService integrationService;
    @EJB
    private MessagingService messagingService;
    @EJB
    private PluggableService pluggableService;
    @EJB
    private AuthenticationService authService;

    @Inject
    private Logger smLogger;

    /**
     * Matched against the whole entry, so an unrecognised word is only reported as a bad ID when
     * it looks like one: 3 to 8 lowercase letters then at least 4 digits (e.g. "artf1234"), or any
     * text with an underscore followed by word characters (e.g. "foo_bar"). Plain words such as
     * "fixed" pass silently.
     */
    private static final Pattern PROBABLE_OBJECTID_PATTERN = Pattern.compile("([a-z]{3,8}[0-9]{4,})|(.+_\\w+)");

    @Resource
    private EJBContext context;

    /**
     * Resolves a repository by external system and path, then delegates to the key-based overload.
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
        // Deleted repositories are excluded, so a path reused after deletion resolves to the live
        // one.
        query.addWhere(new EqualityClause(deletedField, 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(systemIdField, 0, systemId.getGuid()));
        query.addWhere(new EqualityClause(repositoryPathField, 0, repositoryPath));
        DataList repositoryList = query.execute();
        DataListIterator iter = repositoryList.getListIterator();

        // Moves to the first row; the key is read only after the checks below confirm exactly one
        // row.
        iter.next();
        // No row means no such repository; more than one live row for a system and path is treated
        // as a system error.
        if (repositoryList.getRowCount() == 0) {
            throw new NoSuchRepositoryException(systemId, repositoryPath);
        } else if (repositoryList.getRowCount() != 1) {
            throw new SfSystemException();
        }

        Repository repository = null;
        try {
            String id = iter.getKey("id").getGuid();
            repository = (Repository) scmRepo.find(id);
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
        return getRepositoryData(repository);
    }

    /**
     * If the external system is gone, no user gets mail. An invalid username throws and stops the
     * loop, leaving earlier users already mailed.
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

        for (int j = 0; j < newUsers.length; j++) {
            String newUser = newUsers[j];
            UserDO userData = userService.getUserData(newUser, false, false, new UserSessionKey[0]);

            // create the key file for keys the user has already uploaded
            String authorizedKeys = getAuthorizedKeys(newUser);
            // Both null and empty key text skip writing the key file.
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
     * Any system that is listed but cannot then be loaded aborts the whole list with a system
     * error.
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
                // A missing parameter gives false; only "true", in any case, gives true.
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
        return AuthorizedKeysListQuery.executeQuery();
    }

    /**
     * Returns null for keys that are neither items nor folders.
     */
    private ProjectPath getProjectPathFromObjectKey(ObjectKey objectKey) throws NoSuchObjectException {

        if ((Object)objectKey instanceof ItemKey) {

            ItemPath itemPath = coreService.getItemPath((ItemKey)(Object)objectKey, new UserSessionKey[0]);

            return itemPath.getProjectPath();

        } else if (objectKey instanceof FolderKey) {

            FolderPath folderPath = coreService.getFolderPath((FolderKey)objectKey, new UserSessionKey[0]);
            return folderPath.getProjectPath();
        }

        return null;
    }

    /**
     * Returns true at the first prefix whose application marks SCM as required ("true", any case).
     * An unknown prefix ends the search with false, even if later prefixes would match; an empty
     * set gives false.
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
                return false;
            }
        }
        return false;
    }

    /**
     * Returns "true" or "false", then a newline, then message lines. Early returns cover: IDs not
     * required, no associations at all, missing artifact when open/owned rules apply, and a failed
     * detailed pre-commit check.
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

        if (!requiresIdOnCommit) {
            return Boolean.TRUE.toString()+"\n"+"Valid commit.";
        }

        // comment parsing
        HashMap resultMap = (HashMap)TextProcessingUtil.parseText(commitMessage);
        ObjectKey[] objectKeys = (ObjectKey[])resultMap.get("goodids");
        ArrayList<String> nonObjectKeyEntries = (ArrayList<String>)resultMap.get("badids");
        String badIDsNullErrorString = "";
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
        if (nonObjectKeyEntries != null && !nonObjectKeyEntries.isEmpty() &&
                isEventQIntegrated(projectId)) {
            modifiedBy = authService.getCurrentUserPOJO(new UserSessionKey[0]);
            activitySummaries = getEventQWorkItems(projectId, nonObjectKeyEntries,
                    modifiedBy.getUsername());
            if (activitySummaries != null && !activitySummaries.isEmpty()) {
                foundWorkItems = true;
                atLeastOneValid = true;
                // Entries found as work items are removed here, so they are neither matched as
                // integrated application IDs nor reported as bad IDs below.
                nonObjectKeyEntries.removeAll(activitySummaries.keySet());
            }
        }
        /**
         * Grab integration info
         */
        boolean requiresIdInOpen = false;
        boolean requiresIdOwned = false;
        // A key may appear more than once; any "enabled" value turns the rule on.
        for (RepositoryParamDO pDo : repositoryDO.getParams()) {
            if ("IdRequiredInOpenState".equals(pDo.getParamKey())) {
                requiresIdInOpen |= "enabled".equals(pDo.getParamValue());
            } else if ("IdOwnedByCommitter".equals(pDo.getParamKey())) {
                requiresIdOwned |= "enabled".equals(pDo.getParamValue());
            }
        }

        boolean requiresAtLeastOneWorkItem = requiresIdInOpen || requiresIdOwned;
        // With open or owned rules on and no work item found, at least one ArtifactKey must be
        // present. The open and owned checks themselves run later.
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

        // Matched integrated application IDs leave the leftover list so they are not reported as
        // bad IDs.
        for (List ids : iaPrefixIdMap.values()) {
            nonObjectKeyEntries.removeAll(ids);
        }

        boolean allValid = true;
        boolean isScmRequiredForAtleastOneIA = false;

        if (!iaPrefixIdMap.isEmpty()) {
            isScmRequiredForAtleastOneIA = isScmRequiredForAtLeastOneIntegratedApp(iaPrefixIdMap.keySet());
        }

        if (isScmRequiredForAtleastOneIA) {

            String response = validateIntegratedApplicationObjectIds(iaPrefixIdMap, projectId);

            String trueStr = Boolean.TRUE.toString();
            String falseStr = Boolean.FALSE.toString();

            // The response starts with "true" or "false"; only the text after it is kept. For
            // example, "true\nX ok" becomes "\nX ok".
            if (response.startsWith(trueStr)) {
                atLeastOneValid = true;
                result = response.substring(trueStr.length());

            } else {
                allValid = false;
                result = response.substring(falseStr.length());
            }
        }

        DetailedSCMPreCommitDO detailedSCMPreCommitDO =
                validateDetailedSCMPreCommit(repositoryDO, commitMessage, projectId);

        // This failure wins over every ID message collected so far; a null message falls back to
        // "\n Invalid commit".
        if (!detailedSCMPreCommitDO.getValidCommit()) {
            String commitValidityMessage;
            if (detailedSCMPreCommitDO.getCommitValidityMessage() != null) {
                commitValidityMessage = detailedSCMPreCommitDO.getCommitValidityMessage();
            } else {
                commitValidityMessage = "\n Invalid commit";
            }
            return Boolean.FALSE.toString()+"\n"+commitValidityMessage;
        }
        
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
        if (!badIds.isEmpty()) {
            allValid = false;
            for (String badId : badIds) {
                result += badId + " is not a valid object ID.\n";
            }
        }
        // With neither rule on, the criterion is already met. Otherwise it needs one work item
        // passing its checks or one ArtifactKey passing isIdOpenAndOwnedByCurrentUser.
        boolean isCriteriaMet = !requiresAtLeastOneWorkItem;
        if ((objectKeys != null && objectKeys.length > 0) || foundWorkItems) {
            /**
             * getting user data from current session
             */
            if (modifiedBy == null) {
                modifiedBy = authService.getCurrentUserPOJO(new UserSessionKey[0]);
            }

            if (foundWorkItems) {
                StringBuilder eventQResponse = new StringBuilder();
                // activitySummaries is non-null here because foundWorkItems is set only when it
                // has entries.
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
            for (int i = 0; objectKeys != null && i < objectKeys.length; i++) {
                ObjectKey objectKey = objectKeys[i];
                // Firstly check view permission
                if (this.hasViewPermission(modifiedBy.getUsername(), objectKey)) {
                    atLeastOneValid = true;
                    // open and owned checked
                    String response = isIdOpenAndOwnedByCurrentUser(repositoryDO, requiresIdInOpen, requiresIdOwned, objectKey,
                            modifiedBy.getUsername());
                    if (StringUtil.isEmpty(response)) {
                        result += objectKey.getGuid() + " is a valid object ID.\n";
                        // Non-artifact keys count as associations but never satisfy the open/owned
                        // criterion.
                        isCriteriaMet |= (Object)objectKey instanceof ArtifactKey;
                    } else {
                        // open or owned - failed
                        result += response;
                    }
                } else {
                    allValid = false;
                    result += objectKey.getGuid() + " does not exist.\n";
                }
            }
        } else if (!isScmRequiredForAtleastOneIA) {
            allValid = false;
        }
            // Order matters: any invalid ID fails first, then no valid association, then an unmet
            // open/owned criterion.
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
     * Returns work items keyed by remote_id, or null when there is no client, no row matches, or
     * the call fails in any way; callers treat null as "no work items". For project "p1" and ids
     * ["a","b"] the query body is: in_project ["p1"], restrict_to work_items, field_contains
     * ["remote_id", ["a","b"]], fields ["remote_id","assigned_to","closed","deleted"], one per
     * line.
     */
    private Map<String, Map<String, Object>> getEventQWorkItems(String projectId, List<String> ids,
            String username) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("in_project [\"" + projectId + "\"]");
        queryBuilder.append("\n");
        queryBuilder.append("restrict_to work_items");
        queryBuilder.append("\n");
        queryBuilder.append("field_contains [\"remote_id\", [");
        boolean first = true;
        for (String id : ids) {
            if (!first) {
                queryBuilder.append(",");
            }
            queryBuilder.append("\"" + id + "\"");
            first = false;
        }
        queryBuilder.append("]]\n");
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
            Invocation.Builder client = getEventQClientBuilder(username);
            if (client != null) {
                Invocation invocation = client.buildPost(Entity.text(queryBuilder.toString()));
                String queryResult = invocation.invoke(String.class);

                /*
                 * Parse the Result
                 */

                JSONParser parser = new JSONParser();

                JSONObject jsonObject = (JSONObject)parser.parse(queryResult);

                JSONArray items = (JSONArray)jsonObject.get("items");
                if (items.size() > 0) {
                    for (Object obj : items) {
                        JSONArray values = (JSONArray)obj;
                        // Values arrive in the order of the fields array, so index 0 is remote_id
                        // and 3 is deleted. Rows of any other length are skipped, and a repeated
                        // remote_id keeps the last row.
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
                            if (result == null) {
                                result = new HashMap<String, Map<String, Object>>();
                            }
                            result.put(wiId, wi);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (smLogger.isDebugEnabled()) {
                smLogger.warn("EventQ query failed", e);
            }
            // ignore
        }
        return result;
    }

    /**
     * The returned link id is unused; only whether the lookup throws matters.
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
     * Appends one line per failed rule, so a closed, unowned item gets two lines; a valid-item
     * line is added only when both rules pass.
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
            // Ownership matches username, email or full name exactly and case-sensitively; an
            // empty assignee always fails.
            if (StringUtil.isEmpty(assignedTo)
                    || (!currentUser.getUsername().equals(assignedTo)
                    && !currentUser.getEmail().equals(assignedTo) && !currentUser
                    .getFullName().equals(assignedTo))) {
                String responseTemplate = "%s is not owned by the %s.\n";
                // Only the Git adapter gets "pusher"; every other adapter gets "committer".
                String title = "Git".equals(repositoryDO.getScmAdapterName()) ? "pusher" : "committer";
                responseBuilder.append(String.format(responseTemplate, (activityId), title));
                isActivityValid = false;
            }
        }

        if (isActivityValid) {
            // valid activity
            String responseTemplate = "%s is a valid work item id.\n";
            responseBuilder.append(String.format(responseTemplate, (activityId)));
        }
        return isActivityValid;
    }
}
