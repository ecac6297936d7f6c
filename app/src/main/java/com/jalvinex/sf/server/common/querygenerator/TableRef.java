package com.jalvinex.sf.server.common.querygenerator;

import com.jalvinex.sf.server.fields.TableSchema;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance of a table in a query: a root table, or a table reached from another one through a
 * link of the schema. A link through the relationship table adds a hidden instance of that table
 * between the two. The alias is assigned when the query is written.
 */
public class TableRef {

    /** Field names of the relationship table's columns used by relationship links. */
    private static final String ORIGIN_ID = "originId";
    private static final String TARGET_ID = "targetId";
    private static final String TYPE_NAME = "relationshipTypeName";
    private static final String DELETED = "deleted";

    private final TableSchema mSchema;

    private final TableRef mParent;

    private final TableSchema.Link mLink;

    private final String mParameter;

    private final boolean mRelationshipRow;

    private final String mRequestedAlias;

    private final int mOrder;

    private final Map<String, TableRef> mChildren = new HashMap<String, TableRef>();

    private String mAlias;

    /**
     * @param schema the schema of the table
     * @param parent the table the link starts from, or null for a root table
     * @param link the link from the parent, or null for a root table
     * @param parameter the parameter of the link, e.g. a relationship type name, or null
     * @param relationshipRow whether this is the relationship row a relationship link goes through
     * @param requestedAlias the alias asked for a root table, or null
     * @param order the position of the table among the query's tables, in order of creation
     */
    TableRef(TableSchema schema, TableRef parent, TableSchema.Link link, String parameter, boolean relationshipRow,
             String requestedAlias, int order) {
        mSchema = schema;
        mParent = parent;
        mLink = link;
        mParameter = parameter;
        mRelationshipRow = relationshipRow;
        mRequestedAlias = requestedAlias;
        mOrder = order;
    }

    /** @return the schema of the table */
    public TableSchema getSchema() {
        return mSchema;
    }

    /** @return the table the link starts from, or null for a root table */
    public TableRef getParent() {
        return mParent;
    }

    /** @return the parameter of the link, or null */
    public String getParameter() {
        return mParameter;
    }

    /** @return whether this is the relationship row a relationship link goes through */
    public boolean isRelationshipRow() {
        return mRelationshipRow;
    }

    /** @return the alias asked for a root table, or null */
    String getRequestedAlias() {
        return mRequestedAlias;
    }

    /** @return the position of the table among the query's tables */
    int getOrder() {
        return mOrder;
    }

    /** @return the tables reached from this one, by link segment */
    Map<String, TableRef> getChildren() {
        return mChildren;
    }

    /** @return the link from the parent, or null */
    TableSchema.Link getLink() {
        return mLink;
    }

    /**
     * @return the alias of the table in the statement being written
     */
    public String getAlias() {
        return mAlias;
    }

    void setAlias(String alias) {
        mAlias = alias;
    }

    /**
     * Writes the condition joining this table to its parent.
     *
     * @param builder the statement being written
     */
    void appendJoinCondition(SqlBuilder builder) {
        if (mRelationshipRow) {
            String parentEnd = mLink.isParentOrigin() ? ORIGIN_ID : TARGET_ID;
            builder.append(mAlias).append(".").append(column(parentEnd)).append(" = ")
                .append(mParent.getAlias()).append(".").append(mLink.getParentColumn());
            builder.append(" AND ").append(mAlias).append(".").append(column(TYPE_NAME)).append(" = ");
            builder.appendParameter(mParameter, QueryValues.STRING);
            builder.append(" AND ").append(mAlias).append(".").append(column(DELETED)).append(" = ");
            builder.appendParameter(Boolean.FALSE, QueryValues.BOOLEAN);
        } else if (mParent.isRelationshipRow()) {
            String otherEnd = mLink.isParentOrigin() ? TARGET_ID : ORIGIN_ID;
            builder.append(mAlias).append(".").append(mLink.getChildColumn()).append(" = ")
                .append(mParent.getAlias()).append(".").append(mParent.column(otherEnd));
        } else {
            builder.append(mParent.getAlias()).append(".").append(mLink.getParentColumn()).append(" = ")
                .append(mAlias).append(".").append(mLink.getChildColumn());
        }
    }

    private String column(String field) {
        return mSchema.getColumn(field).getColumn();
    }
}
