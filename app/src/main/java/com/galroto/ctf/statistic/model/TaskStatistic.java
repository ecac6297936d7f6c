/*
 * Maps one row of task_statistic, a single day's snapshot of task counts for one context string.
 * The annotations sit on the fields, so the provider reads and writes the fields directly, and the
 * accessors play no part in persistence. The counts come in groups: totals for created, edited,
 * open and closed tasks, totals for each of five priorities, and, for each of five statuses, a
 * total plus a split over the same five priorities. There is no generated key, so the id must be
 * set before the row is persisted.
 */
package com.galroto.ctf.statistic.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

/**
 * The task counts of one context (e.g. a project) on one day: created, edited, open and closed
 * tasks, and the tasks by status and priority.
 */
@Entity
@Table(name = "task_statistic")
@NamedQueries({
        // findByContextAndDate needs statDate to equal the stored timestamp exactly, including the
        // time part. findByContextAndMinDate returns the rows of the context on or after the given
        // instant, oldest first.
        @NamedQuery(name = "TaskStatistic.findByContextAndDate", query = "SELECT s FROM TaskStatistic s WHERE s.context = :context AND s.statDate = :statDate"),
        @NamedQuery(name = "TaskStatistic.findByContextAndMinDate", query = "SELECT s FROM TaskStatistic s WHERE s.context = :context AND s.statDate >= :statDate ORDER BY s.statDate") })
public class TaskStatistic implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // TIMESTAMP keeps the time of day, so two rows of the same calendar day stored at different
    // times are different to the exact-date query.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "stat_date")
    private Date statDate;

    // The context is a free string, and both queries compare it for exact equality.
    @Column(name = "context")
    private String context;

    // Every count is an int that starts at 0, so a count that was never set is stored as 0.
    @Column(name = "created")
    private int created;

    @Column(name = "edited")
    private int edited;

    // The field is named open but the column is opened: JPQL refers to it as open, and SQL as
    // opened.
    @Column(name = "opened")
    private int open;

    @Column(name = "closed")
    private int closed;

    // The five priority totals are stored as given, and nothing here checks them against the open,
    // closed or status counts.
    @Column(name = "priority_highest")
    private int priorityHighest;

    @Column(name = "priority_high")
    private int priorityHigh;

    @Column(name = "priority_medium")
    private int priorityMedium;

    @Column(name = "priority_low")
    private int priorityLow;

    @Column(name = "priority_lowest")
    private int priorityLowest;

    // Each status has a total followed by five priority counts, and the total is stored
    // separately, not computed from them. For example, setting statusAlert to 3 and two of its
    // splits to 1 each stores 3, even though the splits add up to 2.
    @Column(name = "status_alert")
    private int statusAlert;

    @Column(name = "status_alert_priority_highest")
    private int statusAlertPriorityHighest;

    @Column(name = "status_alert_priority_high")
    private int statusAlertPriorityHigh;

    @Column(name = "status_alert_priority_medium")
    private int statusAlertPriorityMedium;

    @Column(name = "status_alert_priority_low")
    private int statusAlertPriorityLow;

    @Column(name = "status_alert_priority_lowest")
    private int statusAlertPriorityLowest;

    @Column(name = "status_complete")
    private int statusComplete;

    @Column(name = "status_complete_priority_highest")
    private int statusCompletePriorityHighest;

    @Column(name = "status_complete_priority_high")
    private int statusCompletePriorityHigh;

    @Column(name = "status_complete_priority_medium")
    private int statusCompletePriorityMedium;

    @Column(name = "status_complete_priority_low")
    private int statusCompletePriorityLow;

    @Column(name = "status_complete_priority_lowest")
    private int statusCompletePriorityLowest;

    @Column(name = "status_not_started")
    private int statusNotStarted;

    @Column(name = "status_not_started_priority_highest")
    private int statusNotStartedPriorityHighest;

    @Column(name = "status_not_started_priority_high")
    private int statusNotStartedPriorityHigh;

    @Column(name = "status_not_started_priority_medium")
    private int statusNotStartedPriorityMedium;

    @Column(name = "status_not_started_priority_low")
    private int statusNotStartedPriorityLow;

    @Column(name = "status_not_started_priority_lowest")
    private int statusNotStartedPriorityLowest;

    // The field statusOK maps to the lowercase column status_ok, so JPQL uses statusOK and SQL
    // uses status_ok.
    @Column(name = "status_ok")
    private int statusOK;

    @Column(name = "status_ok_priority_highest")
    private int statusOKPriorityHighest;

    @Column(name = "status_ok_priority_high")
    private int statusOKPriorityHigh;

    @Column(name = "status_ok_priority_medium")
    private int statusOKPriorityMedium;

    @Column(name = "status_ok_priority_low")
    private int statusOKPriorityLow;

    @Column(name = "status_ok_priority_lowest")
    private int statusOKPriorityLowest;

    @Column(name = "status_warning")
    private int statusWarning;

    @Column(name = "status_warning_priority_highest")
    private int statusWarningPriorityHighest;

    @Column(name = "status_warning_priority_high")
    private int statusWarningPriorityHigh;

    @Column(name = "status_warning_priority_medium")
    private int statusWarningPriorityMedium;

    @Column(name = "status_warning_priority_low")
    private int statusWarningPriorityLow;

    @Column(name = "status_warning_priority_lowest")
    private int statusWarningPriorityLowest;

    // The accessors below only return or store their field, with no checks, so negative or
    // mismatched counts pass through unchanged.
    public String getId() {
        return this.id;
    }

    // The id is the primary key and carries @NotNull, so a null id fails bean validation on
    // persist wherever validation runs. With no generator, two rows given the same id clash on
    // insert.
    public void setId(String id) {
        this.id = id;
    }

    // Returns the stored Date object itself, so changing it changes this statistic as well.
    public Date getStatDate() {
        return this.statDate;
    }

    // The Date is kept by reference and not copied, so changing it after this call also changes
    // this statistic.
    public void setStatDate(Date statDate) {
        this.statDate = statDate;
    }

    public String getContext() {
        return this.context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public int getCreated() {
        return this.created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public int getEdited() {
        return this.edited;
    }

    public void setEdited(int edited) {
        this.edited = edited;
    }

    public int getOpen() {
        return this.open;
    }

    // The value reaches the opened column through the field, not through this setter's name.
    public void setOpen(int open) {
        this.open = open;
    }

    public int getClosed() {
        return this.closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    public int getPriorityHighest() {
        return this.priorityHighest;
    }

    public void setPriorityHighest(int priorityHighest) {
        this.priorityHighest = priorityHighest;
    }

    public int getPriorityHigh() {
        return this.priorityHigh;
    }

    public void setPriorityHigh(int priorityHigh) {
        this.priorityHigh = priorityHigh;
    }

    public int getPriorityMedium() {
        return this.priorityMedium;
    }

    public void setPriorityMedium(int priorityMedium) {
        this.priorityMedium = priorityMedium;
    }

    public int getPriorityLow() {
        return this.priorityLow;
    }

    public void setPriorityLow(int priorityLow) {
        this.priorityLow = priorityLow;
    }

    public int getPriorityLowest() {
        return this.priorityLowest;
    }

    public void setPriorityLowest(int priorityLowest) {
        this.priorityLowest = priorityLowest;
    }

    // statusAlert and its five splits are set one at a time; setting the total does not touch the
    // splits, so the numbers agree only if the caller sets them to agree.
    public int getStatusAlert() {
        return this.statusAlert;
    }

    public void setStatusAlert(int statusAlert) {
        this.statusAlert = statusAlert;
    }

    public int getStatusAlertPriorityHighest() {
        return this.statusAlertPriorityHighest;
    }

    public void setStatusAlertPriorityHighest(int statusAlertPriorityHighest) {
        this.statusAlertPriorityHighest = statusAlertPriorityHighest;
    }

    public int getStatusAlertPriorityHigh() {
        return this.statusAlertPriorityHigh;
    }

    public void setStatusAlertPriorityHigh(int statusAlertPriorityHigh) {
        this.statusAlertPriorityHigh = statusAlertPriorityHigh;
    }

    public int getStatusAlertPriorityMedium() {
        return this.statusAlertPriorityMedium;
    }

    public void setStatusAlertPriorityMedium(int statusAlertPriorityMedium) {
        this.statusAlertPriorityMedium = statusAlertPriorityMedium;
    }

    public int getStatusAlertPriorityLow() {
        return this.statusAlertPriorityLow;
    }

    public void setStatusAlertPriorityLow(int statusAlertPriorityLow) {
        this.statusAlertPriorityLow = statusAlertPriorityLow;
    }

    public int getStatusAlertPriorityLowest() {
        return this.statusAlertPriorityLowest;
    }

    public void setStatusAlertPriorityLowest(int statusAlertPriorityLowest) {
        this.statusAlertPriorityLowest = statusAlertPriorityLowest;
    }

    // The complete counts are independent of closed, and setting one leaves the other unchanged.
    public int getStatusComplete() {
        return this.statusComplete;
    }

    public void setStatusComplete(int statusComplete) {
        this.statusComplete = statusComplete;
    }

    public int getStatusCompletePriorityHighest() {
        return this.statusCompletePriorityHighest;
    }

    public void setStatusCompletePriorityHighest(int statusCompletePriorityHighest) {
        this.statusCompletePriorityHighest = statusCompletePriorityHighest;
    }

    public int getStatusCompletePriorityHigh() {
        return this.statusCompletePriorityHigh;
    }

    public void setStatusCompletePriorityHigh(int statusCompletePriorityHigh) {
        this.statusCompletePriorityHigh = statusCompletePriorityHigh;
    }

    public int getStatusCompletePriorityMedium() {
        return this.statusCompletePriorityMedium;
    }

    public void setStatusCompletePriorityMedium(int statusCompletePriorityMedium) {
        this.statusCompletePriorityMedium = statusCompletePriorityMedium;
    }

    public int getStatusCompletePriorityLow() {
        return this.statusCompletePriorityLow;
    }

    public void setStatusCompletePriorityLow(int statusCompletePriorityLow) {
        this.statusCompletePriorityLow = statusCompletePriorityLow;
    }

    public int getStatusCompletePriorityLowest() {
        return this.statusCompletePriorityLowest;
    }

    public void setStatusCompletePriorityLowest(int statusCompletePriorityLowest) {
        this.statusCompletePriorityLowest = statusCompletePriorityLowest;
    }

    // The not-started counts are independent of open, and neither is derived from the other.
    public int getStatusNotStarted() {
        return this.statusNotStarted;
    }

    public void setStatusNotStarted(int statusNotStarted) {
        this.statusNotStarted = statusNotStarted;
    }

    public int getStatusNotStartedPriorityHighest() {
        return this.statusNotStartedPriorityHighest;
    }

    public void setStatusNotStartedPriorityHighest(int statusNotStartedPriorityHighest) {
        this.statusNotStartedPriorityHighest = statusNotStartedPriorityHighest;
    }

    public int getStatusNotStartedPriorityHigh() {
        return this.statusNotStartedPriorityHigh;
    }

    public void setStatusNotStartedPriorityHigh(int statusNotStartedPriorityHigh) {
        this.statusNotStartedPriorityHigh = statusNotStartedPriorityHigh;
    }

    public int getStatusNotStartedPriorityMedium() {
        return this.statusNotStartedPriorityMedium;
    }

    public void setStatusNotStartedPriorityMedium(int statusNotStartedPriorityMedium) {
        this.statusNotStartedPriorityMedium = statusNotStartedPriorityMedium;
    }

    public int getStatusNotStartedPriorityLow() {
        return this.statusNotStartedPriorityLow;
    }

    public void setStatusNotStartedPriorityLow(int statusNotStartedPriorityLow) {
        this.statusNotStartedPriorityLow = statusNotStartedPriorityLow;
    }

    public int getStatusNotStartedPriorityLowest() {
        return this.statusNotStartedPriorityLowest;
    }

    public void setStatusNotStartedPriorityLowest(int statusNotStartedPriorityLowest) {
        this.statusNotStartedPriorityLowest = statusNotStartedPriorityLowest;
    }

    // These accessor names use the field spelling statusOK, not the column name status_ok.
    public int getStatusOK() {
        return this.statusOK;
    }

    public void setStatusOK(int statusOK) {
        this.statusOK = statusOK;
    }

    public int getStatusOKPriorityHighest() {
        return this.statusOKPriorityHighest;
    }

    public void setStatusOKPriorityHighest(int statusOKPriorityHighest) {
        this.statusOKPriorityHighest = statusOKPriorityHighest;
    }

    public int getStatusOKPriorityHigh() {
        return this.statusOKPriorityHigh;
    }

    public void setStatusOKPriorityHigh(int statusOKPriorityHigh) {
        this.statusOKPriorityHigh = statusOKPriorityHigh;
    }

    public int getStatusOKPriorityMedium() {
        return this.statusOKPriorityMedium;
    }

    public void setStatusOKPriorityMedium(int statusOKPriorityMedium) {
        this.statusOKPriorityMedium = statusOKPriorityMedium;
    }

    public int getStatusOKPriorityLow() {
        return this.statusOKPriorityLow;
    }

    public void setStatusOKPriorityLow(int statusOKPriorityLow) {
        this.statusOKPriorityLow = statusOKPriorityLow;
    }

    public int getStatusOKPriorityLowest() {
        return this.statusOKPriorityLowest;
    }

    public void setStatusOKPriorityLowest(int statusOKPriorityLowest) {
        this.statusOKPriorityLowest = statusOKPriorityLowest;
    }

    // The warning group is laid out like the other statuses: a total, then the counts from highest
    // priority down to lowest.
    public int getStatusWarning() {
        return this.statusWarning;
    }

    public void setStatusWarning(int statusWarning) {
        this.statusWarning = statusWarning;
    }

    public int getStatusWarningPriorityHighest() {
        return this.statusWarningPriorityHighest;
    }

    public void setStatusWarningPriorityHighest(int statusWarningPriorityHighest) {
        this.statusWarningPriorityHighest = statusWarningPriorityHighest;
    }

    public int getStatusWarningPriorityHigh() {
        return this.statusWarningPriorityHigh;
    }

    public void setStatusWarningPriorityHigh(int statusWarningPriorityHigh) {
        this.statusWarningPriorityHigh = statusWarningPriorityHigh;
    }

    public int getStatusWarningPriorityMedium() {
        return this.statusWarningPriorityMedium;
    }

    public void setStatusWarningPriorityMedium(int statusWarningPriorityMedium) {
        this.statusWarningPriorityMedium = statusWarningPriorityMedium;
    }

    public int getStatusWarningPriorityLow() {
        return this.statusWarningPriorityLow;
    }

    public void setStatusWarningPriorityLow(int statusWarningPriorityLow) {
        this.statusWarningPriorityLow = statusWarningPriorityLow;
    }

    public int getStatusWarningPriorityLowest() {
        return this.statusWarningPriorityLowest;
    }

    public void setStatusWarningPriorityLowest(int statusWarningPriorityLowest) {
        this.statusWarningPriorityLowest = statusWarningPriorityLowest;
    }
}
