package com.jalvinex.sf.server.services.core;

/**
 * A typed row: a bean whose properties are the columns of its {@link CustomDataList}.
 */
public abstract class CustomDataRow extends DataRow {

    private static final long serialVersionUID = -5640373063591853473L;
}
