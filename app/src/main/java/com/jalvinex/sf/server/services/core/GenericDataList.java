package com.jalvinex.sf.server.services.core;

/**
 * A list of {@link GenericDataRow}s, for queries whose rows have no class of their own: each row
 * holds the selected values in the order of the list's columns.
 */
public class GenericDataList extends DataList<GenericDataRow> {

    private static final long serialVersionUID = 4233718451618770233L;
}
