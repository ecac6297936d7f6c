package com.jalvinex.sf.server.fields;

/**
 * Base of the navigable schema objects. An instance stands for one table reached along a path of
 * links from a root table, e.g. "SfMain.Item.folder.project" for the project of an item's folder.
 * Column methods return the field path of a column ("SfMain.Item.folder.project.path"), which the
 * query generator resolves to a table instance and a column; link methods return the fields of
 * the linked table. The root of a path is the type string of the root table, "Application.Type".
 */
public abstract class AbstractFields {

    /** Separates the segments of a field path. */
    public static final char SEPARATOR = '.';

    private final String mPath;

    /**
     * @param path the type string for a root table, or the path of the link that reached it
     */
    protected AbstractFields(String path) {
        mPath = path;
    }

    /**
     * Describes the table behind this fields class: its name, columns and links.
     *
     * @param schema the schema to fill
     */
    protected abstract void describe(TableSchema schema);

    /**
     * @return the schema of the table behind this fields class
     */
    public final TableSchema getSchema() {
        return FieldsUtil.getSchema(getClass());
    }

    /**
     * @param name the field name of a column of this table
     * @return the field path of that column
     */
    protected String field(String name) {
        return mPath + SEPARATOR + name;
    }

    /**
     * @param name the name of a link of this table
     * @return the path of the table reached through that link
     */
    protected String link(String name) {
        return mPath + SEPARATOR + name;
    }

    /**
     * @param name the name of a link that takes a parameter
     * @param parameter the parameter, e.g. a relationship type name
     * @return the path of the table reached through that link
     */
    protected String link(String name, String parameter) {
        return mPath + SEPARATOR + name + FieldsUtil.PARAMETER_START + parameter + FieldsUtil.PARAMETER_END;
    }

    /**
     * @return the path of this table, e.g. "Discussion.Forum" for a root table
     */
    public String toString() {
        return mPath;
    }
}
