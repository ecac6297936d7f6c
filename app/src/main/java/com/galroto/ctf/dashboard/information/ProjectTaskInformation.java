/*
 * Collects task totals for one project. Estimated hours and required hours are summed across
 * calls, and a second pair of totals takes only the hours reported with status "Complete". Start
 * and end dates and a status string are stored as given.
 */
package com.galroto.ctf.dashboard.information;

import com.jalvinex.sf.server.types.ProjectPath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

public class ProjectTaskInformation extends DashboardInformation {
    private Date mStartDate;
    private Date mEndDate;
    private long mTotalEstimatedHours = 0;
    private long mTotalRequiredHours = 0;
    /**
     * The overrun totals count only calls whose status equals "Complete". A null status is simply
     * not counted, because equals is called on the literal.
     */
    private long mTotalEstimatedHoursForOverrun = 0;
    private long mTotalRequiredHoursForOverrun = 0;
    private String mStatus;

    public ProjectTaskInformation(ProjectPath projectPath, String projectTitle) {
        super(projectPath, projectTitle);
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * The Date is kept by reference, not copied, so later changes to the caller's object show
     * through getStartDate. The annotation silences the matching FindBugs warning.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }

    /**
     * Every call adds to the overall total. For example, ("Complete", 8) then ("OK", 5) gives 13
     * overall and 8 for overrun.
     */
    public void addTotalEstimatedHours(String status, long estimatedHours) {
        if ("Complete".equals(status)) {
            mTotalEstimatedHoursForOverrun += estimatedHours;
        }
        mTotalEstimatedHours += estimatedHours;
    }

    public void addTotalRequiredHours(String status, long requiredHours) {
        if ("Complete".equals(status)) {
            mTotalRequiredHoursForOverrun += requiredHours;
        }
        mTotalRequiredHours += requiredHours;
        
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getStartDate() {
        return mStartDate;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getEndDate() {
        return mEndDate;
    }

    public long getTotalEstimatedHoursForOverrun() {
        return mTotalEstimatedHoursForOverrun;
    }

    public long getTotalRequiredHoursForOverrun() {
        return mTotalRequiredHoursForOverrun;
    }

    public long getTotalEstimatedHours() {
        return mTotalEstimatedHours;
    }

    public long getTotalRequiredHours() {
        return mTotalRequiredHours;
    }
}
