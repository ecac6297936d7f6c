package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.types.ValueMap;

/**
 * One row of a {@link DocumentDetailArrangedList}: a document detail row that also holds the values
 * of all flexible fields of the document root by field name (filled by the post processor of the
 * query).
 */
public class DocumentDetailArrangedRow extends DocumentDetailRow {

    private static final long serialVersionUID = -3017406588653498788L;

    private ValueMap mFlexFields;

    /**
     * @return the values of the flexible fields by field name
     */
    public ValueMap getFlexFields() {
        return mFlexFields;
    }

    /**
     * @param flexFields the values of the flexible fields by field name
     */
    public void setFlexFields(ValueMap flexFields) {
        mFlexFields = flexFields;
    }
}
