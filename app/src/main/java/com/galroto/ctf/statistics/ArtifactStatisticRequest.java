package com.galroto.ctf.statistics;

import java.util.Date;

/**
 * A request to change a counter of the daily artifact statistics of a project by a count.
 */
public class ArtifactStatisticRequest extends StatisticRequest {

    private static final long serialVersionUID = 1L;

    private final int count;

    /**
     * @param context the project path
     * @param statDate the date of the statistics
     * @param property the counter to change, or null for none
     * @param action 1 to add, 2 to subtract, 3 for no change
     * @param count how much to add or subtract
     */
    public ArtifactStatisticRequest(String context, Date statDate, String property, int action, int count) {
        super("artifact", context, statDate, property, action);
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
