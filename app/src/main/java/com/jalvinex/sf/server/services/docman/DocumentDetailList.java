package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.docman.DocumentFields;
import com.jalvinex.sf.server.fields.docman.DocumentVersionFields;
import com.jalvinex.sf.server.fields.sfmain.FieldValueFields;

import java.util.Collection;

/**
 * A list of document versions with their details, one {@link DocumentDetailRow} per version: the
 * columns of a {@link DocumentList} and the values of the flexible fields, under the member names
 * of the fields ("fv0" to "fv29" for drop down values, "text0" to "text29" for texts). The multi
 * select and user field values are added by the post processor of the query.
 *
 * @param <T> the row class
 */
public class DocumentDetailList<T> extends DocumentList<T> {

    private static final long serialVersionUID = 2462904407823004617L;

    /** Number of flexible field members of each kind. */
    private static final int FLEX_FIELD_COUNT = 30;

    /** Column of all columns in a column selection. */
    private static final String ALL_COLUMNS = "*";

    /**
     * The query of the list with all of its columns selected.
     *
     * @param version the document version table
     * @param document the document table, joined to the documents of the versions
     * @return the query
     */
    public static Query getBaseQuery(DocumentVersionFields version, DocumentFields document) {
        return getBaseQuery(version, document, null, true);
    }

    /**
     * The query of the list with the chosen columns selected. The members of all columns from the
     * database are added, so the callers' conditions and filters can use any of them, together with
     * "deleted" and "folder_deleted". The values of a flexible drop down field are read through a
     * left join, so a document without a value is listed; such a member is added when its column is
     * selected or when the query has a filter (which may name it).
     *
     * @param version the document version table
     * @param document the document table, joined to the documents of the versions
     * @param selectedColumns the names of the flexible field columns to select (the document's own
     *        columns, which the list's post processors read, are always selected); null or a
     *        collection holding "*" for all
     * @param hasFilter true if a filter will be added to the query
     * @return the query
     */
    public static Query getBaseQuery(DocumentVersionFields version, DocumentFields document,
                                     Collection selectedColumns, boolean hasFilter) {
        Query query = new Query("document detail list");
        query.addWhere(new JoinClause(query.addMember(version.document().id(), "versionDocumentId"),
            query.addMember(document.id(), "documentId")));
        for (FieldElement column : addColumns(query, version, document).values()) {
            query.addSelect(column);
        }
        for (int i = 0; i < FLEX_FIELD_COUNT; i++) {
            String alias = "text" + i;
            FieldElement text = query.addMember(flexField(document, alias), alias);
            if (isSelected(selectedColumns, alias)) {
                query.addSelect(text);
            }
        }
        for (int i = 0; i < FLEX_FIELD_COUNT; i++) {
            String alias = "fv" + i;
            boolean selected = isSelected(selectedColumns, alias);
            if (selected || hasFilter) {
                FieldElement value = addFlexValue(query, document, i);
                if (selected) {
                    query.addSelect(value);
                }
            }
        }
        addConditionMembers(query, document);
        return query;
    }

    /**
     * Adds the value of flexible drop down field member fv&lt;number&gt;: the id the document
     * holds, and the text of that value from a field value table joined on it by a left join.
     *
     * @return the member of the text, aliased "fv&lt;number&gt;"
     */
    private static FieldElement addFlexValue(Query query, DocumentFields document, int number) {
        String alias = "fv" + number;
        String tableAlias = "flexValue" + number;
        FieldElement valueId = query.addMember(flexField(document, alias) + AbstractFields.SEPARATOR + "id",
            alias + "Id");
        FieldValueFields fieldValue = new FieldValueFields();
        FieldElement joinedId = query.addMember(fieldValue.id(), alias + "JoinedId", tableAlias);
        FieldElement value = query.addMember(fieldValue.value(), alias, tableAlias);
        query.addWhere(new LeftJoinClause(valueId, joinedId));
        return value;
    }

    /**
     * @return the field path of a flexible field member of the document table, e.g. the column
     *         "text3" or the link "fv3"
     */
    private static String flexField(DocumentFields document, String member) {
        return document.toString() + AbstractFields.SEPARATOR + member;
    }

    private static boolean isSelected(Collection selectedColumns, String column) {
        return selectedColumns == null || selectedColumns.contains(ALL_COLUMNS) || selectedColumns.contains(column);
    }
}
