package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.dataobject.planning.SummaryEffortsByPriorityData;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.planning.PlanningFolderStatsSnapshotsList;
import com.jalvinex.sf.server.services.planning.PlanningFolderStatsSnapshotsRow;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Class to run the common code on burndown and velocity charts
 */
public enum PlanningFolderCalculator {

    /**
     * The single constant only makes this a valid enum. The type is used through its static
     * methods, and no other instance can be created.
     */
    NONE; // not going to be used

    /**
     * Finds the two end points of the ideal remaining-effort line and returns them as (first date,
     * its effort, last date, its effort). The first point is the first snapshot whose remaining
     * effort, summed over the six priorities, is nonzero. The last point is today when today lies
     * within start..end, otherwise the last snapshot. All dates are midnight times.
     */
    public static Quartet<Long, Integer, Long, Integer> getSnapshotsAndEfforts(long start, long end, long today, PlanningFolderStatsSnapshotsList<PlanningFolderStatsSnapshotsRow> snapshotList, PlanningFolderSummaryData todayStats) {
        // snapshotList will be the list of data points in order of their time stamp

        int i = 0; // scroll through the list to find when an effort value shows up for the first
        // time.  Some beginning points will show 0 estimated=0, remaining=0, completed=0)
        for (i = 0; i < snapshotList.size(); i++) {
            PlanningFolderStatsSnapshotsRow snapshot = snapshotList.get(i);
            int startEffort = getRemainingEffort(snapshot);
            if (startEffort != 0) {
                break;
            }

        }
        SummaryEffortsByPriorityData effortsData = todayStats.getPriorityBasedEffortsData();
        int todayRemainingEffort = effortsData.getRemainingPriority0() + effortsData.getRemainingPriority1() + effortsData.getRemainingPriority2() + effortsData.getRemainingPriority3() + effortsData.getRemainingPriority4() + effortsData.getRemainingPriority5();
        long firstSnapshot = 0L; // first snap shot date
        int remainingEffortAtFirstSnapshot = 0; // actual effort for first snap shot
        long lastSnapshot = 0L; // last snap shot date
        int remainingEffortAtLastSnapshot = 0; // actual effort for last snap shot
        // Reached when no snapshot has nonzero remaining effort, which includes an empty list.
        if (snapshotList.size() == i && (i == 0 || today >= start && today <= end)) {
            // if no snap shot is taken but today is within the release period, or the list is empty, take today's stats
            firstSnapshot = today;
            remainingEffortAtFirstSnapshot = todayRemainingEffort;
        } else if (snapshotList.size() == i) {
            // no snap shot is taken and today is outside the release period
            firstSnapshot = PlanningFolderCalculator.midnight((snapshotList.get(0)).getSnapshotDate()).getTime();
            // Every snapshot is zero here, so the first point is the first snapshot's date with an
            // effort of 0.
            remainingEffortAtFirstSnapshot = getRemainingEffort(snapshotList.get(0));
        } else {
            // As some of the initial snapshots show 0 effort and we really want to see the base effort line, we will
            // start the row at the snapshot when an effort value shows up for the first time
            firstSnapshot = PlanningFolderCalculator.midnight((snapshotList.get(i)).getSnapshotDate()).getTime();
            remainingEffortAtFirstSnapshot = getRemainingEffort(snapshotList.get(i));
        }
        // Inside the period, the line ends at today's live remaining effort rather than at the
        // last stored snapshot.
        if (today >= start && today <= end) {
            // if today is within the release period, take today's stats
            lastSnapshot = today;
            remainingEffortAtLastSnapshot = todayRemainingEffort;
        } else if (snapshotList.size() == 0) {
            lastSnapshot = today;
            remainingEffortAtLastSnapshot = todayRemainingEffort;
        } else {
            PlanningFolderStatsSnapshotsRow lastSnapshotRow = snapshotList.get(snapshotList.size() - 1);
            lastSnapshot = PlanningFolderCalculator.midnight(lastSnapshotRow.getSnapshotDate()).getTime();
            remainingEffortAtLastSnapshot = getRemainingEffort(lastSnapshotRow);
        }
        return new Quartet<Long, Integer, Long, Integer>(firstSnapshot, remainingEffortAtFirstSnapshot, lastSnapshot,
                remainingEffortAtLastSnapshot);
    }

    /**
     * Finds the same end points for story points. Snapshots use the sum of the six story-point
     * buckets, and today's live value comes from getOpenPoints().
     */
    public static Quartet<Long, Integer, Long, Integer> getSnapshotsAndStoryPoints(long start, long end, long today, PlanningFolderStatsSnapshotsList<PlanningFolderStatsSnapshotsRow> snapshotList, PlanningFolderSummaryData todayStats) {
        // snapshotList will be the list of data points in order of their time stamp

        int i = 0; // scroll through the list to find when story points show up
        for (i = 0; i < snapshotList.size(); i++) {
            PlanningFolderStatsSnapshotsRow effortSnapshot = snapshotList.get(i);
            int startEffort = getStoryPoints(effortSnapshot);
            if (startEffort != 0) {
                break;
            }

        }
        long firstSnapshot = 0L; // first snap shot date
        int storyPointsAtFirstSnapshot = 0; // story points for first snap shot
        long lastSnapshot = 0L; // last snap shot date
        int storyPointsAtLastSnapshot = 0; // story points for last snap shot
        if (snapshotList.size() == i) {
            // no snap shot is taken
            firstSnapshot = today;
            storyPointsAtFirstSnapshot = todayStats.getOpenPoints();
        } else {
            firstSnapshot = PlanningFolderCalculator.midnight((snapshotList.get(i)).getSnapshotDate()).getTime();
            // As some of the initial snapshots show 0 effort and we really want to see the base effort line, we will
            // start the row at the snapshot when an effort value shows up for the first time
            storyPointsAtFirstSnapshot = getStoryPoints(snapshotList.get(i));
        }
        if (snapshotList.size() == i && (i == 0 || today >= start && today <= end)) {
            // no snap shot is taken but today is within the release period, or the list is empty, take today's stats
            firstSnapshot = today;
            storyPointsAtFirstSnapshot = todayStats.getOpenPoints();
        } else if (snapshotList.size() == i) {
            // no snap shot is taken and today is outside the release period
            firstSnapshot = PlanningFolderCalculator.midnight((snapshotList.get(0)).getSnapshotDate()).getTime();
            storyPointsAtFirstSnapshot = getStoryPoints(snapshotList.get(0));
        } else {
            // As some of the initial snapshots show 0 effort and we really want to see the base effort line, we will
            // start the row at the snapshot when an effort value shows up for the first time
            firstSnapshot = PlanningFolderCalculator.midnight((snapshotList.get(i)).getSnapshotDate()).getTime();
            storyPointsAtFirstSnapshot = getStoryPoints(snapshotList.get(i));
        }
        if (today >= start && today <= end) {
            // if today is within the release period, take today's stats
            lastSnapshot = today;
            storyPointsAtLastSnapshot = todayStats.getOpenPoints();
        } else if (snapshotList.size() == 0) {
            lastSnapshot = today;
            storyPointsAtLastSnapshot = todayStats.getOpenPoints();
        } else {
            PlanningFolderStatsSnapshotsRow lastSnapshotRow = snapshotList.get(snapshotList.size() - 1);
            lastSnapshot = PlanningFolderCalculator.midnight(lastSnapshotRow.getSnapshotDate()).getTime();
            storyPointsAtLastSnapshot = getStoryPoints(lastSnapshotRow);
        }
        return new Quartet<Long, Integer, Long, Integer>(firstSnapshot, storyPointsAtFirstSnapshot, lastSnapshot, storyPointsAtLastSnapshot);
    }

    /**
     * Returns the mean velocity of the folder's child iterations, rounded with Math.round. For
     * example, 10, 15 and 20 give 15, and 10 and 15 give 12.5, returned as 13. A null or empty
     * child list gives 0. Each child costs one service call.
     */
    public static long getReleaseAverageVelocity(PlanningFolderKey planningFolderKey, UserSessionKey sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException {
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        List<String> childFolderIds = planningApp.getChildIterationIds(planningFolderKey.getGuid(), new UserSessionKey[]{sessionKey});
        long avgVelocity = 0L;
        if (childFolderIds != null && childFolderIds.size() > 0) {
            long totalVelocity = 0L;
            for (String folderId : childFolderIds) {
                Number pfVelocity = planningApp.getPlanningFolderVelocity(folderId, new UserSessionKey[]{sessionKey});
                totalVelocity += pfVelocity.longValue();
            }
            avgVelocity = Math.round((double) totalVelocity / childFolderIds.size());
        }
        return avgVelocity;
    }

    /**
     * Builds one burndown row per chosen date. Each row holds remaining effort and story points
     * per priority, plus the ideal effort and story-point lines. Dates are thinned toward
     * maxDataPoints.
     */
    public static BurndownSummary buildBurndownSummary(PlanningFolderKey planFolderKey, UserSessionKey sessionKey, HttpServletRequest httpServletRequest) throws NoSuchObjectException, RBACPermissionDeniedException, PermissionDeniedException {
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        PlanningFolderStatsSnapshotsList<PlanningFolderStatsSnapshotsRow> snapshotList = (PlanningFolderStatsSnapshotsList<PlanningFolderStatsSnapshotsRow>) planningApp.getPlanningFolderStatsSnapshots(planFolderKey, new UserSessionKey[]{sessionKey});
        PlanningFolderSummaryData todayStats = planningApp.getPlanningFolderSummaryPriorityBasedCounts(planFolderKey, new UserSessionKey[]{sessionKey});
        // Rewrites each row's date to midnight, so the day comparisons and TreeSet lookups below
        // match whole days. The rows of the returned list are modified in place.
        for (PlanningFolderStatsSnapshotsRow row : snapshotList) {
            row.setSnapshotDate(PlanningFolderCalculator.midnight(row.getSnapshotDate()));
        }
        // All three are truncated to midnight so they compare as whole days with the normalized
        // snapshot dates.
        long start = PlanningFolderCalculator.midnight(todayStats.getStartDate()).getTime();
        long end = PlanningFolderCalculator.midnight(todayStats.getEndDate()).getTime();
        long today = PlanningFolderCalculator.midnight(new Date()).getTime();

        Quartet<Long, Integer, Long, Integer> effortsAndRemainingOnes = PlanningFolderCalculator.getSnapshotsAndEfforts(start, end, today, snapshotList, todayStats);
        long firstSnapshot = effortsAndRemainingOnes.getFirstValue().longValue();
        int remainingEffortAtFirstSnapshot = effortsAndRemainingOnes.getSecondValue().intValue();
        long lastSnapshot = effortsAndRemainingOnes.getThirdValue().longValue();
        int remainingEffortAtLastSnapshot = effortsAndRemainingOnes.getFourthValue().intValue();

        Quartet<Long, Integer, Long, Integer> storyPointsSnapshots = PlanningFolderCalculator.getSnapshotsAndStoryPoints(start, end, today, snapshotList, todayStats);
        long firstSnapshotStoryPoints = storyPointsSnapshots.getFirstValue().longValue();
        int storyPointsAtFirstSnapshot = storyPointsSnapshots.getSecondValue().intValue();
        long lastSnapshotStoryPoints = storyPointsSnapshots.getThirdValue().longValue();
        int storyPointsAtLastSnapshot = storyPointsSnapshots.getFourthValue().intValue();

        boolean showEffort = false;
        int maxDataPoints = getMaxDataPoints();
        // % of days (indexes) to skip in order to show maximum number of days where actual
        // events occured
        long chunkSize = 86400000L; // one day in milliseconds
        long totalDuration = end - start;
        // When the period spans more days than maxDataPoints, dates are spaced chunkSize apart
        // instead of daily. Example: 90 days with a limit of 30 gives size 3 and a 4-day chunk. 45
        // days with the same limit gives size 1, because of integer division, and a 2-day chunk.
        // Adding one day rounds the spacing up rather than down, so the dates stay near or below
        // the limit.
        if (maxDataPoints > 0 && (totalDuration / 86400000L) > maxDataPoints) {
            // calculate how many consecutive days to be skipped for each data point
            long size = totalDuration / maxDataPoints / 86400000L;
            chunkSize = (size * 86400000L) + 86400000L;
        }

        // store the dates to be shown on the chart

        Set<Long> datesForBurndown = new TreeSet<Long>(); // Use a TreeSet to have the dates 
        // sorted by value.

        long referenceDay;
        long newDate;

        // first move backward from either the last snapshot date or current date
        if (today < start || today > end) {
            // Outside the period the dates are anchored on lastSnapshot. Inside the period they
            // are anchored on today.
            referenceDay = lastSnapshot;
        } else {
            referenceDay = today;
        }

        // The reference day is added without checking it against start and end, so a last snapshot
        // taken after end still gets a date.
        datesForBurndown.add(referenceDay);

        // Dates are anchored on referenceDay and stepped back by chunkSize until they pass start.
        // For example, a reference on day 20 with a 4-day chunk adds days 16, 12, 8 and so on.
        // Start itself appears only when its distance from the reference is a multiple of the
        // chunk.
        for (newDate = PlanningFolderCalculator.midnight(new Date(referenceDay - chunkSize)).getTime(); newDate >= start; newDate = PlanningFolderCalculator.midnight(new Date(newDate - chunkSize)).getTime()) {
            datesForBurndown.add(newDate);
        }

        // then move forward from current date (the extra hour keeps daylight saving shifts from repeating a day)
        for (newDate = PlanningFolderCalculator.midnight(new Date(today + chunkSize)).getTime(); newDate <= end; newDate = PlanningFolderCalculator.midnight(new Date(newDate + chunkSize + 3600000L)).getTime()) {
            // This loop starts from today, not from referenceDay. When today is after end it adds
            // nothing. When today is before start it also adds the days between today and start.
            datesForBurndown.add(newDate);
        }

        // Row dates use the requesting user's date pattern.
        DateFormat formatter = new SimpleDateFormat(DateUtil.getDatePattern(httpServletRequest, RequestUtil.getUserData(httpServletRequest)));
        BurndownSummary burndownSummary = new BurndownSummary();

        for (PlanningFolderStatsSnapshotsRow snapshot : snapshotList) {
            int estimatedEffort = getEstimatedEffort(snapshot);
            // Once any snapshot has a nonzero estimate, showEffort stays true. Rows before that
            // get null, and every later row gets a number, even 0.
            showEffort |= (estimatedEffort != 0);
            Date snapshotTime = PlanningFolderCalculator.midnight(snapshot.getSnapshotDate());
            // Only snapshots that fall on one of the chosen dates become rows. The others are left
            // out of the chart.
            if (datesForBurndown.contains(Long.valueOf(snapshotTime.getTime()))) {
                burndownSummary.addSummaryData(formatter.format(snapshotTime), // date 
                        snapshot.getRemainingPriority0(), // remaining critical efforts
                        snapshot.getRemainingPriority1(), // remaining high efforts
                        snapshot.getRemainingPriority2(), // remaining medium efforts
                        snapshot.getRemainingPriority3(), // remaining low efforts
                        snapshot.getRemainingPriority4(), // remaining very low efforts
                        snapshot.getRemainingPriority5(), // remaining unlisted efforts
                        showEffort ? Integer.valueOf(estimatedEffort) : null,
                        snapshot.getStoryPointsPriority0(), // story points critical
                        snapshot.getStoryPointsPriority1(), // story points high
                        snapshot.getStoryPointsPriority2(), // story points medium
                        snapshot.getStoryPointsPriority3(), // story points low
                        snapshot.getStoryPointsPriority4(), // story points very low
                        snapshot.getStoryPointsPriority5(), // story points unlisted
                        PlanningFolderCalculator.calculateVelocityLine(snapshot.getSnapshotDate().getTime(), firstSnapshot,
                                lastSnapshot,
                                remainingEffortAtFirstSnapshot,
                                remainingEffortAtLastSnapshot),
                        PlanningFolderCalculator.calculateVelocityLine(snapshot.getSnapshotDate().getTime(),
                                firstSnapshotStoryPoints,
                                lastSnapshotStoryPoints,
                                storyPointsAtFirstSnapshot, storyPointsAtLastSnapshot));
                // Removing the date means a second snapshot on the same day is skipped. It also
                // means the loop below handles only dates that had no snapshot.
                datesForBurndown.remove(Long.valueOf(snapshotTime.getTime()));
            }
        }

        // to display the values of the dates for which we don't know the exact numbers
        int position = 0;
        Long burndownDate;
        SummaryEffortsByPriorityData effortsByPriorityData = todayStats.getPriorityBasedEffortsData();
        // The TreeSet yields the remaining dates in ascending order. A remaining date from
        // firstSnapshot to lastSnapshot gets no row unless it is today inside the period.
        for (Iterator<Long> iterator = datesForBurndown.iterator(); iterator.hasNext();) {
            burndownDate = iterator.next();
            // Today's row is built from the live totals and labelled with the "now" message
            // instead of a date. It appears here only when no snapshot fell on today.
            if (burndownDate.longValue() == today && today >= start && today <= end) {
                int estimatedEffort = effortsByPriorityData.getEstimatedPriority0() + effortsByPriorityData.getEstimatedPriority1() + effortsByPriorityData.getEstimatedPriority2() + effortsByPriorityData.getEstimatedPriority3() + effortsByPriorityData.getEstimatedPriority4() + effortsByPriorityData.getEstimatedPriority5();

                showEffort |= (estimatedEffort != 0);
                burndownSummary.addSummaryData(MessageUtil.renderString(httpServletRequest, "planning", "chart.burndown.now"),
                        effortsByPriorityData.getRemainingPriority0(), effortsByPriorityData.getRemainingPriority1(),
                        effortsByPriorityData.getRemainingPriority2(), effortsByPriorityData.getRemainingPriority3(),
                        effortsByPriorityData.getRemainingPriority4(), effortsByPriorityData.getRemainingPriority5(),
                        showEffort ? Integer.valueOf(estimatedEffort) : null, // estimated
                        effortsByPriorityData.getStoryPointsPriority0(), effortsByPriorityData.getStoryPointsPriority1(),
                        effortsByPriorityData.getStoryPointsPriority2(), effortsByPriorityData.getStoryPointsPriority3(),
                        effortsByPriorityData.getStoryPointsPriority4(), effortsByPriorityData.getStoryPointsPriority5(),// effort/story points
                        PlanningFolderCalculator.calculateVelocityLine(today, // for today
                                firstSnapshot, lastSnapshot, remainingEffortAtFirstSnapshot, remainingEffortAtLastSnapshot), PlanningFolderCalculator.calculateVelocityLine(today, // for today
                                firstSnapshotStoryPoints, lastSnapshotStoryPoints, storyPointsAtFirstSnapshot, storyPointsAtLastSnapshot));
            } else if (burndownDate.longValue() < firstSnapshot) {
                // show zero values prior to the first snapshot
                burndownSummary.addSummaryData(position++,// generate the index value of the time stamp
                        formatter.format(new Date(burndownDate.longValue())), 0, 0, 0, 0, 0, 0, null,
                        0, 0, 0, 0, 0, 0, "", "");
            } else if (burndownDate.longValue() > lastSnapshot) {
                // After the last snapshot there is no measured data. The bars are zero, but both
                // ideal lines are extended to these dates.
                burndownSummary.addSummaryData(formatter.format(new Date(burndownDate.longValue())),
                        0, 0, 0, 0, 0, 0, null, 0, 0, 0, 0, 0, 0,
                        PlanningFolderCalculator.calculateVelocityLine(burndownDate.longValue(),
                                firstSnapshot, lastSnapshot, remainingEffortAtFirstSnapshot,
                                remainingEffortAtLastSnapshot),
                        PlanningFolderCalculator.calculateVelocityLine(burndownDate.longValue(),
                                firstSnapshotStoryPoints, lastSnapshotStoryPoints,
                                storyPointsAtFirstSnapshot, storyPointsAtLastSnapshot));
            }

        }
        return burndownSummary;
    }

    private static int getRemainingEffort(PlanningFolderStatsSnapshotsRow snapshot) {
        return snapshot.getRemainingPriority0() + snapshot.getRemainingPriority1() + snapshot.getRemainingPriority2() + snapshot.getRemainingPriority3() + snapshot.getRemainingPriority4() + snapshot.getRemainingPriority5();
    }

    private static int getStoryPoints(PlanningFolderStatsSnapshotsRow snapshot) {
        return snapshot.getStoryPointsPriority0() + snapshot.getStoryPointsPriority1() + snapshot.getStoryPointsPriority2() + snapshot.getStoryPointsPriority3() + snapshot.getStoryPointsPriority4() + snapshot.getStoryPointsPriority5();
    }

    /**
     * Returns the start of the given day in the JVM default time zone. The argument itself is not
     * changed.
     */
    public static Date midnight(Date time) {
        // reset the time value to not take into consideration the time part of the date
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * A value of zero or less turns date thinning off, which gives one date per day.
     */
    private static int getMaxDataPoints() {
        return SfConfiguration.getConfiguration().getMaxDataPointsForBurndown();
    }

    private static int getEstimatedEffort(PlanningFolderStatsSnapshotsRow snapshot) {
        return snapshot.getEstimatedPriority0() + snapshot.getEstimatedPriority1() + snapshot.getEstimatedPriority2() + snapshot.getEstimatedPriority3() + snapshot.getEstimatedPriority4() + snapshot.getEstimatedPriority5();
    }

    /**
     * Straight line through the first point (firstSnapshotDate, remainingEffortAtFirstSnapshot)
     * and the last point (lastSnapshotDate, remainingEffortAtLastSnapshot), evaluated at date and
     * returned as text. Example: first point on day 0 with 100, last point on day 10 with 0, date
     * on day 5 gives ((0-5)*0 + (5-10)*100)/(0-10) = 50, shown as "50". Dates after the last point
     * continue the same line.
     */
    private static String calculateVelocityLine(long date, long firstSnapshotDate, long lastSnapshotDate, int remainingEffortAtFirstSnapshot, int remainingEffortAtLastSnapshot) {
        // Equal dates would divide by zero, so a line with a single point is left blank.
        if (firstSnapshotDate == lastSnapshotDate) {
            return "";
        }
        // linear interpolation between the first and the last snapshot
        float result = (firstSnapshotDate - date) * remainingEffortAtLastSnapshot;
        result += (date - lastSnapshotDate) * remainingEffortAtFirstSnapshot;
        result /= (firstSnapshotDate - lastSnapshotDate);
        // Past the point where the line reaches zero, extrapolation goes negative, and those dates
        // get a blank instead.
        if (result < 0) {
            return "";
        }
        // Shows up to two decimals with no trailing zeros: 12.5 gives "12.5" and 50.0 gives "50".
        // The decimal separator follows the JVM default locale.
        return new DecimalFormat("0.##").format(result);
    }
}
