/*
 * Builds the database queries behind an artifact's audit list and audit history. getAuditList runs
 * two queries for one object. The first fetches its audit entries, ordered by dateCreated then
 * transactionId; the second fetches their property changes, ordered by propertyName.
 * addAuditChanges then groups the changes by audit entry id and attaches them to each entry row.
 * The history methods return queries without running them.
 * getBasicAuditHistoryQueryWithoutSelectElements declares the members, the left join from entries
 * to changes and the filters, and getAuditHistory or getAuditHistoryEntriesCountQuery adds either
 * row columns or a count on top. getAuditHistoryAssocationQuery is a separate query over several
 * object ids, limited to relationship create and delete changes.
 */
package com.jalvinex.sf.server.apps.sfmain.auditing;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.AuditChangeFields;
import com.jalvinex.sf.server.fields.sfmain.AuditEntryFields;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditChangeList;
import com.jalvinex.sf.server.services.auditing.AuditChangeRow;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditHistoryListFilter;
import com.jalvinex.sf.server.services.auditing.AuditList;
import com.jalvinex.sf.server.services.auditing.AuditRow;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queries for obtaining the data needed to populate the audit list and
 * the audit history.
 *
 */
public class ListAuditTrailQuery {


    /**
     * Property names removed from the history query when an artifact token is given, each as its
     * own NOT_EQUALS clause on propertyName.
     */
    private static final String[] EXCLUDE_PROPERTIES = new String[] {"$create", "$delete", "monitoring", "$cloned"};

    /**
     * Removed only when excludeAttachment is true and an artifact token is given. The two-argument
     * getAuditHistory and the count query always pass true.
     */
    private static final String[] EXCLUDE_ATTACHMENT_PROPERTIES = new String[] {"$add_attachment"
            , "$delete_attachment"};
            
    /**
     * Property names that addAuditChanges treats as folder changes: they skip the name sort and
     * are placed ahead of every other change of the same entry. Entries are compared with
     * AuditChange.getPropertyName().
     */
    private static final Set FOLDER_TYPES = new HashSet();
    static {
        FOLDER_TYPES.add("projectId");
        FOLDER_TYPES.add("folderId");
        FOLDER_TYPES.add("parentFolderId");
    }


    /**
     * Construct the query for the audit list. The query obtains all the data
     * necessary to fill an AuditList
     */
    public static AuditList getAuditList(ObjectKey enablerEntityToken, boolean showDerivedChanges) {
        AuditEntryFields auditEntryFields = new AuditEntryFields();
        Query query = AuditList.getBaseQuery(auditEntryFields);
        // Only entries whose objectId equals the token's guid; the change query below uses the
        // same restriction, so both result sets describe the same object.
        query.addWhere(new EqualityClause(query.getFieldElement("objectId"),
                EqualityClause.EQUALS, enablerEntityToken.getGuid()));
        // dateCreated is the main sort key and transactionId breaks ties, both with the same
        // direction argument 1.
        query.addOrderByColumn(query.getFieldElement("dateCreated"),
                1);
        query.addOrderByColumn(query.getFieldElement("transactionId"),
                1);

        // Derived changes are dropped unless the caller asks for them. Status values are compared
        // as the string form of the enum's numeric value.
        if ( !showDerivedChanges ) {
            query.addWhere(new EqualityClause(query.getFieldElement("changeStatus"),
                    EqualityClause.NOT_EQUALS, String.valueOf(AuditChangeStatus.DERIVED.getValue())));
        }

        // SET_RANK entries and removeUser operations are always dropped from the entry list,
        // whatever showDerivedChanges says.
        query.addWhere(new EqualityClause(query.getFieldElement("changeStatus"),
                EqualityClause.NOT_EQUALS, String.valueOf(AuditChangeStatus.SET_RANK.getValue())));
        query.addWhere(new EqualityClause(query.getFieldElement("operation"),
                EqualityClause.NOT_EQUALS, "removeUser"));
        // Runs the entry query; the rows of this AuditList are the only ones that later receive
        // changes.
        AuditList auditList = (AuditList)query.execute(new AuditList());

        /* add the property changes */
        AuditChangeFields auditChangeFields = new AuditChangeFields();
        // The change query repeats the objectId and changeStatus rules but has no operation rule.
        // Changes whose entry was removed by the removeUser clause are fetched, but never
        // attached, because addAuditChanges walks only the rows of auditList.
        query = AuditChangeList.getBaseQuery(auditChangeFields);
        query.addWhere(new EqualityClause(query.getFieldElement("objectId"),
                EqualityClause.EQUALS, enablerEntityToken.getGuid()));
        if ( !showDerivedChanges ) {
            query.addWhere(new EqualityClause(query.getFieldElement("changeStatus"),
                    EqualityClause.NOT_EQUALS, String.valueOf(AuditChangeStatus.DERIVED.getValue())));
        }
        query.addWhere(new EqualityClause(query.getFieldElement("changeStatus"),
                EqualityClause.NOT_EQUALS, String.valueOf(AuditChangeStatus.SET_RANK.getValue())));
        // Folder changes keep this propertyName order; the other changes are sorted by name again
        // in addAuditChanges.
        query.addOrderByColumn(query.getFieldElement("propertyName"));
        AuditChangeList auditChangeList = (AuditChangeList)query.execute(new AuditChangeList());
        addAuditChanges(auditList, auditChangeList);
        return auditList;
    }

    /**
     * Groups changes into two maps keyed by audit entry id, one for folder properties and one for
     * the rest, each holding a list per entry. It then gives every entry row that has any changes
     * one array: folder changes first, then the other changes sorted by property name.
     */
    private static void addAuditChanges(AuditList auditList, AuditChangeList auditChangeList) {
        Map auditChangeMap = new HashMap();
        Map auditFolderChangeMap = new HashMap();
        for (Iterator auditChangeIt = auditChangeList.iterator(); auditChangeIt.hasNext();) {
            AuditChangeRow auditChangeRow = (AuditChangeRow)auditChangeIt.next();
            AuditChange auditChange = getAuditChangeData(auditChangeRow);
            // Routing depends only on the property name, so projectId, folderId and parentFolderId
            // changes go to the folder map and every other name goes to the general map.
            if (FOLDER_TYPES.contains(auditChange.getPropertyName())) {
                if (auditFolderChangeMap.containsKey(auditChangeRow.getAuditEntryId())) {
                    List values = (ArrayList)auditFolderChangeMap.get(auditChangeRow.getAuditEntryId());
                    values.add(auditChange);
                } else {
                    List values = new ArrayList();
                    values.add(auditChange);
                    auditFolderChangeMap.put(auditChangeRow.getAuditEntryId(), values);
                }
            }
            else {
               if (auditChangeMap.containsKey(auditChangeRow.getAuditEntryId())) {
                  List values = (ArrayList)auditChangeMap.get(auditChangeRow.getAuditEntryId());
                  values.add(auditChange);
               } else {
                  List values = new ArrayList();
                  values.add(auditChange);
                  auditChangeMap.put(auditChangeRow.getAuditEntryId(), values);
               }
            }
        }
        for (Iterator auditIt = auditList.iterator(); auditIt.hasNext();) {
            AuditRow auditRow = (AuditRow)auditIt.next();
            GuidKey auditEntryId = auditRow.getId();
            // Rows with no change in either map are skipped, and setAuditingChanges is not called
            // for them.
            if ( !auditChangeMap.containsKey(auditEntryId) &&
                !auditFolderChangeMap.containsKey(auditEntryId)) {
                continue;
            }
            // The folder list is the base, so folder changes lead the array; when an entry has no
            // folder changes an empty list is used instead.
            List auditChangeList1 = (ArrayList)auditFolderChangeMap.get(auditEntryId);
            if (auditChangeList1 == null) {
                auditChangeList1 = new ArrayList();
            }
            List auditChanges = (ArrayList)auditChangeMap.get(auditEntryId);
            if (auditChanges != null) {
                // Sorts by property name with String.compareTo. Example: changes title, status,
                // assignedTo plus a folderId change give the array [folderId, assignedTo, status,
                // title].
                Collections.sort(auditChanges, new Comparator<Object>() {
                    public int compare(Object object1, Object object2) {
                        return ((AuditChange)object1).getPropertyName().compareTo(((AuditChange)object2).getPropertyName());
                    }
                });
                auditChangeList1.addAll(auditChanges);
            }
            // The array is built fresh from the combined list and replaces the row's changes.
            auditRow.setAuditingChanges((AuditChange[])auditChangeList1.toArray(new AuditChange[0]));
        }
    }

    private static AuditChange getAuditChangeData(AuditChangeRow auditChangeRow) {
        // Converts one change row into an AuditChange, unboxing the flex-field flag and resolving
        // the stored property type through AuditingPropertyType.lookup.
        return new AuditChange(auditChangeRow.getPropertyName(), auditChangeRow.getFlexField().booleanValue(),
                    AuditingPropertyType.lookup(auditChangeRow.getPropertyType()), auditChangeRow.getOldValue(),
                    auditChangeRow.getNewValue());
    }

    /**
     * Construct the query for the audit history.
     */
    public static Query getAuditHistory(ObjectKey artifactToken, Filter quickFilter) throws SearchQuerySyntaxException {
        // Attachment property changes are excluded by default.
        return getAuditHistory(artifactToken, quickFilter, true);
    }

    public static Query getAuditHistory(ObjectKey artifactToken, Filter quickFilter, boolean excludeAttachment)
            throws SearchQuerySyntaxException {
        // The base query has members and filters but no select list, so every column the history
        // rows need is selected here under the aliases registered in the base query.
        Query query = getBasicAuditHistoryQueryWithoutSelectElements(artifactToken, quickFilter,
                excludeAttachment);
        query.addSelect(query.getFieldElement("objectId"));
        query.addSelect(query.getFieldElement("transactionId"));
        query.addSelect(query.getFieldElement("operation"));
        query.addSelect(query.getFieldElement("createdBy"));
        query.addSelect(query.getFieldElement("creatorFullName"));
        query.addSelect(query.getFieldElement("dateCreated"));
        query.addSelect(query.getFieldElement("propertyName"));
        query.addSelect(query.getFieldElement("propertyType"));
        query.addSelect(query.getFieldElement("oldValue"));
        query.addSelect(query.getFieldElement("newValue"));
        query.addSelect(query.getFieldElement("flexField"));
        // Oldest changes come first.
        query.addOrderByColumn(query.getFieldElement("dateCreated"), 1);
        return query;
    }

    public static Query getAuditHistoryEntriesCountQuery(ObjectKey artifactToken, Filter quickFilter)
            throws SearchQuerySyntaxException {
        // Counts the same rows that getAuditHistory returns with the default attachment exclusion,
        // by adding a COUNT over dateCreated aliased "count". No ordering is added because only
        // the total is needed.
        Query query = getBasicAuditHistoryQueryWithoutSelectElements(artifactToken,
                quickFilter, true);
        FieldElement countElement = query.addOperator(Aggregators.COUNT,
                query.getFieldElement("dateCreated"), "count");
        query.addSelect(countElement);
        return query;
    }

    /**
     * Registers members under fixed aliases that callers look up with getFieldElement, so renaming
     * an alias here breaks the select lists in getAuditHistory and the count query. Adds no select
     * elements itself. A null artifactToken means entries for every object, with no property
     * exclusions and no attachment widening of the quick filter. quickFilter must be null or a
     * FilterCombiner, because of the casts below.
     */
    public static Query getBasicAuditHistoryQueryWithoutSelectElements(ObjectKey artifactToken, Filter quickFilter,
                                                                       boolean excludeAttachment)
            throws SearchQuerySyntaxException {
        AuditEntryFields auditEntryFields = new AuditEntryFields();
        AuditChangeFields auditChangeFields = new AuditChangeFields();
        Query query = new Query();

        /* select values */
        FieldElement auditEntryId = query.addMember(auditEntryFields.id(), "id");
        FieldElement objectId = query.addMember(auditEntryFields.objectId(), "objectId");
        query.addMember(auditEntryFields.transactionId(), "transactionId");
        query.addMember(auditEntryFields.operation(), "operation");
        query.addMember(auditEntryFields.changeStatus(), "changeStatus");
        FieldElement propertyName = query.addMember(auditChangeFields.propertyName(), "propertyName");
        query.addMember(auditChangeFields.propertyType(), "propertyType");
        query.addMember(auditChangeFields.oldValue(), "oldValue");
        query.addMember(auditChangeFields.newValue(), "newValue");
        query.addMember(auditChangeFields.flexField(), "flexField");

        /*
         * connect the audit entry with the audit changes association to get the
         * associated changes for all changes
         */
        query.addMember(auditEntryFields.userCreatedBy().username(), "createdBy");
        query.addMember(auditEntryFields.userCreatedBy().fullName(), "creatorFullName");
        query.addMember(auditEntryFields.dateCreated(), "dateCreated");
        FieldElement fkAuditEntry = query.addMember(auditChangeFields.auditEntry().id(), "auditEntryId");
        // Joins each audit entry to its changes by matching the entry id with the change's
        // auditEntry id. The same equality is also attached to the join clause itself.
        LeftJoinClause outerClause = new LeftJoinClause(auditEntryId, fkAuditEntry);
        outerClause.addWhere(new EqualityClause(fkAuditEntry, EqualityClause.EQUALS, auditEntryId));
        // Without a token there is no object restriction at all.
        if (artifactToken != null) {
            query.addWhere(new EqualityClause(objectId, EqualityClause.EQUALS, artifactToken.getGuid()));
        }

        // The exclusion array always has four entries, so in practice only the token decides
        // whether these clauses are added.
        if (EXCLUDE_PROPERTIES.length > 0 && artifactToken != null) {
            for (int i = 0; i < EXCLUDE_PROPERTIES.length; i++) {
                String excludeProperty = EXCLUDE_PROPERTIES[i];
                query.addWhere(new EqualityClause(propertyName, EqualityClause.NOT_EQUALS, excludeProperty));
            }
        }
        if (excludeAttachment && artifactToken != null) {
            for (int i = 0; i < EXCLUDE_ATTACHMENT_PROPERTIES.length; i++) {
                String excludeProperty = EXCLUDE_ATTACHMENT_PROPERTIES[i];
                query.addWhere(new EqualityClause(propertyName, EqualityClause.NOT_EQUALS, excludeProperty));
            }
        }
        // The join clause goes into the where list after the exclusion clauses.
        query.addWhere(outerClause);
        // An empty combiner counts as no filter. With a token, the quick filter is ORed with
        // "property name ends with _attachment", so attachment changes pass whatever the filter
        // says. Example: a filter matching only status changes still returns $add_attachment rows
        // when excludeAttachment is false.
        if (quickFilter != null && ((FilterCombiner) quickFilter).size() != 0 && artifactToken != null) {
            Filter end = StringFilter.newEndsWithFilter(AuditHistoryListFilter.PROPERTY_NAME, "_attachment");
            Filter newQuickFilter = new FilterOrCombiner(new Filter[] {quickFilter, end});
            query.addFilter(newQuickFilter);
        }
        else if (quickFilter != null && ((FilterCombiner) quickFilter).size() != 0 && artifactToken == null) {
            query.addFilter(quickFilter);
        }
        return query;
    }

    /**
     * Builds a history query over every object whose id is among enablerTokens. It keeps only
     * changes that record a relationship being created or deleted, orders them by dateCreated and
     * selects the same columns as getAuditHistory.
     */
    public static Query getAuditHistoryAssocationQuery(String[] enablerTokens,
                                                       Filter quickFilter) throws SearchQuerySyntaxException {

        AuditEntryFields auditEntryFields = new AuditEntryFields();
        AuditChangeFields auditChangeFields = new AuditChangeFields();
        Query query = new Query();

        /* again select the entries and their values */
        FieldElement auditEntryId = query.addMember(auditEntryFields.id(), "id");
        FieldElement objectId = query.addMember(auditEntryFields.objectId(), "objectId");
        FieldElement xtnId = query.addMember(auditEntryFields.transactionId(), "transactionId");
        FieldElement operation = query.addMember(auditEntryFields.operation(), "operation");
        FieldElement propertyName = query.addMember(auditChangeFields.propertyName(), "propertyName");
        FieldElement propertyType = query.addMember(auditChangeFields.propertyType(), "propertyType");
        FieldElement oldValue = query.addMember(auditChangeFields.oldValue(), "oldValue");
        FieldElement newValue = query.addMember(auditChangeFields.newValue(), "newValue");
        FieldElement isFlexField = query.addMember(auditChangeFields.flexField(), "flexField");

        /*
         * connect the audit entry with the audit changes association to get the
         * associated changes for all changes
         */
        FieldElement userCreatedBy = query.addMember(auditEntryFields.userCreatedBy().username(), "createdBy");
        FieldElement userCreatorFullName = query.addMember(auditEntryFields.userCreatedBy().fullName(),
                "creatorFullName");
        FieldElement dateCreated = query.addMember(auditEntryFields.dateCreated(), "dateCreated");
        FieldElement fkAuditEntry = query.addMember(auditChangeFields.auditEntry().id(), "auditEntryId");
        LeftJoinClause outerClause = new LeftJoinClause(auditEntryId, fkAuditEntry);
        query.addWhere(outerClause);
        // Restricts objectId to the given token strings.
        query.addWhere(new InClause(objectId, enablerTokens));
        // The where clause here is (propertyName = $create AND propertyType = RelationshipKey) OR
        // (propertyName = $delete AND propertyType = RelationshipKey).
        AndCombiner newPropertyChanges = new AndCombiner();
        newPropertyChanges.add(new EqualityClause(propertyName, EqualityClause.EQUALS, "$create"));
        newPropertyChanges.add(new EqualityClause(propertyType, EqualityClause.EQUALS, "RelationshipKey"));
        AndCombiner removedPropertyChanges = new AndCombiner();
        removedPropertyChanges.add(new EqualityClause(propertyName, EqualityClause.EQUALS, "$delete"));
        removedPropertyChanges.add(new EqualityClause(propertyType, EqualityClause.EQUALS, "RelationshipKey"));
        OrCombiner propertyChanges = new OrCombiner();
        propertyChanges.add(newPropertyChanges);
        propertyChanges.add(removedPropertyChanges);
        query.addWhere(propertyChanges);

        query.addOrderByColumn(dateCreated, 1);

        /*
         * populate the audit history rows
         */
        query.addSelect(objectId);
        query.addSelect(xtnId);
        query.addSelect(operation);
        query.addSelect(userCreatedBy);
        query.addSelect(userCreatorFullName);
        query.addSelect(dateCreated);
        query.addSelect(propertyName);
        query.addSelect(propertyType);
        query.addSelect(oldValue);
        query.addSelect(newValue);
        query.addSelect(isFlexField);
        // The quick filter is widened with an OR: a row also passes when its new or old value
        // starts with "reln", so those changes stay visible whatever the filter matches.
        if (quickFilter != null && ((FilterCombiner) quickFilter).size() != 0) {
            Filter newQuickFilter1 = StringFilter.newStartsWithFilter(AuditHistoryListFilter.NEW_VALUE,
                    "reln");
            Filter oldQuickFilter1 = StringFilter.newStartsWithFilter(AuditHistoryListFilter.OLD_VALUE,
                    "reln");
            Filter newQuickFilter2 = new FilterOrCombiner(new Filter[] {quickFilter, newQuickFilter1,
                    oldQuickFilter1});
            query.addFilter(newQuickFilter2);
        }
        return query;
    }
}
