package com.galroto.ctf.statistics;

import java.util.Date;

/**
 * A request to change a counter of the daily document statistics of a project, by one.
 */
public class DocumentStatisticRequest extends StatisticRequest {

    private static final long serialVersionUID = 1L;

    /**
     * @param context the project path
     * @param statDate the date of the statistics
     * @param property the counter to change, or null for none
     * @param action 1 to add, 2 to subtract, 3 for no change
     */
    public DocumentStatisticRequest(String context, Date statDate, String property, int action) {
        super("document", context, statDate, property, action);
    }
}
