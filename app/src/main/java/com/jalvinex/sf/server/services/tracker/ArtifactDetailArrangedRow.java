package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.types.ValueMap;

/**
 * One row of an {@link ArtifactDetailArrangedList}: an artifact detail row that also holds the
 * values of all flexible fields of its tracker by field name (filled by the post processor of the
 * query).
 */
public class ArtifactDetailArrangedRow extends ArtifactDetailRow {

    private static final long serialVersionUID = 2667486101923775076L;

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
