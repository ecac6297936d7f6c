/*
 * Serializable row of per-team figures: identity strings, a parent flag, and long counters for six
 * priority levels, estimated, actual and remaining effort, open and closed totals and points, all
 * starting at zero or false until set. Equality and hashing look only at the team id, so the
 * counters are ignored when rows are compared or used as map keys or set members.
 */
package com.galroto.ctf.dataobject.team;

import java.io.Serializable;

/**
 * The <code>TeamSummaryDataPoint</code> holds the figures of one team in a team summary.
 */
public class TeamSummaryDataPoint implements Serializable {

    private static final long serialVersionUID = -2568013591218949327L;

    private String mTeamId;
    private String mTeamName;
    /**
     * Kept apart from the team id; it takes no part in equals, hashCode or toString.
     */
    private String mRowId;
    /**
     * Defaults to false, so a row counts as a non-parent until setParent(true) is called.
     */
    private boolean mParent = false;
    private long mPriority0 = 0;
    private long mPriority1 = 0;
    private long mPriority2 = 0;
    private long mPriority3 = 0;
    private long mPriority4 = 0;
    private long mPriority5 = 0;
    private long mEstEffort = 0;
    private long mActEffort = 0;
    private long mRemEffort = 0;
    private long mTotalOpen = 0;
    private long mTotalClosed = 0;
    private long mPoints = 0;
	
    
    public String getTeamId() {
		return mTeamId;
	}
	public void setTeamId(String mTeamId) {
		this.mTeamId = mTeamId;
	}
	public String getTeamName() {
		return mTeamName;
	}
	public void setTeamName(String mTeamName) {
		this.mTeamName = mTeamName;
	}
	public String getRowId() {
		return mRowId;
	}
	public void setRowId(String rowId) {
		this.mRowId = rowId;
	}
	public boolean isParent() {
		return mParent;
	}
	public void setParent(boolean mParent) {
		this.mParent = mParent;
	}
	public long getPriority0() {
		return mPriority0;
	}
	public void setPriority0(long mPriority0) {
		this.mPriority0 = mPriority0;
	}
	public long getPriority1() {
		return mPriority1;
	}
	public void setPriority1(long mPriority1) {
		this.mPriority1 = mPriority1;
	}
	public long getPriority2() {
		return mPriority2;
	}
	public void setPriority2(long mPriority2) {
		this.mPriority2 = mPriority2;
	}
	public long getPriority3() {
		return mPriority3;
	}
	public void setPriority3(long mPriority3) {
		this.mPriority3 = mPriority3;
	}
	public long getPriority4() {
		return mPriority4;
	}
	public void setPriority4(long mPriority4) {
		this.mPriority4 = mPriority4;
	}
	public long getPriority5() {
		return mPriority5;
	}
	
	public void setPriority5(long mPriority5) {
		this.mPriority5 = mPriority5;
	}
	/**
	 * @return the estEffort
	 */
	public long getEstEffort() {
		return mEstEffort;
	}
	/**
	 * @param mEstEffort the estEffort to set
	 */
	public void setEstEffort(long mEstEffort) {
		this.mEstEffort = mEstEffort;
	}
	/**
	 * @return the actEffort
	 */
	public long getActEffort() {
		return mActEffort;
	}
	/**
	 * @param mActEffort the actEffort to set
	 */
	public void setActEffort(long mActEffort) {
		this.mActEffort = mActEffort;
	}
	/**
	 * @return the remEffort
	 */
	public long getRemEffort() {
		return mRemEffort;
	}
	/**
	 * @param mRemEffort the remEffort to set
	 */
	public void setRemEffort(long mRemEffort) {
		this.mRemEffort = mRemEffort;
	}
	/**
	 * @return the totalClosed
	 */
	public long getTotalClosed() {
		return mTotalClosed;
	}
	/**
	 * @param mTotalClosed the totalClosed to set
	 */
	public void setTotalClosed(long mTotalClosed) {
		this.mTotalClosed = mTotalClosed;
	}
	/**
	 * @return the totalOpen
	 */
	public long getTotalOpen() {
		return mTotalOpen;
	}
	/**
	 * @param mTotalOpen the totalOpen to set
	 */
	public void setTotalOpen(long mTotalOpen) {
		this.mTotalOpen = mTotalOpen;
	}
	
	
	/**
	 * @return the points
	 */
	public long getPoints() {
		return mPoints;
	}
	/**
	 * @param mPoints the points to set
	 */
	public void setPoints(long mPoints) {
		this.mPoints = mPoints;
	}
	/**
	 * Two rows are equal when they are the same class and hold the same team id, with two null ids
	 * counting as a match; a subclass instance never equals a plain row because getClass is
	 * compared rather than instanceof.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TeamSummaryDataPoint teamSummary = (TeamSummaryDataPoint) obj;
		// Null-safe comparison: a null id matches only another null id, otherwise String.equals
		// decides, so two rows for team id A with different counts still compare equal.
		if (getTeamId() == null ? teamSummary.getTeamId() != null : !getTeamId().equals(teamSummary.getTeamId()))
			return false;
		return true;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mirrors equals by hashing only the team id: a null id gives 31 * 1 + 0 = 31, and id "A"
		// gives 31 + 65 = 96, so equal rows always share a hash code.
		result = prime * result + (mTeamId == null ? 0 : mTeamId.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		// Lists every counter for logging, but leaves out the row id.
		return "TeamSummaryDataPoint [mTeamId=" + mTeamId + ", mTeamName="
				+ mTeamName + ", mParent=" + mParent + ", mPriority0="
				+ mPriority0 + ", mPriority1=" + mPriority1 + ", mPriority2="
				+ mPriority2 + ", mPriority3=" + mPriority3 + ", mPriority4="
				+ mPriority4 + ", mPriority5=" + mPriority5 + ", mEstEffort="
				+ mEstEffort + ", mActEffort=" + mActEffort + ", mRemEffort="
				+ mRemEffort + ", mTotalOpen=" + mTotalOpen + ", mTotalClosed="
				+ mTotalClosed + ", mPoints=" + mPoints + "]";
	}
}
