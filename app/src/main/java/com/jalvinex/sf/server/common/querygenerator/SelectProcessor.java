package com.jalvinex.sf.server.common.querygenerator;

import java.util.Collection;
import java.util.List;

/**
 * Turns the selected values of each row into what selectSingle collects, instead of the first
 * selected value.
 */
public interface SelectProcessor {

    /**
     * @param container the collection being filled
     * @param rowData the selected values of one row, in select order
     */
    void processRowData(Collection container, Object[] rowData);

    /**
     * @param selectList the selected elements, in select order
     * @return whether this processor can work on rows of that select list
     */
    boolean isValidSelectList(List selectList);
}
