package com.galroto.ctf.scm.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.scm.model.Commit;
import com.galroto.ctf.scm.repository.CommitRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.common.util.PluggablePrefixUtil;
import com.jalvinex.sf.server.apps.scm.RepositoryListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.TextProcessingUtil;
import com.jalvinex.sf.server.common.util.TransactionUtil;
import com.jalvinex.sf.server.fields.scm.CommitFields;
import com.jalvinex.sf.server.fields.scm.ScmFileFields;
import com.jalvinex.sf.server.fields.scm.ScmFileVersionFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.CommitEvent;
import com.jalvinex.sf.server.services.scm.IllegalRepositoryMoveException;
import com.jalvinex.sf.server.services.scm.InvalidCommitMessageException;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryListFilter;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.CommitType;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.SessionKey;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class ScmHelperBean {

    @Inject
    private CommitRepository commitRepository;

    @EJB
    private UserService userService;

    @EJB
    private AccessControlService accessControlService;

    @EJB
    private CoreService coreService;

    @EJB
    private IntegrationService integrationService;

    @EJB
    private PluggableService pluggableService;

    @EJB
    private AuthenticationService authService;

    
    @Inject
    private Logger smLogger;

    @Resource
    private EJBContext context;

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
        // Null files yield an empty string. Each file lands in at most one of the three sections,
        // chosen by its status.
        StringBuffer added = new StringBuffer();
        StringBuffer modified = new StringBuffer();
        StringBuffer deleted = new StringBuffer();
        StringBuffer result = new StringBuffer();
        if (files != null) {
            RepositoryDO repositoryDO = getRepositoryData(folderPath);
            fixGitFileVersion(repositoryDO, files);
            for (int j = 0; j < files.length; j++) {
                String fileName = files[j].getFilename();
                if (fileName != null) {
                    boolean isMultibyte = StringUtil.hasMultibyteCharacter(fileName);
                    // URL encode path such that it can be entered in a location bar
                    StringBuffer sb = new StringBuffer();
                    // Encode each path segment separately, keeping the '/' separators
                    StringTokenizer st = new StringTokenizer(fileName, "/", true);
                    // The tokenizer returns the '/' delimiters as tokens, so segments are encoded
                    // one by one and the separators are copied through unchanged.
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
                                // URLEncoder does form encoding, turning a space into '+' and a
                                // literal '+' into %2B. The next line can therefore only rewrite
                                // spaces, e.g. "a b+c" -> "a+b%2Bc" -> "a%20b%2Bc".
                                token = URLEncoder.encode(token, "UTF-8");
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
                String url = getScmViewerUrl(folderPath, fileName, files[j].getVersion(), showDiff);
                // URLs starting with '/' are left as they are, without system or root parameters
                // and without externalizing.
                if (url != null && !url.startsWith("/")) {
                    Boolean managedScmRepository = isManagedScmRepository(folderPath);
                    if (url != null && managedScmRepository) {
                        // Adding ExternalSystemKey to complete the url
                        if (url.indexOf('?') == -1) {
                            url = url + "?";
                        } else {
                            url = url + "&";
                        }
                        // The viewer needs the external system GUID and the repository directory
                        // name to locate the repository.
                        url = url + "system=" + repositoryDO.getSystemId().getGuid();
                        // adding SCM Repository root directory
                        String repoDir = repositoryDO.getRepositoryPath();
                        // Only the last path segment is sent as root, e.g. "/svnroot/proj" ->
                        // "proj". A path without '/' is used whole.
                        int i = repoDir.lastIndexOf('/');
                        if (i != -1) {
                            repoDir = repoDir.substring(i + 1);
                        }
                        url = url + "&root=" + repoDir;
                    }
                    // Only pay the cost of externalizeIntegrationsUrl when necessary
                    url = NetworkUtil.externalizeIntegrationsUrl(url);
                }
                // Status matching ignores case, and a status other than added, modified or deleted
                // leaves the file out of the text. The listing shows the raw file name, and the
                // encoded name is used only inside the URL.
                if (files[j].getStatus().equalsIgnoreCase("added")) {
                    added.append("\n" + files[j].getFilename() + " " + url.toString());
                }
                if (files[j].getStatus().equalsIgnoreCase("modified")) {
                    modified.append("\n" + files[j].getFilename() + " " + url.toString());
                }
                if (files[j].getStatus().equalsIgnoreCase("deleted")) {
                    deleted.append("\n" + files[j].getFilename() + " " + url.toString());
                }
            }
        }
        // Sections always appear in the order Added, Modified, Deleted, and empty ones are left
        // out, e.g. "\n\nAdded\na.txt <url>\n\nDeleted\nb.txt <url>".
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
     * Looks up the commit that produced the given version of a file in the repository. Only
     * commits the current user may view are considered. When no row matches the result is null.
     */
    public String getCommitID(String versionId, String externalSystemId, String repoPath) throws NoSuchObjectException, RBACPermissionDeniedException {
        Query query = new Query();
        try {
            RepositoryDO repoData = getRepositoryData(new ExternalSystemKey(externalSystemId), repoPath);
            ScmFileVersionFields scmFile = new ScmFileVersionFields();
            // Permission check on commit
            CommitFields commitFields = scmFile.commitId();
            FieldElement projectPath = query.addMember(commitFields.extensionItem().folder().project().path(), "projectPathString");
            // Restricts the rows to commits the user is allowed to view in the repository's
            // project.
            accessControlService.addPermissionCheckToQuery(query, commitFields, projectPath, repoData.getPath().getProjectPath(),
                    CommitType.CATEGORY_VIEW.VIEW);

            FieldElement commit_id = query.addMember(commitFields.id(), "commit_id");
            FieldElement version = query.addMember(scmFile.version(), "version");
            FieldElement file_id = query.addMember(scmFile.fileId().id(), "file_id");
            ScmFileFields scmfileFields = new ScmFileFields();
            FieldElement scmFileField = query.addMember(scmfileFields.id(), "scm_file_id");
            FieldElement repoId = query.addMember(scmfileFields.repositoryId().id(), "scm_repo_id");

            AndCombiner versionCombiner = new AndCombiner();
            versionCombiner.add(new EqualityClause(version, 0, versionId));
            // Joins the version's file to the SCM file row so the next clause can restrict it to
            // this repository.
            versionCombiner.add(new EqualityClause(file_id, 0, scmFileField));
            versionCombiner.add(new EqualityClause(repoId, 0, repoData.getId().getGuid()));

            query.addWhere(versionCombiner);
            query.addSelect(commit_id);
        } catch (NoSuchRepositoryException e) {
            throw new SfSystemException(e);
        }
        GenericDataList repositoryList = (GenericDataList) query.execute();
        String id = null;
        try {
            // When several rows match, the last one read is returned.
            for (int i = 0; i < repositoryList.size(); i++) {
                GenericDataRow row = (GenericDataRow) repositoryList.get(i);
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

        boolean allValid = true;
        String modifiedById = authService.getCurrentUserPOJO().getId();
        StringBuffer responseBuffer = new StringBuffer();

        String trueStr = Boolean.TRUE.toString();
        String falseStr = Boolean.FALSE.toString();

        // Every prefix is checked even after a failure, so the response lists the problems of all
        // applications.
        for (String prefix : prefixIdMap.keySet()) {
            List<String> idList = prefixIdMap.get(prefix);
            try {
                String integratedApplicationId = pluggableService.getPlugIdByPrefix(prefix);
                PluggableComponentDO pluggableComponentDO = pluggableService.getPluggableAppData(new PluggableComponentKey(integratedApplicationId));
                // Applications that do not require an SCM pre-commit check are skipped, and their
                // IDs count as valid.
                if (pluggableComponentDO.getIsScmRequired().equalsIgnoreCase(trueStr)) {
                    String[] ids = new String[idList.size()];
                    // Removes the prefix and '_' case-insensitively wherever they occur in the ID,
                    // e.g. prefix "abc" turns "ABC_12" into "12".
                    String match = "(?i)" + prefix + "_";
                    for (int i = 0; i < idList.size(); i++) {
                        ids[i] = idList.get(i).replaceAll(match, "");
                    }
                    try {
                        String response = pluggableService.callScmPreCommit(integratedApplicationId, projectId,
                                modifiedById, ids);
                        responseBuffer.append("\n");
                        // The response starts with "true" or "false" and continues with the
                        // message. Anything not starting with "true" is a failure, and the first
                        // five chars are dropped as the "false" marker.
                        if (response.startsWith(trueStr)) {
                            responseBuffer.append(response.substring(trueStr.length()));
                        } else {
                            allValid = false;
                            responseBuffer.append(response.substring(falseStr.length()));
                        }

                    } catch (Exception e) {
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
                allValid = false;
                for (String id : idList) {
                    responseBuffer.append(id).append("is not a valid object ID. \n");
                }
            }
        }
        // The result is "true" or "false" followed by the collected messages, each starting on a
        // new line.
        return (allValid ? trueStr : falseStr) + responseBuffer.toString();
    }

    /**
     * View the ID list and find the IDs matching an integrated application prefix_
     *
     * @param idList non-object key list
     * @return a map of prefix to non-object key list
     */
    private Map findMatchingIntegratedApplicationIds(List<String> idList) {
        Map<String, List> prefixIdMap = new HashMap<String, List>();
        // Null or empty input, or no known prefixes, gives an empty map.
        if (idList == null || idList.isEmpty()) {
            return prefixIdMap;
        }

        List<String> iaPrefixList = PluggablePrefixUtil.getInstance().getPluggableComponentPrefixes();
        if (iaPrefixList.isEmpty()) {
            return prefixIdMap;
        }

        Map<String, List<String>> iaPrefixPatternMap = PluggablePrefixUtil.getInstance().getPrefixPatternMap();

        // One regex is built per ID pattern, covering all prefixes that share it, e.g.
        // "(((?i)abc|xyz)_<pattern>)". The prefix part matches without regard to case.
        for (Map.Entry<String, List<String>> entry : iaPrefixPatternMap.entrySet()) {
            StringBuffer patternString = new StringBuffer();
            String pattern = entry.getKey();
            List<String> prefixes = entry.getValue();
            patternString.append("(((?i)");
            Iterator<String> itPrefixes = prefixes.iterator();
            while (itPrefixes.hasNext()) {
                patternString.append(itPrefixes.next());
                if (itPrefixes.hasNext()) {
                    patternString.append("|");
                }
            }
            patternString.append(")_").append(pattern).append(")");
            Pattern p = Pattern.compile(patternString.toString());
            for (String nonObjectKey : idList) {
                Matcher m = p.matcher(nonObjectKey);
                // The whole entry must match, not just a part of it.
                if (m.matches()) {
                    // Group 2 is the prefix exactly as written in the message. The same prefix in
                    // different cases ("abc_1", "ABC_2") therefore gives separate map entries.
                    String prefix = m.group(2);
                    List id = null;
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

    public void moveRepository(RepositoryKey repositoryKey, ProjectKey projectKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException, IllegalRepositoryMoveException {
        RepositoryDO repositoryDO = getRepositoryData(repositoryKey);
        ExternalSystemDO system = integrationService.getExternalSystemData(repositoryDO.getSystemId());
        // Internal repositories cannot be moved
        if (system.getAdapterCategory().equals("SCM_INTERNAL")) {
            throw new IllegalRepositoryMoveException(repositoryKey,
                    "Repositories like Branding / Publishing that are internal to the application cannot be moved from one project to another.");
        }
        ProjectDO dstProject = coreService.getProjectData(projectKey);
        // The repository folder is moved under the SCM application folder of the target project.
        FolderKey dstScmAppKey = coreService.getFolderKey(ScmApplication.getApplicationFolder(dstProject.getPath()));
        // Snapshot taken before the move so the event can carry both the old and the new folder
        // state.
        FolderDO originalFolderDO = coreService.getFolderData(repositoryKey);
        coreService.moveFolder(repositoryKey, dstScmAppKey);
        FolderDO updatedFolderDO = coreService.getFolderData((FolderKey) originalFolderDO.getId());
        FolderEvent.notifyMove(originalFolderDO, updatedFolderDO);
    }


    /**
     * Runs in its own transaction, and the user context is set from the given session key. The
     * finally block clears that context even when an exception is thrown.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createIntegratedApplicationCommit(String commitId, FolderPath repositoryPath,
                                                  String commitMessage, ScmFileRow[] files, String unifiedDiff, SessionKey userSessionKey)
            throws InvalidCommitMessageException {
        try {
            new TransactionUtil().setContextInNewTransaction(userSessionKey);
            Map commitMessageIds = TextProcessingUtil.parseText(commitMessage);
            // Get non-object key entries from the commit message
            ArrayList<String> nonObjectKeyEntries = (ArrayList) commitMessageIds.get("badids");
            // find matching integrated application prefix ids
            Map<String, List> iaPrefixIdMap = findMatchingIntegratedApplicationIds(nonObjectKeyEntries);
            // Nothing is created when no entry matches an integrated application prefix.
            if (!iaPrefixIdMap.isEmpty()) {
                // create commits for integrated applications
                createIntegratedApplicationCommit(repositoryPath,
                    commitId, commitMessage, files, unifiedDiff, iaPrefixIdMap);
            }
        } finally {
            new TransactionUtil().clearNewTransaction();
        }
    }


    public RepositoryList listSearchableRepositories(ProjectPath[] projectPaths)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        Query query = RepositoryListQuery.getQueryWithPermission(projectPaths);
        // only repositories which have search enabled
        query.addWhere(new EqualityClause(query.getFieldElement("isSearchEnabled"), 0,
                QueryConstants.BOOLEAN_TRUE));
        User userDO = authService.getCurrentUserPOJO();
        String username = userDO.getUsername();
        User user;
        try {
            // The user is reloaded by name to read the super-user flag.
            user = userService.getUserPOJOUsingCache(username);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        // For super users the result is also filtered by the given project paths, OR-ed together.
        // A null array adds no filter.
        if (user.isSuperUser() && projectPaths != null) {
            FilterOrCombiner projCombiner = new FilterOrCombiner();
            for (int i = 0; i < projectPaths.length; i++) {
                projCombiner.add(StringFilter.newEqualsFilter(RepositoryListFilter.PROJECT_PATH_STRING,
                        projectPaths[i].getProjectPathString()));
            }
            query.addFilter(projCombiner);
        }
        RepositoryList result = (RepositoryList) query.execute(new RepositoryList());
        return result;
    }


    public void updateCommit(CommitDO commitData)
            throws NoSuchObjectException,
            InvalidCommitMessageException,
            VersionMismatchException {
        try {
            FolderPath repositoryPath = commitData.getPath().getFolderPath();
            RepositoryDO repository = getRepositoryData(repositoryPath);
            String commitMessage = commitData.getCommitMessage();
            // The message is validated before anything is read or changed, so an invalid message
            // leaves the commit untouched.
            assertIsValidCommitLog(repository, commitMessage);
            CommitKey commitKey = commitData.key();
            Commit commitLocal;
            try {
                commitLocal = (Commit) commitRepository.find(commitKey.getGuid());
            } catch (NoResultException e) {
                throw new NoSuchObjectException(commitKey.getGuid(), e);
            }

            // Snapshot taken before the change so the update event has the old message to compare
            // against.
            CommitDO originalCommitData = getCommitData(commitKey);
            // Check for version mismatch
            coreService.touchItemVersion(commitKey);
            //update commit
            commitLocal.setCommitMessage(commitMessage);
            // An event is needed when changes are made to commits
            CommitDO updatedCommitData = getCommitData(new CommitKey(commitLocal.getId()));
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
        FolderPath repositoryPath = repository.getPath();
        String result = isValidCommitMessage(repositoryPath, commitMessage);
        // The validation result is "true" or "false" on the first line, with the error text on the
        // following lines.
        String[] results = result.split("\n");
        // Any first line other than exactly "false" counts as valid.
        if (Boolean.FALSE.toString().equals(results[0])) {
            // Without a newline, indexOf gives -1, so the whole result becomes the message, e.g.
            // "false" -> "false".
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
        RepositoryList result = RepositoryListQuery.executeQueryWithoutPermission(projectPath);
        return result;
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
        // Null or empty range gives null, meaning no filter.
        if (StringUtil.isEmpty(dateRange)) {
            return null;
        }
        Filter fromFilter = null;
        Filter toFilter = null;
        DateRangeEnum dre = null;
        try {
            // A period name is tried first. If it is not one, the range is parsed as a "from-to"
            // pair of millisecond timestamps.
            dre = DateRangeEnum.getInstance(dateRange);
        } catch (IllegalArgumentException e) {
            // ignore this exception, try to process the dateRange as a timestamp range
        }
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
            // The limit of 2 splits only at the first '-', so "1000-2000" gives ["1000","2000"].
            // "1000-" gives only a from filter and "-2000" only a to filter. A negative timestamp
            // cannot be given because '-' is the separator.
            String[] times = dateRange.split("-", 2);
            if (times == null || times.length == 0) {
                return null;
            }
            String fromTime = times[0].trim();
            if (!StringUtil.isEmpty(fromTime)) {
                // A non-numeric part, e.g. an unknown period name, makes parseLong throw
                // NumberFormatException to the caller.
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
        // The array has one or two filters, with from before to when both exist, or is null when
        // neither side was given.
        if (fromFilter == null && toFilter == null) {
            return null;
        } else if (fromFilter != null && toFilter != null) {
            return new Filter[] { fromFilter, toFilter};
        } else {
            return fromFilter == null ? new Filter[] {toFilter} : new Filter[] {fromFilter};
        }
    }

}
