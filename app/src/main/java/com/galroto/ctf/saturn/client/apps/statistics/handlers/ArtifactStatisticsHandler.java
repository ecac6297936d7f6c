/*
 * Charts artifact statistics for one project as created, edited and closed counts. It offers these
 * three columns in the form, overrides the period chart titles, page title and value-axis label,
 * and builds the dataset by querying the statistics service for rows within the selected date
 * range. Each row contributes one data point per selected column, with that column's color and the
 * row's date. When the service returns no rows, a single zero point dated now is added for each
 * selected column instead.
 */
package com.galroto.ctf.saturn.client.apps.statistics.handlers;

import com.galroto.ctf.saturn.client.apps.statistics.GetStatisticsRequest;
import com.galroto.ctf.saturn.client.apps.statistics.common.StatisticsHandleException;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.client.apps.global.SfCategoryDataset;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.statistics.ArtifactStatisticList;
import com.jalvinex.sf.server.services.statistics.ArtifactStatisticListFilter;
import com.jalvinex.sf.server.services.statistics.ArtifactStatisticRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ArtifactStatisticsHandler extends AbstractStatisticsHandler {

    private static final BundledActionMessage CREATED_KEY = new BundledActionMessage("column.artifactStatistics.created", "statistics");
    private static final BundledActionMessage EDITED_KEY = new BundledActionMessage("column.artifactStatistics.edited", "statistics");
    private static final BundledActionMessage CLOSED_KEY = new BundledActionMessage("column.artifactStatistics.closed", "statistics");
    /**
     * These column keys are both the checkbox values offered in the form and the names matched
     * against the selected columns in getStatisticalData.
     */
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_EDITED = "edited";
    public static final String COLUMN_CLOSED = "closed";
    private static final BundledActionMessage CHART_TITLE_WEEK = new BundledActionMessage("title.artifactStatistics.week", "statistics");
    private static final BundledActionMessage CHART_TITLE_MONTH = new BundledActionMessage("title.artifactStatistics.month", "statistics");
    private static final BundledActionMessage CHART_TITLE_YEAR = new BundledActionMessage("title.artifactStatistics.year", "statistics");
    private static final BundledActionMessage CHART_TITLE_LIFE_TIME = new BundledActionMessage("title.artifactStatistics.lifetime", "statistics");
    private static final BundledActionMessage TITLE_KEY = new BundledActionMessage("edit.artifact_statistics.title", "statistics");
    private static final BundledActionMessage VALUE_AXIS_LABEL = new BundledActionMessage("label.value.artifactArtifactStatistics", "statistics");

    @Override
    public Map<String, String> getDisplayColumns(HttpServletRequest request) {
        // A LinkedHashMap keeps the checkboxes in created, edited, closed order.
        Map<String, String> displayColumns = new LinkedHashMap<>();
        displayColumns.put(COLUMN_CREATED, Localizer.getLocalizedApplicationString(CREATED_KEY.getKey(), CREATED_KEY.getValues(), CREATED_KEY.getBundle(),
                RequestUtil.getUserLocale(request)));
        displayColumns.put(COLUMN_EDITED, Localizer.getLocalizedApplicationString(EDITED_KEY.getKey(), EDITED_KEY.getValues(), EDITED_KEY.getBundle(), RequestUtil
                .getUserLocale(request)));
        displayColumns.put(COLUMN_CLOSED, Localizer.getLocalizedApplicationString(CLOSED_KEY.getKey(), CLOSED_KEY.getValues(), CLOSED_KEY.getBundle(), RequestUtil
                .getUserLocale(request)));
        return displayColumns;
    }

    @Override
    protected BundledActionMessage getChartTitleWeek () {
        return CHART_TITLE_WEEK;
    }

    @Override
    protected BundledActionMessage getChartTitleMonth () {
        return CHART_TITLE_MONTH;
    }

    @Override
    protected BundledActionMessage getChartTitleYear () {
        return CHART_TITLE_YEAR;
    }

    @Override
    protected BundledActionMessage getChartTitleLifeTime () {
        return CHART_TITLE_LIFE_TIME;
    }

    @Override
    protected BundledActionMessage getTitle() {
        return TITLE_KEY;
    }

    @Override
    protected BundledActionMessage getValueAxisLabel() {
        return VALUE_AXIS_LABEL;
    }

    @Override
    protected SfCategoryDataset getStatisticalData(HttpServletRequest request, GetStatisticsRequest statisticsRequest,
                                                   ProjectKey projectKey, UserSessionKey sessionKey) throws StatisticsHandleException {
        // get Saturn services for statistical data
        StatisticsService statistics = ServiceUtil.getStatisticsService();
        String statPeriod = getStatisticalPeriod(statisticsRequest);
        Calendar cal = getCalendar();
        // getFrequency also moves cal back to the period's start date, so cal.getTime() below must
        // come after this call.
        int frequency = getFrequency(statPeriod, cal);
        // The end date is the current instant rather than midnight, so rows dated today are
        // included.
        Date endDate = new Date();
        Filter filter;
        //If  the period is lifetime, then don't specify any start date and use the end date to
        // configure a 'less than end date' filter
        // otherwise use 'between start & end date' filter to retrieve the relevant data from the backend
        if (PERIOD_PROJECT_LIFETIME.equals(statPeriod)) {
            // For lifetime, getFrequency left frequency at 1, so the project's age decides the
            // aggregation instead.
            ProjectDO projectData = getProjectData(projectKey, sessionKey);
            frequency = configureLifetime(frequency, projectData);
            projectData.getCreatedDate();
            // Only an upper bound is set, so every row up to now is returned.
            filter = DateFilter.newBeforeFilter(ArtifactStatisticListFilter.STAT_DATE, endDate);
        } else {
            Date startDate = cal.getTime();
            // Example for the week period: the range runs from midnight six days ago to now.
            filter = DateFilter.newBetweenFilter(ArtifactStatisticListFilter.STAT_DATE, startDate, endDate);
        }
        ArtifactStatisticList<ArtifactStatisticRow> stats = statistics.listArtifactStatistics(projectKey, filter, new UserSessionKey[]{sessionKey});
        // Column names are not validated; any name other than the three constants simply matches
        // no check below.
        List statColumns = getStatisticalColumns(statisticsRequest);
        // The frequency chosen above is passed to the dataset along with the user's locale.
        SfCategoryDataset categoryDataset = new SfCategoryDataset(getLocale(request), frequency);

        if (stats != null && !stats.isEmpty()) {
            // Each row adds up to three points, one per selected column, all dated with the row's
            // statistic date.
            for (ArtifactStatisticRow statRow : stats) {
                Date statDate = statRow.getStatDate();
                if (statColumns.contains(COLUMN_CREATED)) {
                    categoryDataset.addData(statRow.getCreated(), CREATED_KEY, statDate, 1, CREATED_COLOR);
                }
                if (statColumns.contains(COLUMN_EDITED)) {
                    categoryDataset.addData(statRow.getEdited(), EDITED_KEY, statDate, 1, EDITED_COLOR);
                }
                if (statColumns.contains(COLUMN_CLOSED)) {
                    categoryDataset.addData(statRow.getClosed(), CLOSED_KEY, statDate, 1, CLOSED_COLOR);
                }
            }
        } else {
            // With no rows the chart still gets one point per selected column, dated now with
            // value 0.
            Date statDate = new Date();
            //adding a single data point with '0' as the value
            if (statColumns.contains(COLUMN_CREATED)) {
                categoryDataset.addData(0, CREATED_KEY, statDate, 1, CREATED_COLOR);
            }
            if (statColumns.contains(COLUMN_EDITED)) {
                categoryDataset.addData(0, EDITED_KEY, statDate, 1, EDITED_COLOR);
            }
            if (statColumns.contains(COLUMN_CLOSED)) {
                categoryDataset.addData(0, CLOSED_KEY, statDate, 1, CLOSED_COLOR);
            }
        }
        return categoryDataset;
    }

    /**
     * Returns a copy of the STAT_DATA list when the parameter is present, otherwise all three
     * columns. A present but empty list yields no columns, so the dataset receives no points at
     * all.
     */
    protected List<String> getStatisticalColumns(GetStatisticsRequest statisticsRequest) {
        List<String> statisticalColumns = new ArrayList<>();
        if (statisticsRequest.getStatParameters() != null && statisticsRequest.getStatParameters().containsKey(STAT_DATA)) {
            // The stored value is cast without a check; a value that is not a list of strings
            // fails here or while iterating.
            List<String> statColumns = (List) statisticsRequest.getStatParameters().get(STAT_DATA);

            for (String statColumn : statColumns) {
                statisticalColumns.add(statColumn);
            }

        } else {
            statisticalColumns.add(COLUMN_CREATED);
            statisticalColumns.add(COLUMN_EDITED);
            statisticalColumns.add(COLUMN_CLOSED);
        }
        return statisticalColumns;
    }
}
