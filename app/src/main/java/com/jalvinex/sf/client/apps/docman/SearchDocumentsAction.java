/*
 * Runs the document-manager search for a project folder and prepares the data the search page
 * needs. executeSearch always puts some data into request attributes so the page can be drawn
 * whether or not a search runs: the folder data, the project's custom fields, the list of members
 * and creators and, when allowed, the active releases. When the form is submitted, it builds one
 * AND combination of filters from the title, keyword scopes, editors, date ranges and custom-field
 * selections. It then asks the document service for detailed results and narrows them in memory by
 * the chosen tags. Two field maps keyed by field GUID are built once per request and shared by the
 * filter builders. Validation problems go into ActionErrors or session messages and stop the
 * search from running.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.tag.service.TagService;
import com.jalvinex.sf.client.common.WidgetParams;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.struts.AbstractSearchAction;
import com.jalvinex.sf.client.struts.AbstractSearchForm;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.DocumentMultiselectFilter;
import com.jalvinex.sf.common.filter.FieldValueFilter;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.SearchFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.docman.DocumentDetailListFilter;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.docman.DocumentListFilter;
import com.jalvinex.sf.server.services.docman.DocumentRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.services.search.OverlyVagueSearchQueryException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Search action for documents; the base class calls executeSearch and supplies the submission
 * flags, session key, project path and folder context used throughout.
 */
public class SearchDocumentsAction extends AbstractSearchAction {

    /**
     * Results list forward.
     */
    public static final String RESULTS_LIST = "documentSearchList";

    /**
     * The any value id
     */
    public static final String ANY_VALUE_ID = "any";

    /**
     * Search for documents in a given project or folder using the search terms specified in the form.
     * 
     * @param actionMapping
     *            action mapping
     * @param searchForm
     *            search form with search and filter parameters
     * @param request
     *            HTTP request from client
     * @param response
     *            HTTP response from client
     * @return action forward to the "search" or "submitted" forward, or the input forward if the search query is
     *         not valid
     * @throws RBACPermissionDeniedException
     *             if the user does not have permission to view the project in which the search is being performed
     * @throws PermissionDeniedException
     *             if the user does not have permission to view the project in which the search is being performed
     */
    @Override
    protected ActionForward executeSearch(ActionMapping actionMapping, AbstractSearchForm searchForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            PermissionDeniedException {
        // The cast assumes the mapping for this action is configured with a SearchDocumentsForm;
        // any other form type fails here with a ClassCastException.
        SearchDocumentsForm docForm = (SearchDocumentsForm) searchForm;
        // Top-level combiner: each criterion or OR group added below is ANDed with the others
        // before the search runs.
        FilterAndCombiner filters = new FilterAndCombiner(null, true, false, false);
        FolderKey folderId = getFolderKey();
        // Both maps are replaced once the project's fields are loaded below; afterwards they are
        // keyed by field GUID.
        Map fieldMap = new HashMap();
        Map fieldDOMap = new HashMap();

        FieldService fieldService = ServiceUtil.getFieldService();
        ActionErrors errors = new ActionErrors();

        // Root folder of this project's document application; it serves as the page's rootContext
        // and locates the field definitions.
        FolderPath documentRootFolderPath = new FolderPath(DocManApplication.getApplicationFolder(getProjectPath()),
                "root");

        try {
            // A NoSuchObjectException for the current folder is treated as a system failure, not
            // as a user input error.
            request.setAttribute("folderData", getCoreService().getFolderData(this.getFolderKey(),
                    new UserSessionKey[] { getSessionKey() }));
            request.setAttribute("folderContext", this.getFolderPath());
            request.setAttribute("rootContext", documentRootFolderPath);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        // set the userPickerContext to project root folder
        FolderPath appPath = DocManApplication.getApplicationFolder(this.getProjectPath());
        // Builds the same root path as documentRootFolderPath, here for the user picker widget.
        FolderPath rootPath = new FolderPath(appPath, "root");
        request.setAttribute("userPickerContext", rootPath);
        FieldDO[] fields;
        List selectedColumns;
        // Create a map for drop down lists
        try {
            // Fields are read from the document root folder, not from the current folder, so every
            // folder in the project searches against the same field set.
            FolderKey documentRootKey = getDocumentRootFolderKey(documentRootFolderPath.getProjectPath().toString());
            fields = fieldService.getAllFieldsWithNulls(documentRootKey, new UserSessionKey[] { getSessionKey() });
            fieldMap = getFieldValueMap(fields);
            fieldDOMap = getFieldDOMap(fields);
            selectedColumns = new ArrayList();
            // Collects the member name of every loaded field as a requested column; the order
            // follows HashMap iteration and is not defined.
            Iterator itr = fieldDOMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                FieldDO field = (FieldDO) fieldDOMap.get(entry.getKey());
                selectedColumns.add(field.getMemberName());
            }

        } catch (NoSuchObjectException e1) {
            throw new SfSystemException(e1);
        }
        // add list of fields to request
        setFieldsListInRequest(request, fields);
        // Retrieve lists necessary to fill drop-down boxes.
        DataList submittedByList;
        try {
            submittedByList = (DataList) getCoreService().getProjectMembersAndItemCreators(folderId, true,
                    new UserSessionKey[] { getSessionKey() });
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        // The members and item creators list feeds the submitted-by drop-down on the page.
        request.setAttribute("submittedByListValues", submittedByList);

        // When nothing was submitted, control skips to the default form values at the end and
        // shows the empty search page.
        if (isSubmitted()) {
            boolean titleQueryNotEmpty = docForm.getTitleQuery().length() > 0;
            boolean keywordQueryNotEmpty = docForm.getKeywordQuery().length() > 0;

            // Error if the form is totally empty
            if (!docForm.containsData()) {
                // Check if any search criteria is entered. If not then set
                // Error
                SessionMessages.addSessionMessage(request, "error.search.documents.noSearchCriteria");
                request.setAttribute("showResults", Boolean.FALSE);
                return findForward(actionMapping, "search");
            }

            // On this path the action does not run a search; it forwards to "submitted" with the
            // widget save parameters taken from the request.
            if (isFormSubmitted()) {
                return findForward(actionMapping, "submitted", new HashMap(WidgetParams.getSaveParameters(request)));
            }

            // Get the context and save it
            FolderPath context = FolderPath.createFolderPathFromString(docForm.getContext());

            // The title search is a separate AND criterion, independent of the keyword scopes.
            if (titleQueryNotEmpty) {
                filters.add(SearchFilter.newSearchFilter(DocumentListFilter.TITLE, docForm.getTitleQuery(), false));
            }

            // A keyword needs at least one of the three scope checkboxes; otherwise the page is
            // shown again with a session message and no results.
            if (keywordQueryNotEmpty) {
                // Verify that the user searched on at least one place.
                if (docForm.getDocumentScope() == null && docForm.getMetaDataScope() == null
                        && docForm.getAllTextFieldScope() == null) {
                    SessionMessages.addSessionMessage(request, "error.search.documents.noSearchScope");
                    request.setAttribute("showResults", Boolean.FALSE);
                    return findForward(actionMapping, "search");
                }

                FilterOrCombiner keywordFilters = new FilterOrCombiner();

                // Used as the query to find keywords on the document version or
                // the document name.
                String keywordQuery = docForm.getKeywordQuery();

                // The all-text scope overrides the other two: when it is set, the document and
                // metadata scopes are ignored and a single search on DOCUMENT_VERSION is added,
                // with the last argument true instead of false.
                if (docForm.getAllTextFieldScope() != null) {
                    // Search all text fields
                    keywordFilters.add(SearchFilter.newSearchFilter(DocumentDetailListFilter.DOCUMENT_VERSION,
                            keywordQuery, true));
                } else {
                    // Content search matches the keyword against the stored file of the document.
                    if (docForm.getDocumentScope() != null) {
                        // Search document content
                        keywordFilters.add(SearchFilter.newSearchFilter(DocumentListFilter.STORED_FILE_ID, keywordQuery,
                                false));
                    }

                    // The metadata scope adds four alternative matches for the same keyword: name,
                    // title, description and file name.
                    if (docForm.getMetaDataScope() != null) {
                        // find keywords on the document name
                        keywordFilters.add(SearchFilter.newSearchFilter(DocumentListFilter.NAME, keywordQuery, false));
                        keywordFilters.add(SearchFilter.newSearchFilter(DocumentListFilter.TITLE, keywordQuery, false));
                        keywordFilters.add(SearchFilter.newSearchFilter(DocumentListFilter.DESCRIPTION, keywordQuery,
                                false));
                        // find keywords on the file name
                        keywordFilters.add(SearchFilter.newSearchFilter(DocumentListFilter.FILE_NAME, keywordQuery,
                                false));
                    }
                }
                // The keyword alternatives are ORed inside their group, and the group is ANDed
                // with the other criteria; for example, the document and metadata scopes together
                // give content OR name OR title OR description OR file name.
                filters.add(keywordFilters);
            }

            // If scope for all versions is selected, then instead of searching
            // only the
            // latest version, search all versions of the document.
            boolean currentVersionsOnly = true;
            // Without the all-versions scope, only current versions are searched.
            if (docForm.getAllVersionsScope() != null) {
                currentVersionsOnly = false;
            }

            // Filter by editors.
            if (docForm.getEditor() != null && docForm.getEditor().length() > 0) {
                // The raw editor string is kept in the request so the page can show it again; a
                // value such as "a,b" is split into two entries.
                String editors = docForm.getEditor();
                request.setAttribute("searchCriteriaEditors", editors);
                // get the usernames in case we had submitter ids
                String[] editorsArray = getUserService().getUsernames(editors.split(","),
                        new UserSessionKey[] { getSessionKey() });

                // A document matches when any listed user created it, last modified it, or created
                // one of its versions.
                FilterOrCombiner editorFilters = new FilterOrCombiner();
                editorFilters.add(StringFilter.newInFilter(DocumentListFilter.CREATED_BY, editorsArray));
                editorFilters.add(StringFilter.newInFilter(DocumentListFilter.LAST_MODIFIED_BY, editorsArray));
                editorFilters.add(StringFilter.newInFilter(DocumentListFilter.VERSION_CREATED_BY, editorsArray));
                filters.add(editorFilters);
            }

            // Adds the date and custom-field filters; date parse failures are recorded in errors
            // and a FilterException sets hasErrors, and either one prevents the search.
            boolean hasErrors = addFilters(request, docForm, errors, filters, fieldMap, fieldDOMap);

            // Run the search only if all filters were valid.
            if (errors.isEmpty() && (!hasErrors)) {
                try {
                    // Tags are resolved before the search so that malformed tag JSON aborts with
                    // an invalid-query error before the query runs; this also rewrites the form's
                    // tag JSON.
                    Set<String> tagIds = updateTagDetailsAndGetTagIds(docForm);
                    // The search runs in the form's context and requests the columns for every
                    // field collected above.
                    DocumentList resultsList = ServiceUtil.getDocumentService().searchDocumentsDetailed(context,
                            currentVersionsOnly, filters, selectedColumns, true,
                            new UserSessionKey[] { getSessionKey() });
                    // The tag filter runs in memory after the search, so it can only remove rows
                    // from what the service returned.
                    applyTagFilterToResults(tagIds, resultsList);
                    request.setAttribute("documentSearchList", resultsList);
                    // The truncation flag is read from the list after tag filtering.
                    setResultTruncated(resultsList.isTruncated());
                    // We need tell the JSP to display the search results now.
                    request.setAttribute("showResults", Boolean.TRUE);
                } catch (OverlyVagueSearchQueryException e) {
                    // Each search failure returns to the input page with its message stored under
                    // the "search" key, and no results are shown.
                    errors.add("search", new ActionError("errors.vague-query"));
                    saveErrors(request, errors);
                    return findInputForward(actionMapping);
                } catch (SearchQuerySyntaxException e) {
                    errors.add("search", new ActionError("errors.invalid-query"));
                    saveErrors(request, errors);
                    return findInputForward(actionMapping);
                } catch (ParseException e) {
                    errors.add("search", new ActionError("errors.invalid-query"));
                    saveErrors(request, errors);
                    return findInputForward(actionMapping);
                }

                // Returns before the default values below are applied, so the user's criteria stay
                // in the form next to the results.
                return findForward(actionMapping, "search");
            }

        }
        // Show any errors collected while building the filters
        if (!errors.isEmpty()) {

            saveErrors(request, errors);

        }
        // Initialize the form with the default values before showing it.
        docForm.setContext(this.getFolderPath().toStringFolderPath());
        docForm.setDocumentScope("true");
        // Search not initiated, so display result page forward
        return findForward(actionMapping, "search");
    }

    /**
     * Parses the form's tag JSON as an array of objects with an "id", returns the ids that exist
     * in this project, and rewrites the JSON so it keeps only those entries, each with its current
     * "name" filled in. A null or empty string, or an empty array, gives an empty set and leaves
     * the form unchanged. For example, entries t1 and t2 where only t1 exists return {t1}, and the
     * JSON becomes a one-element array holding t1 with its name. Two entries with the same known
     * id both stay in the JSON, but the id appears once in the set.
     */
    private Set<String> updateTagDetailsAndGetTagIds(SearchDocumentsForm docForm) throws ParseException {
        Set<String> tagIds = new HashSet<String>();
        if (docForm.getTagsJson() != null && docForm.getTagsJson().length() > 0) {
            JSONParser jsonParser = new JSONParser();
            JSONArray tagsArray = (JSONArray) jsonParser.parse(docForm.getTagsJson());
            if (tagsArray != null && tagsArray.size() > 0) {
                JSONArray tagsArrayNew = new JSONArray();
                // The first pass only gathers ids so that all tags can be fetched in one service
                // call.
                for (int i = 0; i < tagsArray.size(); i++) {
                    JSONObject tagJson = (JSONObject) tagsArray.get(i);
                    String tagId = (String) tagJson.get("id");
                    tagIds.add(tagId);
                }
                String projectId = getProjectKey().getGuid();
                TagService tagService = ServiceUtil.getTagService();
                Map<String, Tag> tagIdObjMap = tagService.getTagIdObjectMap(tagIds, projectId, new String[] { getSessionKey().getGuid() });
                // The second pass walks the original array again so it can keep the order of the
                // entries while dropping unknown ids.
                for (int i = 0; i < tagsArray.size(); i++) {
                    JSONObject tagJson = (JSONObject) tagsArray.get(i);
                    String tagId = (String) tagJson.get("id");
                    Tag tag = tagIdObjMap.get(tagId);
                    if (tag == null) {
                        // An id the tag service does not return is removed from the result set and
                        // left out of the rewritten JSON.
                        tagIds.remove(tagId);
                    } else {
                        // The name is written into the parsed object itself, which is then reused
                        // in the new array.
                        tagJson.put("name", tag.getName());
                        tagsArrayNew.add(tagJson);
                    }
                }
                docForm.setTagsJson(tagsArrayNew.toJSONString());
            }
        }
        return tagIds;
    }

    /**
     * Keeps only the rows tagged with at least one id in tagIds. Nothing changes when no tags are
     * chosen or the list is already empty. For example, results A, B and C with tag t1, where the
     * service reports that only A and C carry t1, lose row B.
     */
    private void applyTagFilterToResults(Set<String> tagIds, DocumentList resultsList) {
        if (tagIds.isEmpty() || resultsList.isEmpty()) {
            return;
        }

        Set<String> documentIds = new HashSet<String>();
        DataListIterator iterator = resultsList.getListIterator();
        // DataListIterator.next advances and returns false when no rows are left; the key "id"
        // holds each row's DocumentKey.
        while (iterator.next()) {
            DocumentKey docKey = (DocumentKey) iterator.getKey("id");
            documentIds.add(docKey.getGuid());
        }
        
        TagService tagService = ServiceUtil.getTagService();
        Collection<String> filteredDocIds = tagService.filterDocumentIdsByTagIdsAny(documentIds, tagIds, 
                new String[] {getSessionKey().getGuid()});
        // A null or empty answer from the tag service means no row carries a chosen tag, so the
        // whole list is cleared.
        if(filteredDocIds != null && !filteredDocIds.isEmpty()) {
            HashSet<String> docIdSet = new HashSet<String>(filteredDocIds);
            // Rows are removed through the iterator, so the list can be changed while it is being
            // walked.
            Iterator<DocumentRow> iter = resultsList.iterator();
            while (iter.hasNext()) {
                DocumentRow row = iter.next();
                if (!docIdSet.contains(row.getId().getGuid())) {
                    iter.remove();
                }
            }
        } else {
            resultsList.clear();
        }
    }

    /**
     * Adds the created and last-modified date range filters. Start dates are rounded with false
     * and end dates with true; the inline comments say these fall at the start and the end of the
     * day, so an end date covers that whole day. All four dates share one try block, so the first
     * date that fails to parse stops the remaining dates. Filters already added stay in place, and
     * the error is reported under the failing property.
     */
    private void addFiltersForDate(SearchDocumentsForm form, FilterCombiner filters, ActionErrors errors,
            HttpServletRequest request) {
        // Set before each parse so that the catch block knows which form property failed.
        String propertyName = null;
        try {
            // Use the created start date as a filter if it's filled in.
            if (form.getCreatedStartDate() != null && form.getCreatedStartDate().length() > 0) {
                propertyName = "createdStartDate";
                Date createdStartDate = DateUtil.convertStringToRoundedDate(form.getCreatedStartDate(), false, request,
                        true);
                // This is in the start of the day.
                filters.add(DateFilter.newAfterFilter(DocumentListFilter.DATE_CREATED, createdStartDate));
            }

            // Use the created end date as a filter if it's filled in.
            if (form.getCreatedEndDate() != null && form.getCreatedEndDate().length() > 0) {
                propertyName = "createdEndDate";
                Date createdEndDate = DateUtil.convertStringToRoundedDate(form.getCreatedEndDate(), true, request, true);
                // This is in the end of the day.
                filters.add(DateFilter.newBeforeFilter(DocumentListFilter.DATE_CREATED, createdEndDate));
            }
            // Use the last modified start date as a filter if it's filled in.
            if (form.getModifiedStartDate() != null && form.getModifiedStartDate().length() > 0) {
                propertyName = "modifiedStartDate";
                Date modifiedStartDate = DateUtil.convertStringToRoundedDate(form.getModifiedStartDate(), false,
                        request, true);
                // This is in the start of the day.
                filters.add(DateFilter.newAfterFilter(DocumentListFilter.DATE_LAST_MODIFIED, modifiedStartDate));
            }

            // Use the last modified end date as a filter if it's filled in.
            if (form.getModifiedEndDate() != null && form.getModifiedEndDate().length() > 0) {
                propertyName = "modifiedEndDate";
                Date modifiedEndDate = DateUtil.convertStringToRoundedDate(form.getModifiedEndDate(), true, request,
                        true);
                // This is in the end of the day.
                filters.add(DateFilter.newBeforeFilter(DocumentListFilter.DATE_LAST_MODIFIED, modifiedEndDate));
            }
        } catch (java.text.ParseException e) {
            // Report the date that could not be parsed against its form property.
            errors.add(propertyName, new ActionMessage("errors.dateformat"));
        }
    }

    /**
     * For each entry in the form's field selection map, the key is looked up in fieldDOMap, and
     * filters are added according to the field's display type. Dropdown, multiselect, user and
     * date fields are handled; other display types add nothing. A FilterException from the
     * reflective lookup stops the loop and propagates to addFilters.
     */
    private void addFiltersForFlexFields(SearchDocumentsForm form, Map fieldMap, Map fieldDOMap,
            FilterCombiner filters, HttpServletRequest request, ActionErrors errors) throws FilterException {
        Map userFieldValueMap = new HashMap();
        for (Iterator iterator = form.getFieldSelectionsMap().entrySet().iterator(); iterator.hasNext();) {
            // Each field gets a new OR group, so the values of one dropdown are alternatives while
            // different fields are ANDed.
            FilterOrCombiner orCombiner = new FilterOrCombiner();
            Map.Entry entry = (Map.Entry) iterator.next();
            Map valueMap = (Map) fieldMap.get(entry.getKey());
            String[] selections = (String[]) entry.getValue();
            FieldDO fieldData = (FieldDO) fieldDOMap.get(entry.getKey());
            List valueList = new ArrayList();
            boolean anySelected = false;
            // Dropdown: one equals filter per chosen value, ORed together; finding "any" discards
            // the whole group, even when earlier values were already added to it.
            if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.DROPDOWN.getValue())) {
                for (int i = 0; i < selections.length; i++) {
                    String selection = selections[i];
                    // Looking for ANY_VALUE
                    if (ANY_VALUE_ID.equals(selection)) {
                        anySelected = true;
                        break;
                    } else {
                        // Generate an equal to filter
                        // Check for "status" list and then add an OR for
                        // document status to the filter combiner
                        if ("status".equals(fieldData.getName())) {

                            orCombiner.add(FieldValueFilter.newEqualsFilter(DocumentDetailListFilter.VERSION_STATUS,
                                    selection));
                        } else {
                            // The reflective lookup can throw FilterException, which abandons all
                            // fields not yet processed.
                            FieldValueFilterable filterable = getFieldValueFilterable(fieldData);
                            orCombiner.add(FieldValueFilter.newEqualsFilter(filterable,selection));
                        }
                    }
                }
                if (!anySelected) {
                    filters.add(orCombiner);
                }
            } else if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.MULTISELECT.getValue())) {
                // Multiselect dropdown
                for (int i = 0; i < selections.length; i++) {
                    String selection = selections[i];
                    // Looking for "any"
                    if (ANY_VALUE_ID.equals(selection)) {
                        anySelected = true;
                        break;
                    }
                }
                // Multiselect: a single in filter over every selection; a field without a matching
                // filterable adds nothing.
                if (!anySelected) {
                    // Generate an in filter
                    MultiselectFilterable multiselectFilterable = getMultiselectFilterable(fieldData);
                    if (multiselectFilterable != null) {
                        Filter inFilter = DocumentMultiselectFilter.newInFilter(multiselectFilterable,
                                selections);
                        filters.add(inFilter);
                    }
                }
            } else if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.USER.getValue())) {
                // User dropdown
                if (selections == null || (selections.length == 1 && StringUtil.isEmpty(selections[0]))){//If user selects blank value after previously selecting a value
                    anySelected = true;
                }
                
                if (!anySelected) {
                    // user selections arrive as one comma-separated value
                    String[] selectionArray = selections[0].split(",");

                    MultiselectFilterable multiselectFilterable = getMultiselectFilterable(fieldData);
                    if (multiselectFilterable != null) {
                        Filter filter = DocumentMultiselectFilter.getMultiSelectUserFieldFilter(multiselectFilterable,
                                selectionArray, fieldData.getId());

                        filters.add(filter);
                    }
                    // Put it in the map. This will be used later on to display
                    // the filters used.
                    userFieldValueMap.put(fieldData.getId().toString(), selections[0]);
                }

                // The attribute is set again after the loop, so the final value holds the map for
                // all fields.
                request.setAttribute("userFieldValueMap", userFieldValueMap);
            } else if (fieldData.getFieldDisplayType().getValue().equals(FieldDisplayType.DATE.getValue())) {
                // Check if range is selected and create the after and before
                // filters
                if (selections != null && selections.length == 2) {
                    // do for start date
                    try {
                        // Use the created start date as a filter if it's filled
                        // in.
                        if (!StringUtil.isEmpty(selections[0])) {
                            DateFilterable dateFilterable = getDateFilterable(fieldData);
                            Date submittedAfterDate = DateUtil.convertStringToRoundedDate(selections[0], false,
                                    request, false);
                            filters.add(DateFilter.newAfterFilter(dateFilterable, submittedAfterDate));
                        }
                    } catch (java.text.ParseException e) {
                        errors.add("DateFieldRangeFrom(" + fieldData.getId() + ")", new ActionMessage(
                                "errors.dateformat"));
                    }

                    // do for end date
                    try {
                        // Use the created end date as a filter if it's filled
                        // in.
                        if (!StringUtil.isEmpty(selections[1])) {
                            DateFilterable dateFilterable = getDateFilterable(fieldData);
                            Date submittedBeforeDate = DateUtil.convertStringToRoundedDate(selections[1], true,
                                    request, false);
                            filters.add(DateFilter.newBeforeFilter(dateFilterable, submittedBeforeDate));
                        }
                    } catch (java.text.ParseException e) {
                        errors.add("DateFieldRangeTo(" + fieldData.getId() + ")", new ActionMessage("errors.dateformat"));
                    }

                }
            }

        }
        // Set even when no fields were selected, so the page always finds the map.
        request.setAttribute("userFieldValueMap", userFieldValueMap);
    }

    /**
     * Resolves the filterable by member name for multiselect and user fields and returns null for
     * other types. An unknown member name becomes a system failure, not a FilterException.
     */
    private MultiselectFilterable getMultiselectFilterable(FieldDO fieldDO) {
        DocumentDetailListFilter documentFilterables = new DocumentDetailListFilter();

        if (fieldDO.getFieldDisplayType().getValue().equals(FieldDisplayType.MULTISELECT.getValue())
                || fieldDO.getFieldDisplayType().getValue().equals(FieldDisplayType.USER.getValue())) {
            try {
                return documentFilterables.getMultiselectFilterable(fieldDO.getMemberName());
            } catch (NoSuchFilterException e) {
                throw new SfSystemException(e);
            }
        }
        return null;

    }

    /**
     * Same lookup for date fields: null for other display types, and a system failure when no date
     * filterable matches the member name.
     */
    private DateFilterable getDateFilterable(FieldDO fieldDO) {

        DocumentDetailListFilter documentFilterables = new DocumentDetailListFilter();

        if (fieldDO.getFieldDisplayType().getValue().equals(FieldDisplayType.DATE.getValue())) {
            try {

                return documentFilterables.getDateFilterable(fieldDO.getMemberName());
            } catch (NoSuchFilterException e) {
                throw new SfSystemException(e);
            }
        }
        return null;

    }

    /**
     * Finds the filterable for a dropdown field by reflection. It uses the member name, or the
     * field name when there is no member name, upper-cases it, and reads the public static field
     * of that name on DocumentDetailListFilter. For example, a member name "category" reads
     * DocumentDetailListFilter.CATEGORY. A missing constant raises FilterException, which
     * addFilters turns into a session message.
     */
    private FieldValueFilterable getFieldValueFilterable(FieldDO fieldDO) throws FilterException {
        String filterFieldName;

        if (fieldDO.getMemberName() != null) {
            filterFieldName = fieldDO.getMemberName();
        } else {
            filterFieldName = fieldDO.getName();
        }
        if (filterFieldName == null) {
            throw new FilterException("fieldName", "invalid field filter name for the selected field: " + fieldDO);
        }

        // Look up the matching filterable constant on DocumentDetailListFilter by name
        Class filterClass = DocumentDetailListFilter.class;
        Field filterableField;
        try {
            // Class.getField finds only public fields, including inherited ones.
            filterableField = filterClass.getField(filterFieldName.toUpperCase());
        } catch (final NoSuchFieldException e) {
            throw new FilterException("fieldName", "Could not find field: " + fieldDO);
        } catch (SecurityException e) {
            throw new SfSystemException(e);
        }

        try {
            // The null receiver works because the looked-up constant is static; the value is then
            // cast to FieldValueFilterable.
            return (FieldValueFilterable) filterableField.get(null);
        } catch (IllegalArgumentException e) {
            throw new SfSystemException(e);
        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Maps each field GUID to a map from value GUID to value text, covering every field, disabled
     * ones included.
     */
    private Map getFieldValueMap(FieldDO[] fields) {
        Map result = new HashMap();
        for (int i = 0; i < fields.length; i++) {
            FieldDO field = fields[i];
            Map fieldValueMap = new HashMap();
            for (int j = 0; j < field.getFieldValues().length; j++) {
                FieldValueDO fieldValueDO = field.getFieldValues()[j];
                fieldValueMap.put(fieldValueDO.getId().getGuid(), fieldValueDO.getValue());
            }
            result.put(field.getId().getGuid(), fieldValueMap);
        }
        return result;
    }

    /**
     * Maps each field GUID to its FieldDO; if a GUID repeats, the later field replaces the earlier
     * one.
     */
    private Map getFieldDOMap(FieldDO[] fields) {
        Map result = new HashMap();
        for (int i = 0; i < fields.length; i++) {
            FieldDO field = fields[i];
            result.put(field.getId().getGuid(), field);
        }
        return result;
    }

    /**
     * Sorts the enabled fields into date fields and selectable fields (dropdown, user and
     * multiselect) for the page; disabled fields and other types are left out. It then loads the
     * project's active releases when the user may view them.
     */
    private void setFieldsListInRequest(HttpServletRequest request, FieldDO[] fields) {
        List fieldList = new ArrayList();
        List dateList = new ArrayList();
        List fileList = new ArrayList();
        boolean reportedInReleasePresent = false;
        boolean resolvedInReleasePresent = false;

        for (int i = 0; i < fields.length; i++) {
            FieldDO field = fields[i];
            if (!field.getIsDisabled()) {
                if (field.getFieldDisplayType().equals(FieldDisplayType.DATE)) {
                    dateList.add(field);
                } else if (field.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)
                        || field.getFieldDisplayType().equals(FieldDisplayType.USER)
                        || field.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT)) {
                    fieldList.add(field);
                }
            }
        }

        request.setAttribute("datefields", dateList);
        request.setAttribute("fields", fieldList);

        // The flag defaults to FALSE, so the page hides release choices unless the listing below
        // succeeds.
        request.setAttribute("frsPermission", Boolean.FALSE);
        // The general permission check passes first, but the release service can still deny
        // access; those exceptions leave the flag FALSE and set no release list.
        if ((AccessControl.hasGeneralPermission(request, ReleaseType.CATEGORY_VIEW.VIEW))) {
            try {
                StringFilterable filterable = ReleaseListFilter.STATUS;
                Filter filter = StringFilter.newEqualsFilter(filterable, "active");
                FrsService frs = ServiceUtil.getFrsService();

                DataList<ReleaseRow> list = frs.listProjectReleases(getProjectPath(), filter, true,
                        new UserSessionKey[] { getSessionKey() });
                // TRUE is set only after the list of active releases has been obtained.
                request.setAttribute("frsPermission", Boolean.TRUE);
                request.setAttribute("releaseList", list);
            } catch (RBACPermissionDeniedException e) {
                // Do nothing if user does not have FRS permission.
            } catch (PermissionDeniedException e) {
                // Do nothing if user does not have FRS permission.
            } catch (SearchQuerySyntaxException e) {
                // Ignore; the release list is simply not shown.
            }
        }

    }

    /**
     * Adds a warning under "criteriaMessages" that names a field whose search criteria did not
     * match.
     */
    private void addMessageForMismatchFieldCriteria(ActionMessages actionMessages, String fieldName) {
        actionMessages.add("criteriaMessages", new ActionMessage(
                "warning.search.document.unmatched_field.search_criteria", fieldName));
    }

    /**
     * Adds a warning under "criteriaMessages" with the field name and its unmatched values as the
     * two message arguments.
     */
    private void addMessageForMismatchFieldValueCriteria(ActionMessages actionMessages, String fieldName,
            String fieldValues) {
        actionMessages.add("criteriaMessages", new ActionMessage(
                "warning.search.document.unmatched_values.search_criteria", new Object[] { fieldName, fieldValues }));
    }

    /**
     * Applies the date filters and then the custom-field filters to the shared combiner. It
     * returns true only when custom-field processing threw FilterException; date parse problems
     * appear only in errors, so the caller has to check both. Filters added before a failure stay
     * in the combiner but are not used, since the search is skipped.
     */
    private boolean addFilters(HttpServletRequest request, SearchDocumentsForm docForm, ActionErrors errors,
            FilterCombiner filters, Map fieldMap, Map fieldDOMap) {
        boolean hasErrors = false;
        // Add date range filters.
        addFiltersForDate(docForm, filters, errors, request);

        // Add filters for flexFields
        try {
            addFiltersForFlexFields(docForm, fieldMap, fieldDOMap, filters, request, errors);
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(request, "error.search.document.invalid_document_filter");
            hasErrors = true;
        }
        return hasErrors;

    }

}
