package com.jalvinex.sf.server.fields;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a fields class tells the query generator about its table: the type string that roots its
 * field paths, the table name, the columns with their value types and the links to other tables.
 * Value types are named as in the entities' metadata: "String", "Integer", "Long", "Double",
 * "Boolean", "Date", "Clob", or the simple name of a key class such as "UserKey".
 */
public class TableSchema {

    /**
     * A column of the table.
     */
    public static class Column {
        private final String mField;
        private final String mColumn;
        private final String mType;

        Column(String field, String column, String type) {
            mField = field;
            mColumn = column;
            mType = type;
        }

        /** @return the field name used in field paths */
        public String getField() {
            return mField;
        }

        /** @return the column name in the table */
        public String getColumn() {
            return mColumn;
        }

        /** @return the value type of the column */
        public String getType() {
            return mType;
        }
    }

    /**
     * A link from this table to another one. A plain link joins this table's parent column to the
     * linked table's child column. A relationship link goes through the relationship table: this
     * table's id is the origin or the target of a relationship of the type named by the link's
     * parameter, and the linked table holds the other end.
     */
    public static class Link {
        private final String mName;
        private final Class<? extends AbstractFields> mTarget;
        private final String mParentColumn;
        private final String mChildColumn;
        private final boolean mRelationship;
        private final boolean mParentIsOrigin;

        Link(String name, Class<? extends AbstractFields> target, String parentColumn, String childColumn,
             boolean relationship, boolean parentIsOrigin) {
            mName = name;
            mTarget = target;
            mParentColumn = parentColumn;
            mChildColumn = childColumn;
            mRelationship = relationship;
            mParentIsOrigin = parentIsOrigin;
        }

        /** @return the link name used in field paths */
        public String getName() {
            return mName;
        }

        /** @return the fields class of the linked table */
        public Class<? extends AbstractFields> getTarget() {
            return mTarget;
        }

        /** @return the column of this table that the join compares */
        public String getParentColumn() {
            return mParentColumn;
        }

        /** @return the column of the linked table that the join compares */
        public String getChildColumn() {
            return mChildColumn;
        }

        /** @return whether the link goes through the relationship table */
        public boolean isRelationship() {
            return mRelationship;
        }

        /** @return for a relationship link, whether this table's row is the origin of the relationship */
        public boolean isParentOrigin() {
            return mParentIsOrigin;
        }
    }

    private String mTypeString;
    private String mTableName;
    private final Map<String, Column> mColumns = new LinkedHashMap<String, Column>();
    private final Map<String, Link> mLinks = new LinkedHashMap<String, Link>();

    /**
     * Names the table.
     *
     * @param typeString the type string that roots the field paths of the table, e.g. "SfMain.Folder"
     * @param tableName the table name
     * @return this schema
     */
    public TableSchema table(String typeString, String tableName) {
        mTypeString = typeString;
        mTableName = tableName;
        return this;
    }

    /**
     * Adds a column.
     *
     * @param field the field name used in field paths
     * @param column the column name
     * @param type the value type
     * @return this schema
     */
    public TableSchema column(String field, String column, String type) {
        mColumns.put(field, new Column(field, column, type));
        return this;
    }

    /**
     * Adds a link whose column of this table refers to the id of the linked table.
     *
     * @param name the link name used in field paths
     * @param target the fields class of the linked table
     * @param column the column of this table holding the linked table's id
     * @return this schema
     */
    public TableSchema link(String name, Class<? extends AbstractFields> target, String column) {
        return link(name, target, column, "id");
    }

    /**
     * Adds a link that joins a column of this table to a column of the linked table.
     *
     * @param name the link name used in field paths
     * @param target the fields class of the linked table
     * @param parentColumn the column of this table
     * @param childColumn the column of the linked table
     * @return this schema
     */
    public TableSchema link(String name, Class<? extends AbstractFields> target, String parentColumn,
                            String childColumn) {
        mLinks.put(name, new Link(name, target, parentColumn, childColumn, false, false));
        return this;
    }

    /**
     * Adds a link through the relationship table. The relationship type is the parameter given
     * with the link in the field path.
     *
     * @param name the link name used in field paths
     * @param target the fields class of the table at the other end
     * @param parentIsOrigin whether this table's row is the origin of the relationship
     * @return this schema
     */
    public TableSchema relationship(String name, Class<? extends AbstractFields> target, boolean parentIsOrigin) {
        mLinks.put(name, new Link(name, target, "id", "id", true, parentIsOrigin));
        return this;
    }

    /** @return the type string that roots the field paths of this table */
    public String getTypeString() {
        return mTypeString;
    }

    /** @return the table name */
    public String getTableName() {
        return mTableName;
    }

    /**
     * @param field a field name
     * @return the column, or null if the table has no such field
     */
    public Column getColumn(String field) {
        return mColumns.get(field);
    }

    /**
     * @param name a link name
     * @return the link, or null if the table has no such link
     */
    public Link getLink(String name) {
        return mLinks.get(name);
    }

    /** @return the columns in the order they were described */
    public Collection<Column> getColumns() {
        return Collections.unmodifiableCollection(mColumns.values());
    }
}
