/*
 * Loads the stored criteria of saved searches and attaches them to search detail rows as those
 * rows pass through this post-processor. The constructor runs a single query for every criterion
 * row (name plus a string, date or boolean value) of searches of the given type, either in one
 * tracker folder or in any non-deleted folder of the project. populateValues then groups the
 * results by search guid and field name into mFieldCriteriaValues. protectedProcessRow reads that
 * map for each row's search id and sets the row's criteria as a ValueMap. The constructor must
 * therefore finish before any row is processed.
 */
package com.jalvinex.sf.server.apps.search;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.search.SearchOrFilterFieldFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.search.SearchOrFilterDetailRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchOrFilterDetailListPostProcessor extends AbstractPostProcessor {

    /**
     * Maps a search guid to a map from criterion field name to the values stored for it. It starts
     * empty and is replaced only when the constructor's query returns at least one row.
     */
    private Map<String, Map<String, List<Serializable>>> mFieldCriteriaValues = new HashMap<String, Map<String, List<Serializable>>>();

    /**
     * Criteria fields that are very likely to be boolean
     */
    private static final Set<String> BOOLEAN_CRITERIA = new HashSet<String>();

    static {
        // A boolean criterion value is kept only when the field name is in this set. A row whose
        // only value is a boolean for any other name is recorded as "" instead.
        BOOLEAN_CRITERIA.add("inAttachments");
        BOOLEAN_CRITERIA.add("inComments");
        BOOLEAN_CRITERIA.add("inAllTextFields");
        BOOLEAN_CRITERIA.add("inDescription");
        BOOLEAN_CRITERIA.add("inTitle");
        BOOLEAN_CRITERIA.add("planningFolderRecursion");
        BOOLEAN_CRITERIA.add("teamRecursion");
    }

    /**
     * Builds and runs the criteria query right away, so every row processed later reads from a map
     * filled at construction time.
     */
    public SearchOrFilterDetailListPostProcessor(UserKey userId, FolderKey trackerId, ProjectPath projectPath,
                                                 String type, boolean showCurrentLevelOnly) {

        // Any type other than "public_search" or "search" is rejected here, before any query is
        // built.
        if (!"public_search".equals(type) && !"search".equals(type)) {
            throw new SfSystemException("search or filter type unsupported for this operation");
        }

        final Query fieldCriteriaQuery = new Query();

        final SearchOrFilterFieldFields fieldFields = new SearchOrFilterFieldFields();
        final FieldElement folderIdField = fieldCriteriaQuery.addMember(fieldFields.searchOrFilterId().folderId(), "folderId");
        final FieldElement searchIdField = fieldCriteriaQuery.addMember(fieldFields.searchOrFilterId().id(), "id");
        final FieldElement fieldNameField = fieldCriteriaQuery.addMember(fieldFields.name(), "name");
        final FieldElement fieldStringValueField = fieldCriteriaQuery.addMember(fieldFields.stringValue(), "stringValue");
        final FieldElement fieldDateValueField = fieldCriteriaQuery.addMember(fieldFields.dateValue(), "dateValue");
        final FieldElement fieldBooleanValueField = fieldCriteriaQuery.addMember(fieldFields.booleanValue(), "booleanValue");
        final FieldElement searchTypeField = fieldCriteriaQuery.addMember(fieldFields.searchOrFilterId().type(), "type");
        final FieldElement userIdField = fieldCriteriaQuery.addMember(fieldFields.searchOrFilterId().userId().id(), "createdByUserId");

        // With showCurrentLevelOnly, only criteria stored on trackerId's folder are read, and
        // projectPath is unused. Otherwise trackerId is unused, and criteria come from any folder
        // in projectPath whose deleted flag is false.
        if (showCurrentLevelOnly) {
            fieldCriteriaQuery.addWhere(new EqualityClause(folderIdField, EqualityClause.EQUALS, trackerId.getGuid()));
        } else {
            final FolderFields folderFields = new FolderFields();
            final FieldElement folderIdElement = fieldCriteriaQuery.addMember(folderFields.id(), "folder_id");
            final FieldElement projectPathElement = fieldCriteriaQuery.addMember(folderFields.project().path(), "projectPathString");
            final FieldElement isFolderDeletedElement = fieldCriteriaQuery.addMember(folderFields.deleted(), "deleted");

            // Equating the criterion's folder id with the folder table's id is what joins the two
            // tables, so the project path and deleted conditions apply to the criterion's own
            // folder.
            fieldCriteriaQuery.addWhere(new EqualityClause(folderIdField, EqualityClause.EQUALS, folderIdElement));
            fieldCriteriaQuery.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, projectPath.getPathString()));
            fieldCriteriaQuery.addWhere(new EqualityClause(isFolderDeletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        }
        fieldCriteriaQuery.addWhere(new EqualityClause(searchTypeField, EqualityClause.EQUALS, type));
        // Private searches are limited to the requesting user's own searches. For "public_search",
        // searches by every creator are returned.
        if ("search".equals(type)) {
            fieldCriteriaQuery.addWhere(new EqualityClause(userIdField, EqualityClause.EQUALS, userId.getGuid()));
        }

        // The select order fixes the Object[] positions that populateValues casts: 0 folder id, 1
        // search key, 2 name, 3 string, 4 date, 5 boolean. Reordering these lines breaks those
        // casts.
        fieldCriteriaQuery.addSelect(folderIdField);
        fieldCriteriaQuery.addSelect(searchIdField);
        fieldCriteriaQuery.addSelect(fieldNameField);
        fieldCriteriaQuery.addSelect(fieldStringValueField);
        fieldCriteriaQuery.addSelect(fieldDateValueField);
        fieldCriteriaQuery.addSelect(fieldBooleanValueField);

        final List fieldCriteriaFields = fieldCriteriaQuery.selectMultiple(null);

        // A null or empty result leaves the map empty, so each row later gets an empty criteria
        // map rather than an error.
        if (fieldCriteriaFields != null && fieldCriteriaFields.size() != 0) {
            mFieldCriteriaValues = populateValues(fieldCriteriaFields);
        }
    }

    /**
     * Expects each list element to be an Object[] in the select order of the constructor. Rows
     * with the same search and field name are appended to one list in the order the query returns
     * them.
     */
    private static Map<String, Map<String, List<Serializable>>> populateValues(final List criteriaFieldValuesList) {

        final Map<String, Map<String, List<Serializable>>> fieldCriteriaValueMap = new HashMap<String, Map<String, List<Serializable>>>();

        for (final Object aCriteriaFieldValuesList : criteriaFieldValuesList) {
            final Object[] criteriaFieldValues = (Object[]) aCriteriaFieldValuesList;
            // The guid of the search key becomes the outer map key. protectedProcessRow looks rows
            // up by the same guid.
            final String searchId = ((SearchOrFilterKey) criteriaFieldValues[1]).getGuid();
            final String fieldName = (String) criteriaFieldValues[2];
            final String fieldStringValue = (String) criteriaFieldValues[3];
            final Date fieldDateValue = (Date) criteriaFieldValues[4];
            final Boolean fieldBooleanValue = (Boolean) criteriaFieldValues[5];
            // populate the map
            Map<String, List<Serializable>> valuesMap = fieldCriteriaValueMap.get(searchId);
            if (valuesMap == null) {
                valuesMap = new HashMap<String, List<Serializable>>();
                fieldCriteriaValueMap.put(searchId, valuesMap);
            }
            List<Serializable> values = valuesMap.get(fieldName);
            if (values == null) {
                values = new ArrayList<Serializable>();
                valuesMap.put(fieldName, values);
            }

            // The first match wins: a non-empty string, then a date, then a boolean for a listed
            // name, and otherwise "". For example, name "inTitle" with only TRUE set adds
            // Boolean.TRUE, while name "status" with only TRUE set adds "".
            if (!StringUtil.isEmpty(fieldStringValue)) {
                values.add(fieldStringValue);
            } else if (fieldDateValue != null) {
                values.add(fieldDateValue);
            } else if (fieldBooleanValue != null && BOOLEAN_CRITERIA.contains(fieldName)) {
                values.add(fieldBooleanValue);
            } else {
                values.add("");
            }

        }

        return fieldCriteriaValueMap;

    }

    /**
     * Always returns true once the row's criteria are set. A search with no stored criteria gets
     * an empty ValueMap.
     */
    public boolean protectedProcessRow(DataRow dataRow) {

        // The cast goes through Object, which compiles regardless of how DataRow and
        // SearchOrFilterDetailRow are related.
        final SearchOrFilterDetailRow searchOrFilterDetailRow = (SearchOrFilterDetailRow) (Object) dataRow;

        if (mFieldCriteriaValues == null) {
            throw new SfSystemException("invalid search: no criteria");
        } else {
            // getOrDefault supplies an empty map for searches that had no criterion rows, so the
            // loop below simply does nothing for them.
            final Map<String, List<Serializable>> criteriaValuesMap = mFieldCriteriaValues.getOrDefault(searchOrFilterDetailRow.getId().getGuid(),
                    new HashMap<String, List<Serializable>>());
            final ValueMap criteriaValueMap = new ValueMap("; ");
            for (String fieldName : criteriaValuesMap.keySet()) {
                final List<Serializable> values = criteriaValuesMap.get(fieldName);
                if (values == null) {
                    criteriaValueMap.putValues(fieldName, new String[0]);
                } else {
                    try {
                        // Converting to String[] throws ArrayStoreException if the list holds a
                        // Date or Boolean. The fallbacks then try Boolean[], and after that
                        // Date[], and store those arrays with put instead of putValues. A list of
                        // all Booleans therefore ends up as a Boolean[].
                        criteriaValueMap.putValues(fieldName, values.toArray(new String[0]));
                    } catch (Exception e) {
                        try {
                            criteriaValueMap.put(fieldName, values.toArray(new Boolean[0]));
                        } catch (Exception f) {
                            criteriaValueMap.put(fieldName, values.toArray(new Date[0]));
                        }
                    }
                }
            }

            // Replaces whatever criteria the row carried before with the map built from the
            // preloaded values.
            searchOrFilterDetailRow.setCriteriaField(criteriaValueMap);
        }
        return true;
    }

}
