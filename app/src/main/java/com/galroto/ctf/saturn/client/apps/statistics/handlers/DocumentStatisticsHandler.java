/*
 * Builds document activity chart data for one project from statistic rows held by the statistics
 * service. The base class supplies the period, calendar and frequency. This class turns them into
 * a filter on the row date, fetches the rows, and adds created, edited and downloaded counts to a
 * category dataset only for the columns the request selects. getDisplayColumns offers the same
 * three column ids with localized labels, and getStatisticalColumns reads the selection back from
 * the request, falling back to all three. Each series keeps a fixed colour in both the empty and
 * the filled branch.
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
import com.jalvinex.sf.server.services.statistics.DocumentStatisticList;
import com.jalvinex.sf.server.services.statistics.DocumentStatisticListFilter;
import com.jalvinex.sf.server.services.statistics.DocumentStatisticRow;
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
 * Document Statistics Handler
 */
public class DocumentStatisticsHandler extends AbstractStatisticsHandler {

    /**
     * Message keys for the three series. They name the dataset series and, once localized, the
     * labels returned by getDisplayColumns.
     */
    private static final BundledActionMessage CREATED_KEY =
        new BundledActionMessage("column.documentStatistics.created", "statistics");
    private static final BundledActionMessage EDITED_KEY =
        new BundledActionMessage("column.documentStatistics.edited", "statistics");
    private static final BundledActionMessage DOWNLOADED_KEY =
        new BundledActionMessage("column.documentStatistics.downloaded", "statistics");
    /**
     * Column ids shared by getDisplayColumns and the statData request parameter; a selection must
     * use these exact strings for a series to be charted.
     */
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_EDITED = "edited";
    public static final String COLUMN_DOWNLOADED = "downloaded";
    private static final BundledActionMessage CHART_TITLE_WEEK =
        new BundledActionMessage("title.documentStatistics.week", "statistics");
    private static final BundledActionMessage CHART_TITLE_MONTH =
        new BundledActionMessage("title.documentStatistics.month", "statistics");
    private static final BundledActionMessage CHART_TITLE_YEAR =
        new BundledActionMessage("title.documentStatistics.year", "statistics");
    private static final BundledActionMessage CHART_TITLE_LIFE_TIME =
        new BundledActionMessage("title.documentStatistics.lifetime", "statistics");
    private static final BundledActionMessage TITLE_KEY =
        new BundledActionMessage("edit.document_statistics.title", "statistics");
    private static final BundledActionMessage VALUE_AXIS_KEY =
            new BundledActionMessage("label.value.documentStatistics", "statistics");

    /**
     * Maps each column id to its label in the user's locale. LinkedHashMap keeps the insertion
     * order created, edited, downloaded, so the columns come out in that order.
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
     * Returns a dataset with one entry per selected column per statistic row in the date window;
     * its frequency comes from getFrequency, or from configureLifetime for the lifetime period.
     */
    @Override
    protected SfCategoryDataset getStatisticalData(final HttpServletRequest request,
                                                   final GetStatisticsRequest statisticsRequest,
                                                   final ProjectKey projectKey,
                                                   final UserSessionKey sessionKey) {
        StatisticsService statistics = ServiceUtil.getStatisticsService();
        String statPeriod = getStatisticalPeriod(statisticsRequest);
        Calendar cal = getCalendar();
        // getFrequency receives cal before cal.getTime() is read for the filter, so the window
        // starts at whatever time cal holds after that call.
        int frequency = getFrequency(statPeriod, cal);
        Filter filter;

        // Comparing against the literal sends a null period to the between branch. Lifetime
        // filters only by rows dated before now.
        if ("lifetime".equals(statPeriod)) {
            frequency = configureLifetime(frequency, projectKey, sessionKey);
            filter = DateFilter.newBeforeFilter(DocumentStatisticListFilter.STAT_DATE, new Date());
        } else {
            filter = DateFilter.newBetweenFilter(DocumentStatisticListFilter.STAT_DATE,
                cal.getTime(), new Date());
        }
        DocumentStatisticList<DocumentStatisticRow> stats =
                statistics.listDocumentStatistics(projectKey, filter, sessionKey);
        // Built once, outside the row loop, and checked only with contains, so unknown ids and
        // duplicates in the selection have no effect.
        List<String> statColumns = getStatisticalColumns(statisticsRequest);
        SfCategoryDataset categoryDataset =
                new SfCategoryDataset(getLocale(request), frequency);
        // With no rows, each selected series gets a single 0 entry dated now so it still appears.
        // An empty selection adds nothing in either branch.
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
            // Each row adds up to three entries under its statistic date. For example, a row with
            // created 4, edited 2 and downloaded 7, with created and downloaded selected, adds 4
            // and 7.
            for (DocumentStatisticRow statRow : stats) {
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
     * Returns a new list built from the statData parameter, copied in the given order; for
     * example, [edited] charts only edits. With no parameter map or no statData key, all three
     * column ids are returned.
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
