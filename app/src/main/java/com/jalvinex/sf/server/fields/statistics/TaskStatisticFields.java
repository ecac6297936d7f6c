/*
 * Maps the task_statistic table under Statistics.TaskStatistic: describe registers forty-two
 * columns and no links, and each of the forty-two accessors returns the String that field gives
 * for one logical name. After created, edited, open and closed, the columns form a grid: five
 * priority columns, then five statuses, each with an unsuffixed column and one column per priority
 * level.
 */
package com.jalvinex.sf.server.fields.statistics;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the task_statistic table: daily statistics of tasks.
 */
public class TaskStatisticFields extends AbstractFields {

    /**
     * Used both by describe and as the starting path of the no-arg constructor; both uses read
     * this one string.
     */
    private static final String TYPE = "Statistics.TaskStatistic";

    public TaskStatisticFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public TaskStatisticFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Names follow a fixed pattern: each status block has an unsuffixed column such as
        // statusAlert and five more formed by appending PriorityHighest, PriorityHigh,
        // PriorityMedium, PriorityLow or PriorityLowest, with snake_case columns, for example
        // statusNotStartedPriorityLow to status_not_started_priority_low. A new priority level
        // means six new entries, one plain priority column and one per status block, each with its
        // own accessor.
        schema.table(TYPE, "task_statistic")
            .column("id", "id", "TaskStatisticKey")
            .column("statDate", "stat_date", "Date")
            .column("context", "context", "String")
            .column("created", "created", "Integer")
            .column("edited", "edited", "Integer")
            .column("open", "opened", "Integer")
            .column("closed", "closed", "Integer")
            .column("priorityHighest", "priority_highest", "Integer")
            .column("priorityHigh", "priority_high", "Integer")
            .column("priorityMedium", "priority_medium", "Integer")
            .column("priorityLow", "priority_low", "Integer")
            .column("priorityLowest", "priority_lowest", "Integer")
            .column("statusAlert", "status_alert", "Integer")
            .column("statusAlertPriorityHighest", "status_alert_priority_highest", "Integer")
            .column("statusAlertPriorityHigh", "status_alert_priority_high", "Integer")
            .column("statusAlertPriorityMedium", "status_alert_priority_medium", "Integer")
            .column("statusAlertPriorityLow", "status_alert_priority_low", "Integer")
            .column("statusAlertPriorityLowest", "status_alert_priority_lowest", "Integer")
            .column("statusComplete", "status_complete", "Integer")
            .column("statusCompletePriorityHighest", "status_complete_priority_highest", "Integer")
            .column("statusCompletePriorityHigh", "status_complete_priority_high", "Integer")
            .column("statusCompletePriorityMedium", "status_complete_priority_medium", "Integer")
            .column("statusCompletePriorityLow", "status_complete_priority_low", "Integer")
            .column("statusCompletePriorityLowest", "status_complete_priority_lowest", "Integer")
            .column("statusNotStarted", "status_not_started", "Integer")
            .column("statusNotStartedPriorityHighest", "status_not_started_priority_highest", "Integer")
            .column("statusNotStartedPriorityHigh", "status_not_started_priority_high", "Integer")
            .column("statusNotStartedPriorityMedium", "status_not_started_priority_medium", "Integer")
            .column("statusNotStartedPriorityLow", "status_not_started_priority_low", "Integer")
            .column("statusNotStartedPriorityLowest", "status_not_started_priority_lowest", "Integer")
            .column("statusOK", "status_ok", "Integer")
            .column("statusOKPriorityHighest", "status_ok_priority_highest", "Integer")
            .column("statusOKPriorityHigh", "status_ok_priority_high", "Integer")
            .column("statusOKPriorityMedium", "status_ok_priority_medium", "Integer")
            .column("statusOKPriorityLow", "status_ok_priority_low", "Integer")
            .column("statusOKPriorityLowest", "status_ok_priority_lowest", "Integer")
            .column("statusWarning", "status_warning", "Integer")
            .column("statusWarningPriorityHighest", "status_warning_priority_highest", "Integer")
            .column("statusWarningPriorityHigh", "status_warning_priority_high", "Integer")
            .column("statusWarningPriorityMedium", "status_warning_priority_medium", "Integer")
            .column("statusWarningPriorityLow", "status_warning_priority_low", "Integer")
            .column("statusWarningPriorityLowest", "status_warning_priority_lowest", "Integer");
    }

    /**
     * id is typed TaskStatisticKey; statDate (Date) and context (String) are the only other
     * non-Integer columns.
     */
    public String id() {
        return field("id");
    }

    public String statDate() {
        return field("statDate");
    }

    public String context() {
        return field("context");
    }

    public String created() {
        return field("created");
    }

    public String edited() {
        return field("edited");
    }

    /**
     * Passes open, the logical name; the column behind it is opened.
     */
    public String open() {
        return field("open");
    }

    public String closed() {
        return field("closed");
    }

    /**
     * These five accessors give the Integer columns split by priority alone, with no status; the
     * per-status splits follow in the blocks below.
     */
    public String priorityHighest() {
        return field("priorityHighest");
    }

    public String priorityHigh() {
        return field("priorityHigh");
    }

    public String priorityMedium() {
        return field("priorityMedium");
    }

    public String priorityLow() {
        return field("priorityLow");
    }

    public String priorityLowest() {
        return field("priorityLowest");
    }

    /**
     * Alert block: statusAlert has no priority suffix and the next five accessors add one each;
     * the complete, not started, OK and warning blocks repeat this layout in the same order.
     */
    public String statusAlert() {
        return field("statusAlert");
    }

    public String statusAlertPriorityHighest() {
        return field("statusAlertPriorityHighest");
    }

    public String statusAlertPriorityHigh() {
        return field("statusAlertPriorityHigh");
    }

    public String statusAlertPriorityMedium() {
        return field("statusAlertPriorityMedium");
    }

    public String statusAlertPriorityLow() {
        return field("statusAlertPriorityLow");
    }

    public String statusAlertPriorityLowest() {
        return field("statusAlertPriorityLowest");
    }

    /**
     * Complete block, the same six-accessor layout in Highest to Lowest order.
     */
    public String statusComplete() {
        return field("statusComplete");
    }

    public String statusCompletePriorityHighest() {
        return field("statusCompletePriorityHighest");
    }

    public String statusCompletePriorityHigh() {
        return field("statusCompletePriorityHigh");
    }

    public String statusCompletePriorityMedium() {
        return field("statusCompletePriorityMedium");
    }

    public String statusCompletePriorityLow() {
        return field("statusCompletePriorityLow");
    }

    public String statusCompletePriorityLowest() {
        return field("statusCompletePriorityLowest");
    }

    /**
     * Not started block: logical names write NotStarted in camelCase while the columns spell
     * not_started.
     */
    public String statusNotStarted() {
        return field("statusNotStarted");
    }

    public String statusNotStartedPriorityHighest() {
        return field("statusNotStartedPriorityHighest");
    }

    public String statusNotStartedPriorityHigh() {
        return field("statusNotStartedPriorityHigh");
    }

    public String statusNotStartedPriorityMedium() {
        return field("statusNotStartedPriorityMedium");
    }

    public String statusNotStartedPriorityLow() {
        return field("statusNotStartedPriorityLow");
    }

    public String statusNotStartedPriorityLowest() {
        return field("statusNotStartedPriorityLowest");
    }

    /**
     * OK block: logical names keep OK in capitals, as in statusOKPriorityHigh for column
     * status_ok_priority_high; camelCasing the column would give statusOk, which is not the
     * declared logical name.
     */
    public String statusOK() {
        return field("statusOK");
    }

    public String statusOKPriorityHighest() {
        return field("statusOKPriorityHighest");
    }

    public String statusOKPriorityHigh() {
        return field("statusOKPriorityHigh");
    }

    public String statusOKPriorityMedium() {
        return field("statusOKPriorityMedium");
    }

    public String statusOKPriorityLow() {
        return field("statusOKPriorityLow");
    }

    public String statusOKPriorityLowest() {
        return field("statusOKPriorityLowest");
    }

    /**
     * Warning block, the last of the five; a new status block would follow the same six-entry
     * pattern here and in describe.
     */
    public String statusWarning() {
        return field("statusWarning");
    }

    public String statusWarningPriorityHighest() {
        return field("statusWarningPriorityHighest");
    }

    public String statusWarningPriorityHigh() {
        return field("statusWarningPriorityHigh");
    }

    public String statusWarningPriorityMedium() {
        return field("statusWarningPriorityMedium");
    }

    public String statusWarningPriorityLow() {
        return field("statusWarningPriorityLow");
    }

    public String statusWarningPriorityLowest() {
        return field("statusWarningPriorityLowest");
    }
}
