package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.sfmain.FieldValueFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;

import java.util.Collection;
import java.util.Map;

/**
 * A list of artifacts with their details, one {@link ArtifactDetailRow} per artifact: the columns
 * of an {@link ArtifactList} and the values of the flexible fields, under the member names of the
 * fields ("fv0" to "fv29" for drop down values, "text0" to "text29" for texts). Releases,
 * dependencies, rank, tags, titles of planning folders and teams, and the multi select and user
 * field values are added to the rows by the post processors of the query.
 *
 * @param <T> the row class
 */
public class ArtifactDetailList<T> extends ArtifactList<T> {

    private static final long serialVersionUID = -8240434123356004811L;

    /** Number of flexible field members of each kind. */
    private static final int FLEX_FIELD_COUNT = 30;

    /** Column of all columns in a column selection. */
    private static final String ALL_COLUMNS = "*";

    /**
     * The query of the list with all of its columns selected.
     *
     * @param artifact the artifact table
     * @return the query
     */
    public static Query getBaseQuery(ArtifactFields artifact) {
        return getBaseQuery(artifact, null, true);
    }

    /**
     * The query of the list with the chosen columns selected. The members of all columns from the
     * database are added, so the callers' conditions and filters can use any of them, together with
     * "deleted" and "folderDeleted". The values of a flexible drop down field are read through a
     * left join, so an artifact without a value is listed; such a member is added when its column
     * is selected or when the query has a filter (which may name it).
     *
     * @param artifact the artifact table
     * @param selectedColumns the names of the columns to select; null or a collection holding "*"
     *        for all
     * @param hasFilter true if a filter will be added to the query
     * @return the query
     */
    public static Query getBaseQuery(ArtifactFields artifact, Collection selectedColumns, boolean hasFilter) {
        Query query = new Query("artifact detail list");
        for (Map.Entry<String, FieldElement> column : addColumns(query, artifact).entrySet()) {
            if (isSelected(selectedColumns, column.getKey())) {
                query.addSelect(column.getValue());
            }
        }
        for (int i = 0; i < FLEX_FIELD_COUNT; i++) {
            String alias = "text" + i;
            FieldElement text = query.addMember(flexField(artifact, alias), alias);
            if (isSelected(selectedColumns, alias)) {
                query.addSelect(text);
            }
        }
        for (int i = 0; i < FLEX_FIELD_COUNT; i++) {
            String alias = "fv" + i;
            boolean selected = isSelected(selectedColumns, alias);
            if (selected || hasFilter) {
                FieldElement value = addFlexValue(query, artifact, i);
                if (selected) {
                    query.addSelect(value);
                }
            }
        }
        addConditionMembers(query, artifact);
        return query;
    }

    /**
     * Adds the value of flexible drop down field member fv&lt;number&gt;: the id the artifact
     * holds, and the text of that value from a field value table joined on it by a left join.
     *
     * @return the member of the text, aliased "fv&lt;number&gt;"
     */
    private static FieldElement addFlexValue(Query query, ArtifactFields artifact, int number) {
        String alias = "fv" + number;
        String tableAlias = "flexValue" + number;
        FieldElement valueId = query.addMember(flexField(artifact, alias) + AbstractFields.SEPARATOR + "id",
            alias + "Id");
        FieldValueFields fieldValue = new FieldValueFields();
        FieldElement joinedId = query.addMember(fieldValue.id(), alias + "JoinedId", tableAlias);
        FieldElement value = query.addMember(fieldValue.value(), alias, tableAlias);
        query.addWhere(new LeftJoinClause(valueId, joinedId));
        return value;
    }

    /**
     * @return the field path of a flexible field member of the artifact table, e.g. the column
     *         "text3" or the link "fv3"
     */
    private static String flexField(ArtifactFields artifact, String member) {
        return artifact.toString() + AbstractFields.SEPARATOR + member;
    }

    private static boolean isSelected(Collection selectedColumns, String column) {
        return selectedColumns == null || selectedColumns.contains(ALL_COLUMNS) || selectedColumns.contains(column);
    }
}
