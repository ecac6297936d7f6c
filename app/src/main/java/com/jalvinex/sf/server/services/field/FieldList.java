package com.jalvinex.sf.server.services.field;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of fields, as {@link FieldRow}s.
 */
public class FieldList extends CustomDataList<FieldRow> {

    private static final long serialVersionUID = 4516128955787810327L;
}
