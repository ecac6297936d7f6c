/*
 * Builds file release (FRS) activity chart data for one project, using the same flow as the other
 * statistic handlers. The shared base supplies the period, calendar and frequency, which are
 * turned into a filter on the FRS row date before the rows are fetched from the statistics
 * service. Created, edited and downloaded counts go into a category dataset only for the columns
 * chosen in the request. getDisplayColumns publishes the three column ids with localized labels,
 * and getStatisticalColumns reads the choice back, defaulting to all three.
 */
package com.galroto.ctf.saturn.client.apps.statistics.handlers;

import com.galroto.ctf.saturn.client.apps.statistics.GetStatisticsRequest;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.client.apps.global.SfCategoryDataset;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.statistics.FrsStatisticList;
import com.jalvinex.sf.server.services.statistics.FrsStatisticListFilter;
import com.jalvinex.sf.server.services.statistics.FrsStatisticRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * FRS Statistics Handler
 */
public class FrsStatisticsHandler extends AbstractStatisticsHandler {

    /**
     * Series keys for the three FRS counts. They label the dataset series and, after localization,
     * the display column names.
     */
    private static final BundledActionMessage CREATED_KEY =
        new BundledActionMessage("column.frsStatistics.created", "statistics");
    private static final BundledActionMessage EDITED_KEY =
        new BundledActionMessage("column.frsStatistics.edited", "statistics");
    private static final BundledActionMessage DOWNLOADED_KEY =
        new BundledActionMessage("column.frsStatistics.downloaded", "statistics");
    /**
     * Ids the statData parameter must contain for the matching series to be added; any other
     * string is ignored.
     */
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_EDITED = "edited";
    public static final String COLUMN_DOWNLOADED = "downloaded";
    private static final BundledActionMessage CHART_TITLE_WEEK =
        new BundledActionMessage("title.frsStatistics.week", "statistics");
    private static final BundledActionMessage CHART_TITLE_MONTH =
        new BundledActionMessage("title.frsStatistics.month", "statistics");
    private static final BundledActionMessage CHART_TITLE_YEAR =
        new BundledActionMessage("title.frsStatistics.year", "statistics");
    private static final BundledActionMessage CHART_TITLE_LIFE_TIME =
        new BundledActionMessage("title.frsStatistics.lifetime", "statistics");
    private static final BundledActionMessage TITLE_KEY =
        new BundledActionMessage("edit.frs_statistics.title", "statistics");
    private static final BundledActionMessage VALUE_AXIS_KEY =
            new BundledActionMessage("label.value.frsStatistics", "statistics");

    /**
     * Produces id-to-label pairs in the request user's locale. The LinkedHashMap keeps created,
     * edited, downloaded in insertion order.
     */
    @Override
    public Map<String, String> getDisplayColumns(final HttpServletRequest request) {
        Map<String, String> displayColumns = new LinkedHashMap<String, String>();

        displayColumns.put(COLUMN_CREATED, Localizer.getLocalizedApplicationString(
            CREATED_KEY.getKey(), CREATED_KEY.getValues(),
            CREATED_KEY.getBundle(), RequestUtil.getUserLocale(request)));
        displayColumns.put(COLUMN_EDITED, Localizer.getLocalizedApplicationString(
            EDITED_KEY.getKey(), EDITED_KEY.getValues(),
            EDITED_KEY.getBundle(), RequestUtil.getUserLocale(request)));
        displayColumns.put(COLUMN_DOWNLOADED, Localizer.getLocalizedApplicationString(
            DOWNLOADED_KEY.getKey(), DOWNLOADED_KEY.getValues(),
            DOWNLOADED_KEY.getBundle(), RequestUtil.getUserLocale(request)));

        return displayColumns;
    }

    @Override
    protected BundledActionMessage getChartTitleWeek() {
        return CHART_TITLE_WEEK;
    }

    @Override
    protected BundledActionMessage getChartTitleMonth() {
        return CHART_TITLE_MONTH;
    }

    @Override
    protected BundledActionMessage getChartTitleYear() {
        return CHART_TITLE_YEAR;
    }

    @Override
    protected BundledActionMessage getChartTitleLifeTime() {
        return CHART_TITLE_LIFE_TIME;
    }

    @Override
    protected BundledActionMessage getTitle() {
        return TITLE_KEY;
    }

    @Override
    protected BundledActionMessage getValueAxisLabel() {
        return VALUE_AXIS_KEY;
    }

    /**
     * Fetches FRS statistic rows for the period window and turns the selected counts of each row
     * into dataset entries. For lifetime, the frequency is taken from configureLifetime instead.
     */
    @Override
    protected SfCategoryDataset getStatisticalData(final HttpServletRequest request,
                                                   final GetStatisticsRequest statisticsRequest,
                                                   final ProjectKey projectKey,
                                                   final UserSessionKey sessionKey) {
        StatisticsService statistics = ServiceUtil.getStatisticsService();
        String statPeriod = getStatisticalPeriod(statisticsRequest);
        Calendar cal = getCalendar();
        // cal goes to getFrequency first and is then read by cal.getTime() as the lower bound of
        // the window, so that order must be kept.
        int frequency = getFrequency(statPeriod, cal);
        Filter filter;

        // A null period fails this literal comparison and takes the between branch. Lifetime has
        // only the upper bound of now.
        if ("lifetime".equals(statPeriod)) {
            frequency = configureLifetime(frequency, projectKey, sessionKey);
            filter = DateFilter.newBeforeFilter(FrsStatisticListFilter.STAT_DATE, new Date());
        } else {
            filter = DateFilter.newBetweenFilter(FrsStatisticListFilter.STAT_DATE,
                cal.getTime(), new Date());
        }
        FrsStatisticList<FrsStatisticRow> stats =
                statistics.listFrsStatistics(projectKey, filter, sessionKey);
        // Selection is resolved once. Later checks use contains, so repeated or unrecognised ids
        // change nothing.
        List<String> statColumns = getStatisticalColumns(statisticsRequest);
        SfCategoryDataset categoryDataset =
                new SfCategoryDataset(getLocale(request), frequency);
        // When nothing matches, each chosen series gets a 0 entry dated now, so an empty chart
        // still lists those series.
        if (stats == null || stats.isEmpty()) {
            Date statDate = new Date();
            if (statColumns.contains(COLUMN_CREATED)) {
                categoryDataset.addData(0, CREATED_KEY, statDate, 1, "#cf00dd");
            }
            if (statColumns.contains(COLUMN_EDITED)) {
                categoryDataset.addData(0, EDITED_KEY, statDate, 1, "#34bac5");
            }
            if (statColumns.contains(COLUMN_DOWNLOADED)) {
                categoryDataset.addData(0, DOWNLOADED_KEY, statDate, 1, "#e0c769");
            }
        } else {
            // Every row contributes its own counts under its statistic date. For example, created
            // 1, edited 0 and downloaded 9, with all columns selected, adds 1, 0 and 9.
            for (FrsStatisticRow statRow : stats) {
                Date statDate = statRow.getStatDate();
                if (statColumns.contains(COLUMN_CREATED)) {
                    categoryDataset.addData(statRow.getCreated(), CREATED_KEY, statDate, 1, "#cf00dd");
                }
                if (statColumns.contains(COLUMN_EDITED)) {
                    categoryDataset.addData(statRow.getEdited(), EDITED_KEY, statDate, 1, "#34bac5");
                }
                if (statColumns.contains(COLUMN_DOWNLOADED)) {
                    categoryDataset.addData(statRow.getDownloaded(), DOWNLOADED_KEY, statDate, 1, "#e0c769");
                }
            }
        }
        return categoryDataset;
    }

    /**
     * Copies the ids from statData in the given order into a fresh list, so an empty statData list
     * selects nothing. A missing parameter map or a missing statData key selects created, edited
     * and downloaded.
     */
    protected List<String> getStatisticalColumns(final GetStatisticsRequest statisticsRequest) {
        List<String> statisticalColumns = new ArrayList<String>();

        if (statisticsRequest.getStatParameters() != null
                && statisticsRequest.getStatParameters().containsKey("statData")) {
            List<String> statColumns =
                    (List<String>) statisticsRequest.getStatParameters().get("statData");
            for (String statColumn : statColumns) {
                statisticalColumns.add(statColumn);
            }
        } else {
            statisticalColumns.add(COLUMN_CREATED);
            statisticalColumns.add(COLUMN_EDITED);
            statisticalColumns.add(COLUMN_DOWNLOADED);
        }
        return statisticalColumns;
    }
}
