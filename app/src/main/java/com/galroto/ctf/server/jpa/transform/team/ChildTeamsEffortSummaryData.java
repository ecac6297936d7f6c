/*
 * Holds per-team sums of remaining, estimated and actual effort and of points, as filled from a
 * query row. Setters take any Number, so the numeric type the database returns need not match.
 * Getters narrow it with longValue, which drops fractions: a BigDecimal of 12.7 reads as 12. A
 * getter throws NullPointerException if that sum was never set.
 */
package com.galroto.ctf.server.jpa.transform.team;

public class ChildTeamsEffortSummaryData {
    private String teamId;
    private Number sumRemEffort;
    private Number sumEstEffort;
    private Number sumActEffort;
    private Number sumPoints;

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public long getSumRemEffort() {
        return sumRemEffort.longValue();
    }

    public void setSumRemEffort(Number sumRemEffort) {
        this.sumRemEffort = sumRemEffort;
    }

    public long getSumEstEffort() {
        return sumEstEffort.longValue();
    }

    public void setSumEstEffort(Number sumEstEffort) {
        this.sumEstEffort = sumEstEffort;
    }

    public long getSumActEffort() {
        return sumActEffort.longValue();
    }

    public void setSumActEffort(Number sumActEffort) {
        this.sumActEffort = sumActEffort;
    }

    public long getSumPoints() {
        return sumPoints.longValue();
    }

    public void setSumPoints(Number sumPoints) {
        this.sumPoints = sumPoints;
    }
}
