/*
 * Per-team count of items in one status class. The count is set as any Number and read back
 * through longValue, which drops fractions and throws NullPointerException when the count was
 * never set.
 */
package com.galroto.ctf.server.jpa.transform.team;

public class ChildTeamsStatusClassCountSummaryData {
    private String teamId;
    private Number count;
    private String statusClass;

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public long getCount() {
        return  count.longValue();
    }

    public void setCount(Number count) {
        this.count = count;
    }

    public String getStatusClass() {
        return statusClass;
    }

    public void setStatusClass(String statusClass) {
        this.statusClass = statusClass;
    }
}
