/*
 * Per-team count of items at one priority. The count is narrowed with longValue and the priority
 * with intValue, so a priority outside int range is cut to 32 bits. Either getter throws
 * NullPointerException if its value was never set.
 */
package com.galroto.ctf.server.jpa.transform.team;

public class ChildTeamsPriorityCountSummaryData {
    private String teamId;
    private Number count;
    private Number priority;

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public long getCount() {
        return count.longValue();
    }

    public void setCount(Number count) {
        this.count = count;
    }

    public int getPriority() {
        return priority.intValue();
    }

    public void setPriority(Number priority) {
        this.priority = priority;
    }

}
