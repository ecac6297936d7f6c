/*
 * Keeps one row of task counters per context and day on top of the generic BaseRepository for
 * TaskStatistic. A row is created with every counter filled in by a single call, then read back
 * either singly by context and date or as a collection from a minimum date onward.
 */
package com.galroto.ctf.statistics.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.statistic.model.TaskStatistic;

import java.util.Collection;
import java.util.Date;

/**
 * Stores the daily task statistics of a context (a project).
 */
public interface TaskStatisticRepository extends BaseRepository<TaskStatistic> {

    /**
     * Takes the starting value of every counter at once: the totals created, edited, open and
     * closed; one count for each of the five statuses (Alert, Complete, OK, NotStarted, Warning);
     * one for each of the five priorities (Highest to Lowest); and all 25 status-by-priority
     * combinations. Every argument is an int, so swapping two of them still compiles and the
     * mistake goes unnoticed.
     */
    public TaskStatistic create(String context, Date date, int created, int edited, int open, int closed, int statusAlert,
            int statusComplete, int statusOK, int statusNotStarted, int statusWarning, int priorityHighest,
            int priorityHigh, int priorityMedium, int priorityLow, int priorityLowest, int statusAlertPriorityHighest,
            int statusAlertPriorityHigh, int statusAlertPriorityMedium, int statusAlertPriorityLow,
            int statusAlertPriorityLowest, int statusCompletePriorityHighest, int statusCompletePriorityHigh,
            int statusCompletePriorityMedium, int statusCompletePriorityLow, int statusCompletePriorityLowest,
            int statusOKPriorityHighest, int statusOKPriorityHigh, int statusOKPriorityMedium,
            int statusOKPriorityLow, int statusOKPriorityLowest, int statusNotStartedPriorityHighest,
            int statusNotStartedPriorityHigh, int statusNotStartedPriorityMedium, int statusNotStartedPriorityLow,
            int statusNotStartedPriorityLowest, int statusWarningPriorityHighest, int statusWarningPriorityHigh,
            int statusWarningPriorityMedium, int statusWarningPriorityLow, int statusWarningPriorityLowest) throws ObjectAlreadyExistsException;

    /**
     * StatisticRequest.getStatDate already returns a day start from
     * StatisticsDateUtil.getFloorOfDate, so a request's date can be passed as it is. The lookup
     * declares NoSuchObjectException, which callers must handle.
     */
    public TaskStatistic findByContextAndDate(String context, Date statDate) throws NoSuchObjectException;

    /**
     * Returns a collection and declares no checked exception, unlike the single-row lookup above.
     */
    public Collection<TaskStatistic> findByContextAndMinDate(String context, Date statDate);
}
