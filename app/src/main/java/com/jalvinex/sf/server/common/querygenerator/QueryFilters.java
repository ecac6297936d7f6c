/*
 * Turns a tree of filters into the where conditions of a query, resolving each filter's field name
 * to a member of that query. The package-private entry point hands off to a private recursive
 * dispatcher that picks a case by the filter's class; combiners recurse into their children and
 * pass themselves down as the parent, which only the search case reads. Contains, starts-with and
 * ends-with matches, and search words, lower-case both the column and the pattern through like.
 * Search asks the search service for matching ids, and multiselect filters build subqueries over a
 * multiselect value table. All members are static and keep no state between calls.
 */
package com.jalvinex.sf.server.common.querygenerator;

import com.jalvinex.sf.common.filter.ArtifactMultiselectFilter;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.DocumentMultiselectFilter;
import com.jalvinex.sf.common.filter.FieldValueFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.ObjectTypeFilter;
import com.jalvinex.sf.common.filter.SearchFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.BetweenClause;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.querygenerator.element.OperatorElement;
import com.jalvinex.sf.server.fields.docman.DocumentMultiSelectFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactMultiselectFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.search.SearchException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Turns filters into conditions of a query. A filter names its field by the alias of a member of
 * the query. Text matches (contains, starts with, ends with, search) ignore case.
 */
final class QueryFilters {

    /** Alias of the member holding the id of the listed objects. */
    private static final String ID_ALIAS = "id";

    /** Marks the "no user" choice of a user field filter; followed by the field id. */
    private static final String NONE_WITH_FIELD_ID = "-noneID-";

    /**
     * Value type of the multiselect rows that hold users; multiselect requires it when the filter
     * has a field key.
     */
    private static final String USER_VALUE_TYPE = "sfuser";

    /**
     * Value type of the other multiselect rows, required when the filter has no field key.
     */
    private static final String FIELD_VALUE_TYPE = "field_value";

    private QueryFilters() {
    }

    /**
     * @param query the query the filter restricts
     * @param filter the filter
     * @return the condition the rows must meet
     */
    static WhereElement toWhereElement(Query query, Filter filter) {
        // A top-level filter has no enclosing combiner, so a search in it uses the "id" member and
        // only its own comment and attachment flags.
        return toWhereElement(query, filter, null);
    }

    /**
     * @param filter a filter that is not a combiner
     * @return the name of the field it filters on
     */
    static String getFieldName(Filter filter) {
        // The types are tested in the same order as in toWhereElement; a FilterCombiner matches
        // none of them, so passing one ends in the QueryException below.
        if (filter instanceof StringFilter) {
            return ((StringFilter) filter).getTarget().getFieldName();
        }
        if (filter instanceof FieldValueFilter) {
            return ((FieldValueFilter) filter).getTarget().getFieldName();
        }
        if (filter instanceof DateFilter) {
            return ((DateFilter) filter).getTarget().getFieldName();
        }
        if (filter instanceof NumericFilter) {
            return ((NumericFilter) filter).getTarget().getFieldName();
        }
        if (filter instanceof BooleanFilter) {
            return ((BooleanFilter) filter).getTarget().getFieldName();
        }
        if (filter instanceof ObjectTypeFilter) {
            return ((ObjectTypeFilter) filter).getTarget().getFieldName();
        }
        if (filter instanceof SearchFilter) {
            return ((SearchFilter) filter).getTarget().getFieldName();
        }
        if (filter instanceof ArtifactMultiselectFilter) {
            return ((ArtifactMultiselectFilter) filter).getTarget().getFieldName();
        }
        if (filter instanceof DocumentMultiselectFilter) {
            return ((DocumentMultiselectFilter) filter).getTarget().getFieldName();
        }
        throw new QueryException("Unsupported filter " + filter.getClass().getName());
    }

    /**
     * parent is the nearest enclosing combiner, or null at the top; only search reads it.
     */
    private static WhereElement toWhereElement(Query query, Filter filter, FilterCombiner parent) {
        // Combiners are tested first so that their children are converted recursively, each with
        // this combiner as its parent.
        if (filter instanceof FilterCombiner) {
            return combine(query, (FilterCombiner) filter, parent);
        }
        if (filter instanceof StringFilter) {
            StringFilter stringFilter = (StringFilter) filter;
            return compareText(query.getFieldElement(getFieldName(filter)),
                stringFilter.getOperation(), stringFilter.getMatch());
        }
        if (filter instanceof FieldValueFilter) {
            FieldValueFilter valueFilter = (FieldValueFilter) filter;
            return compareText(query.getFieldElement(getFieldName(filter)),
                valueFilter.getOperation(), valueFilter.getMatch());
        }
        if (filter instanceof DateFilter) {
            return compareDate(query, (DateFilter) filter);
        }
        if (filter instanceof NumericFilter) {
            return compareNumber(query, (NumericFilter) filter);
        }
        if (filter instanceof BooleanFilter) {
            BooleanFilter booleanFilter = (BooleanFilter) filter;
            return new EqualityClause(query.getFieldElement(getFieldName(filter)),
                EqualityClause.EQUALS, booleanFilter.getValue());
        }
        if (filter instanceof ObjectTypeFilter) {
            ObjectTypeFilter typeFilter = (ObjectTypeFilter) filter;
            // The match must be an array, or the cast throws ClassCastException.
            return new InClause(query.getFieldElement(getFieldName(filter)),
                (Object[]) typeFilter.getMatch());
        }
        if (filter instanceof SearchFilter) {
            return search(query, (SearchFilter) filter, parent);
        }
        if (filter instanceof ArtifactMultiselectFilter) {
            ArtifactMultiselectFilter multiselect = (ArtifactMultiselectFilter) filter;
            // The fields object supplies the column names of the artifact multiselect table; the
            // document branch below does the same with the document table.
            ArtifactMultiselectFields fields = new ArtifactMultiselectFields();
            return multiselect(query, (String[]) multiselect.getMatch(), multiselect.getFieldKey(),
                fields.artifactId(), fields.valueId(), fields.valueType(), fields.userFieldId());
        }
        if (filter instanceof DocumentMultiselectFilter) {
            DocumentMultiselectFilter multiselect = (DocumentMultiselectFilter) filter;
            DocumentMultiSelectFields fields = new DocumentMultiSelectFields();
            return multiselect(query, (String[]) multiselect.getMatch(), multiselect.getFieldKey(),
                fields.documentId(), fields.valueId(), fields.valueType(), fields.userFieldId());
        }
        throw new QueryException("Unsupported filter " + filter.getClass().getName());
    }

    /**
     * Joins the conditions of the combined filters, and restricts the rows to the projects and
     * folder a combiner's permission parameters name. The permission check itself is left to the
     * access control service.
     */
    private static WhereElement combine(Query query, FilterCombiner combiner, FilterCombiner parent) {
        // Only a FilterOrCombiner joins with OR; any other combiner joins its children with AND.
        WhereCombiner combined = combiner instanceof FilterOrCombiner ? new OrCombiner() : new AndCombiner();
        for (Iterator iterator = combiner.getFilterSet().iterator(); iterator.hasNext();) {
            combined.add(toWhereElement(query, (Filter) iterator.next(), combiner));
        }
        // Rows are restricted only when permission parameters exist and the combiner names a
        // project path member.
        boolean restrict = combiner.hasRBACParameters() && combiner.getProjectPathFilterable() != null;
        if (combined.getWhereSet().isEmpty() && !restrict) {
            // With no child condition and no restriction, the result is an empty AndCombiner, the
            // same value a blank search gives.
            return new AndCombiner();
        }
        // The same test as restrict, so an unrestricted combiner returns its children's
        // combination unchanged.
        if (!combiner.hasRBACParameters() || combiner.getProjectPathFilterable() == null) {
            return combined;
        }
        AndCombiner restricted = new AndCombiner();
        // An empty combination is left out rather than added as an empty group.
        if (!combined.getWhereSet().isEmpty()) {
            restricted.add(combined);
        }
        // Null project paths add no project condition; an empty array adds an OrCombiner with no
        // members.
        ProjectPath[] projectPaths = combiner.getRBACProjectPaths();
        if (projectPaths != null) {
            FieldElement projectPath = query.getFieldElement(combiner.getProjectPathFilterable().getFieldName());
            OrCombiner projects = new OrCombiner();
            for (ProjectPath path : projectPaths) {
                // One equality per permitted project, joined by OR, so a row in any of them
                // passes.
                projects.add(new EqualityClause(projectPath, EqualityClause.EQUALS, path.getProjectPathString()));
            }
            restricted.add(projects);
        }
        FolderPath folderPath = combiner.getRBACFolderPath();
        // The folder restriction needs both a folder path and a folder path member; otherwise it
        // is skipped even when the project one applies.
        if (folderPath != null && combiner.getFolderPathFilterable() != null) {
            FieldElement folder = query.getFieldElement(combiner.getFolderPathFilterable().getFieldName());
            OrCombiner folders = new OrCombiner();
            folders.add(new EqualityClause(folder, EqualityClause.EQUALS, folderPath.getFolderPathString()));
            if (combiner.isRecursive()) {
                // A recursive restriction also matches subfolders by a dotted prefix: for folder
                // "a.b" the pattern "a.b.%" matches "a.b.c" but not "a.bc".
                folders.add(new EqualityClause(folder, EqualityClause.LIKE, folderPath.getFolderPathString() + ".%"));
            }
            restricted.add(folders);
        }
        return restricted;
    }

    /**
     * Compares a text member. The operations are those of StringFilter, which FieldValueFilter
     * shares: 1 contains, 2 starts with, 3 ends with, 4 equals, 5 not equals, 6 in.
     */
    private static WhereElement compareText(FieldElement element, int operation, Object match) {
        // Only contains, starts-with and ends-with go through like and ignore case; EQUALS,
        // NOT_EQUALS and IN compare the match as given.
        switch (operation) {
            case StringFilter.EQUALS:
                return new EqualityClause(element, EqualityClause.EQUALS, match);
            case StringFilter.NOT_EQUALS:
                return new EqualityClause(element, EqualityClause.NOT_EQUALS, match);
            case StringFilter.IN:
                return new InClause(element, (Object[]) match);
            case StringFilter.CONTAINS:
                // For a match "Foo", the pattern is "%Foo%", which like lowers to "%foo%".
                return like(element, "%" + match + "%");
            case StringFilter.STARTS_WITH:
                return like(element, match + "%");
            case StringFilter.ENDS_WITH:
                return like(element, "%" + match);
            default:
                throw new QueryException("Unknown text filter operation " + operation);
        }
    }

    private static WhereElement like(FieldElement element, String pattern) {
        // The column is wrapped in LOWER under its own alias, and the pattern is lowered too, so
        // both sides of the LIKE are in lower case.
        FieldElement lower = new OperatorElement(element.getAlias(), Aggregators.getOperator("LOWER"),
            new Object[] {element});
        return new EqualityClause(lower, EqualityClause.LIKE, pattern.toLowerCase());
    }

    private static WhereElement compareDate(Query query, DateFilter filter) {
        FieldElement element = query.getFieldElement(getFieldName(filter));
        switch (filter.getOperation()) {
            case DateFilter.AFTER:
                // AFTER and BEFORE are inclusive and read only their own bound; BETWEEN and ON
                // both use the two bounds.
                return new EqualityClause(element, EqualityClause.GREATER_THAN_OR_EQUAL, filter.getLowerBound());
            case DateFilter.BEFORE:
                return new EqualityClause(element, EqualityClause.LESS_THAN_OR_EQUAL, filter.getUpperBound());
            case DateFilter.BETWEEN:
            case DateFilter.ON:
                return new BetweenClause(element, filter.getLowerBound(), filter.getUpperBound());
            default:
                throw new QueryException("Unknown date filter operation " + filter.getOperation());
        }
    }

    private static WhereElement compareNumber(Query query, NumericFilter filter) {
        FieldElement element = query.getFieldElement(getFieldName(filter));
        switch (filter.getOperation()) {
            case NumericFilter.EQUAL:
                return new EqualityClause(element, EqualityClause.EQUALS, filter.getValue());
            case NumericFilter.GREATER:
                return new EqualityClause(element, EqualityClause.GREATER_THAN, filter.getValue());
            case NumericFilter.GREATER_EQUAL:
                return new EqualityClause(element, EqualityClause.GREATER_THAN_OR_EQUAL, filter.getValue());
            case NumericFilter.LESS:
                return new EqualityClause(element, EqualityClause.LESS_THAN, filter.getValue());
            case NumericFilter.LESS_EQUAL:
                return new EqualityClause(element, EqualityClause.LESS_THAN_OR_EQUAL, filter.getValue());
            case NumericFilter.BETWEEN:
                // For BETWEEN the lower bound comes from getValue, the value the single
                // comparisons use.
                return new BetweenClause(element, filter.getValue(), filter.getUpperBound());
            case NumericFilter.IN:
                return new InClause(element, filter.getValues());
            default:
                throw new QueryException("Unknown numeric filter operation " + filter.getOperation());
        }
    }

    /**
     * Keeps the rows whose objects the search server finds for the search string (in its query syntax): in the
     * objects themselves, or in their comments or attachments when asked for; a filter on a field of the rows that does
     * not search the objects matches every word in that field. The objects' type is the filter's, or else that of the
     * keys in the id member. A query the server cannot parse fails the query.
     */
    private static WhereElement search(Query query, SearchFilter filter, FilterCombiner parent) {
        String searchString = filter.getSearchString();
        // A null or blank search string gives no condition and never reaches the search service.
        if (searchString == null || searchString.trim().length() == 0) {
            return new AndCombiner();
        }
        // A parent combiner can name another id member, which the search then tests instead of
        // "id".
        String idAlias = parent != null && parent.getPkAliasForSearchCommentAttachment() != null
            ? parent.getPkAliasForSearchCommentAttachment() : ID_ALIAS;
        FieldElement id = query.getFieldElement(idAlias);
        ObjectType objectType = filter.getObjectType() != null ? filter.getObjectType()
            : ObjectType.findObjectType(id.getValueType().replaceFirst("Key$", ""));
        OrCombiner found = new OrCombiner();
        String fieldName = getFieldName(filter);
        // Word matching on the row itself applies only when the filter does not search objects and
        // the query uses the field's alias.
        if (!filter.isSearchObject() && query.isAliasUsed(fieldName)) {
            // a field of the listed rows: every word of the search string, ignoring case
            AndCombiner all = new AndCombiner();
            // The string is trimmed, lowered and split on runs of whitespace, so "Foo  Bar" gives
            // the words "foo" and "bar", each of which must appear.
            for (String word : searchString.trim().toLowerCase().split("\\s+")) {
                all.add(like(query.getFieldElement(fieldName), "%" + word + "%"));
            }
            found.add(all);
        }
        try {
            // The ids the service returns, the key set of its results, become an IN on the id
            // member; comments and attachments are searched when either the filter or its parent
            // asks for them.
            found.add(new InClause(id, ServiceUtil.getSearchService().findIds(searchString, searchString, null,
                objectType, filter.isSearchObject(), filter.isSearchComments() || (parent != null
                && parent.isSearchComments()), filter.isSearchAttachments() || (parent != null
                && parent.isSearchAttachments()), false).getResults().keySet()));
        } catch (SearchQuerySyntaxException | SearchException e) {
            // Both parse and search failures are rethrown as one exception that carries the search
            // string.
            throw new QuerySearchExecutionException("Search failed: " + searchString, e);
        }
        return found;
    }

    /**
     * Matches the objects having one of the values in a multiselect field. For a user field,
     * the values are user ids, and the "none" choice matches the objects with no user chosen.
     */
    private static WhereElement multiselect(Query query, String[] values, FieldKey fieldKey, String objectIdField,
                                            String valueIdField, String valueTypeField, String userFieldIdField) {
        // Multiselect matching always tests the "id" member; it ignores any parent alias.
        FieldElement id = query.getFieldElement(ID_ALIAS);
        List<String> chosen = new ArrayList<String>();
        boolean none = false;
        for (String value : values) {
            // The none choice is the marker followed by the field's guid, e.g. "-noneID-g1" for
            // guid "g1"; it is recognised only when the filter has a field key, and null values
            // are dropped.
            if (fieldKey != null && (NONE_WITH_FIELD_ID + fieldKey.getGuid()).equals(value)) {
                none = true;
            } else if (value != null) {
                chosen.add(value);
            }
        }
        OrCombiner matches = new OrCombiner();
        if (!chosen.isEmpty()) {
            // The subquery selects the ids of objects with a row whose value id is among the
            // chosen ones and whose value type fits the field; a user field also requires its own
            // field id.
            Query withValue = new Query("objects with a multiselect value");
            FieldElement objectId = withValue.addMember(objectIdField, "objectId");
            withValue.addWhere(new InClause(withValue.addMember(valueIdField, "valueId"), chosen));
            withValue.addWhere(new EqualityClause(withValue.addMember(valueTypeField, "valueType"),
                EqualityClause.EQUALS, fieldKey != null ? USER_VALUE_TYPE : FIELD_VALUE_TYPE));
            if (fieldKey != null) {
                withValue.addWhere(new EqualityClause(withValue.addMember(userFieldIdField, "userFieldId"),
                    EqualityClause.EQUALS, fieldKey.getGuid()));
            }
            withValue.addSelect(objectId);
            // Objects whose id the subquery returns match the chosen values.
            matches.add(new InClause(id, withValue));
        }
        if (none) {
            Query withUser = new Query("objects with a user chosen");
            FieldElement objectId = withUser.addMember(objectIdField, "objectId");
            // none is set only when fieldKey is non-null, so getGuid here cannot be reached with a
            // null key.
            withUser.addWhere(new EqualityClause(withUser.addMember(userFieldIdField, "userFieldId"),
                EqualityClause.EQUALS, fieldKey.getGuid()));
            withUser.addSelect(objectId);
            // This subquery selects every object with any row for the user field; its InClause is
            // built with the flag true, the only difference from the value match above.
            matches.add(new InClause(id, withUser, true));
        }
        // The two cases are joined by OR; when no value is chosen and none is not set, the
        // OrCombiner has no members.
        return matches;
    }
}
