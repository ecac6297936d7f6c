package com.jalvinex.sf.server.common.querygenerator;

import com.jalvinex.sf.server.services.core.DataRow;

/**
 * Works on each row a query returns before it is added to the result list. Post processors form
 * a chain; a row a processor rejects is not passed on and not added.
 */
public interface PostProcessor {

    /**
     * @param dataRow a row of the result
     * @return whether the row is kept
     */
    boolean processRow(DataRow dataRow);

    /**
     * Adds a processor at the end of the chain this processor starts.
     *
     * @param next the processor to run after the others
     */
    void append(PostProcessor next);
}
