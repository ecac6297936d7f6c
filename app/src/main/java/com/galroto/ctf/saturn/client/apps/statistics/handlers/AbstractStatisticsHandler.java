/*
 * Builds a localized chart configuration and a criteria form for one kind of statistics, leaving
 * the data itself to subclasses. getStatsChartData first asks the subclass for a dataset through
 * getStatisticalData, then localizes the axis labels, the chart title chosen by the selected
 * period and an optional page title with the user's locale taken from the HTTP request. It hands a
 * ChartData and the dataset to StatisticsChartBuilder and stores the resulting JSON in the
 * response. getStatsFormCriteria builds an optional column checkbox field plus a period select
 * field and passes them to StatisticsCriteriaBuilder. The remaining helpers turn a period key into
 * a start date, a frequency value and, for the lifetime period, an aggregation based on the
 * project's age.
 */
package com.galroto.ctf.saturn.client.apps.statistics.handlers;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.statistics.GetStatisticsRequest;
import com.galroto.ctf.saturn.client.apps.statistics.GetStatisticsResponse;
import com.galroto.ctf.saturn.client.apps.statistics.common.ChartData;
import com.galroto.ctf.saturn.client.apps.statistics.common.FormField;
import com.galroto.ctf.saturn.client.apps.statistics.common.IStatisticsCriteriaBuilder;
import com.galroto.ctf.saturn.client.apps.statistics.common.StatisticsChartBuilder;
import com.galroto.ctf.saturn.client.apps.statistics.common.StatisticsCriteriaBuilder;
import com.galroto.ctf.saturn.client.apps.statistics.common.StatisticsHandleException;
import com.jalvinex.sf.client.apps.global.SfCategoryDataset;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nl.pvanassen.highchart.api.shared.SeriesType;

/**
 * Subclasses must supply getTitle, getValueAxisLabel and getStatisticalData, and may override the
 * column map, the chart-title keys and the series type.
 */
public abstract class AbstractStatisticsHandler implements IStatisticsHandler {

    /**
     * Selected statistical columns
     */
    public static final String STAT_DATA = "statData";
    /**
     * Selected statistical period
     */
    public static final String STAT_PERIOD = "statPeriod";
    /**
     * Key for the week option in the statistics period selector
     *
     * @see #getValidStatPeriods(javax.servlet.http.HttpServletRequest)
     */
    public static final String PERIOD_LAST_WEEK = "week";
    /**
     * Key for the month option in the statistics period selector
     *
     * @see #getValidStatPeriods(javax.servlet.http.HttpServletRequest)
     */
    public static final String PERIOD_LAST_MONTH = "month";
    /**
     * Key for the year option in the statistics period selector
     *
     * @see #getValidStatPeriods(javax.servlet.http.HttpServletRequest)
     */
    public static final String PERIOD_LAST_YEAR = "year";
    /**
     * Key for the project lifetime option in the statistics period selector
     *
     * @see #getValidStatPeriods(javax.servlet.http.HttpServletRequest)
     */
    public static final String PERIOD_PROJECT_LIFETIME = "lifetime";
    /**
     * Time period in milliseconds for a single day
     */
    private static final long AGE_DAY = 24 * 60 * 60 * 1000L;
    /**
     * Time period in milliseconds for a single week
     */
    protected static final long AGE_WEEK = 7 * AGE_DAY;
    /**
     * Time period in milliseconds for a single month
     */
    protected static final long AGE_MONTH = 31 * AGE_DAY;
    /**
     * Time period in milliseconds for a single year
     */
    protected static final long AGE_YEAR = 365 * AGE_DAY;
    /**
     * Hex color values for different columns/data series in the chart
     */
    protected static final String CREATED_COLOR = "#cf00dd";
    protected static final String OPEN_COLOR = "#f7a35c";
    protected static final String EDITED_COLOR = "#34bac5";
    protected static final String CLOSED_COLOR = "#b5d568";
    protected static final String DOWNLOADED_COLOR = "#e0c769";
    protected static final String HOSTED_PROJECTS_COLOR = "#7cb5ec";
    /**
     * Shares its value with OPEN_COLOR, so the two series look the same if both appear in one
     * chart.
     */
    protected static final String REGISTERED_USERS_COLOR = "#f7a35c";
    /**
     * Shares its value with HOSTED_PROJECTS_COLOR.
     */
    protected static final String COMMITTED_COLOR = "#7cb5ec";
    /**
     * Select options for statistics time period
     */
    private static final BundledActionMessage PERIOD_LAST_WEEK_KEY = new BundledActionMessage("edit.timePeriod.value.week", "statistics");
    /**
     * These period keys serve both as labels for the select options and as the default chart
     * titles returned by getChartTitleWeek and its siblings.
     */
    private static final BundledActionMessage PERIOD_LAST_MONTH_KEY = new BundledActionMessage("edit.timePeriod.value.month", "statistics");
    private static final BundledActionMessage PERIOD_LAST_YEAR_KEY = new BundledActionMessage("edit.timePeriod.value.year", "statistics");
    private static final BundledActionMessage PERIOD_PROJECT_LIFETIME_KEY = new BundledActionMessage("edit.timePeriod.value.lifetime", "statistics");
    /**
     * Keys for Category axis label
     */
    private static final BundledActionMessage CATEGORY_AXIS_KEY = new BundledActionMessage("label.category.date", "statistics");
    /**
     * Keys for column to display in report
     */
    private static final BundledActionMessage STATISTICS_COLUMNS_KEY = new BundledActionMessage("list.sfmain.filter.apply", "statistics");
    /**
     * Keys for time period to filter statistics
     */
    private static final BundledActionMessage STATISTICS_TIME_PERIOD_KEY = new BundledActionMessage("edit.timePeriod.fieldname", "statistics");

    /**
     * Returns the raw STAT_PERIOD value without checking it against the four period keys; later
     * steps treat an unknown value as the week period.
     */
    protected String getStatisticalPeriod(GetStatisticsRequest statisticsRequest) {
        String statPeriod;

        // Falls back to the week period only when the parameter map is null or has no STAT_PERIOD
        // entry; a value that is present is returned as it is.
        if (statisticsRequest.getStatParameters() != null && statisticsRequest.getStatParameters().containsKey(STAT_PERIOD)) {
            statPeriod = (String) statisticsRequest.getStatParameters().get(STAT_PERIOD);
        } else {
            statPeriod = PERIOD_LAST_WEEK;
        }

        return statPeriod;
    }

    protected Map<String, String> getValidStatPeriods(HttpServletRequest request) {
        // A HashMap keeps no fixed option order; keys are the period constants, values are labels
        // localized for the request's user.
        Map<String, String> statPeriods = new HashMap<>();
        statPeriods.put(PERIOD_LAST_WEEK, Localizer.getLocalizedApplicationString(PERIOD_LAST_WEEK_KEY.getKey(), PERIOD_LAST_WEEK_KEY.getValues(),
                PERIOD_LAST_WEEK_KEY.getBundle(), RequestUtil.getUserLocale(request)));
        statPeriods.put(PERIOD_LAST_MONTH, Localizer.getLocalizedApplicationString(PERIOD_LAST_MONTH_KEY.getKey(), PERIOD_LAST_MONTH_KEY.getValues(),
                PERIOD_LAST_MONTH_KEY.getBundle(), RequestUtil.getUserLocale(request)));
        statPeriods.put(PERIOD_LAST_YEAR, Localizer.getLocalizedApplicationString(PERIOD_LAST_YEAR_KEY.getKey(), PERIOD_LAST_YEAR_KEY.getValues(),
                PERIOD_LAST_YEAR_KEY.getBundle(), RequestUtil.getUserLocale(request)));
        statPeriods.put(PERIOD_PROJECT_LIFETIME, Localizer.getLocalizedApplicationString(PERIOD_PROJECT_LIFETIME_KEY.getKey(), PERIOD_PROJECT_LIFETIME_KEY.getValues(),
                PERIOD_PROJECT_LIFETIME_KEY.getBundle(), RequestUtil.getUserLocale(request)));
        return statPeriods;
    }

    /**
     * A null result makes getStatsFormCriteria leave out the column checkbox field entirely;
     * subclasses override this to offer columns.
     */
    protected Map<String, String> getDisplayColumns(HttpServletRequest request) {
        return null;
    }

    /**
     * Configures the lifetime period when selected for calculating the display frequency. Weeks, months and years are supported.
     *
     * @param origAggregation aggregation calculated for last week, month or year.
     */
    protected int configureLifetime(int origAggregation, ProjectKey projectKey, UserSessionKey userSessionKey) {
        // Age is measured from the project's creation time to now, and strict comparisons pick the
        // aggregation, for example 40 days old is over 31 days, so 3; exactly 7 days old keeps
        // origAggregation.
        int aggregation = origAggregation;
        // A NoSuchObjectException from the lookup surfaces as an SfSystemException from
        // getProjectData.
        ProjectDO projectData = getProjectData(projectKey, userSessionKey);
        long projectAge = System.currentTimeMillis() - projectData.getCreatedDate().getTime();
        if (projectAge > AGE_YEAR) {
            aggregation = 4;
        } else if (projectAge > AGE_MONTH) {
            aggregation = 3;
        } else if (projectAge > AGE_WEEK) {
            aggregation = 2;
        }
        //else we use the passed in aggregation
        return aggregation;
    }

    /**
     * Same thresholds as the overload above, for a caller that already holds the project and so
     * avoids a second backend call; note 4 lies outside the 1 to 3 range that getFrequency
     * returns.
     */
    protected int configureLifetime(int origAggregation, ProjectDO projectData) {
        int aggregation = origAggregation;
        long projectAge = System.currentTimeMillis() - projectData.getCreatedDate().getTime();
        if (projectAge > AGE_YEAR) {
            aggregation = 4;
        } else if (projectAge > AGE_MONTH) {
            aggregation = 3;
        } else if (projectAge > AGE_WEEK) {
            aggregation = 2;
        }
        //else we use the passed in aggregation
        return aggregation;
    }

    /**
     * Backend call to retrieve the project data corresponding to passed in project key
     */
    protected ProjectDO getProjectData(ProjectKey projectKey, UserSessionKey userSessionKey) {
        ProjectDO projectData;
        try {
            // The session key is wrapped in a one-element array as the core service expects.
            projectData = ServiceUtil.getCoreService().getProjectData(projectKey, new UserSessionKey[]{userSessionKey});
        } catch (NoSuchObjectException e) {
            // SfSystemException is thrown here without a throws clause, so callers get an
            // unchecked exception rather than the checked lookup failure.
            throw new SfSystemException(e);
        }
        return projectData;
    }

    /**
     * Creates and returns a calendar initialized to today's date at 00:00:00:000 time
     */
    protected Calendar getCalendar() {
        // Uses the JVM's default time zone; truncating to midnight makes every range start on a
        // day boundary.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Retrieves the frequency for generating the chart based on selected period `statPeriod`. The possible options are 1 (for last week data), 2 (for last
     * month data) and 3 (for last year data). The `cal` argument is updated with the final date from when to start generating the chart.
     */
    protected int getFrequency(String statPeriod, Calendar cal) {
        // Moves cal in place, so the caller must read the start date only after this call. Example
        // from today's midnight: week goes back 6 days, giving 7 days including today; month goes
        // back 29 days, giving 30; year goes back one calendar year. Lifetime or any other value
        // leaves cal untouched and returns 1, so lifetime needs separate handling.
        int frequency = 1;
        if (StringUtil.isEmpty(statPeriod) || PERIOD_LAST_WEEK.equals(statPeriod)) {
            cal.add(Calendar.DAY_OF_YEAR, -6);
        } else if (PERIOD_LAST_MONTH.equals(statPeriod)) {
            frequency = 2;
            cal.add(Calendar.DAY_OF_YEAR, -29);
        } else if (PERIOD_LAST_YEAR.equals(statPeriod)) {
            frequency = 3;
            cal.add(Calendar.YEAR, -1);
        }
        return frequency;
    }

    /**
     * Retrieves the `Locale` information for currently logged in user
     */
    protected Locale getLocale(HttpServletRequest request) {
        return RequestUtil.getUserLocale(request);
    }

    @Override
    public GetStatisticsResponse getStatsChartData(GetStatisticsRequest statisticsRequest, GetStatisticsResponse statisticsResponse, ProjectKey projectKey,
                                                   UserSessionKey userSessionKey, Session session) throws StatisticsHandleException {
        // The dataset is fetched before any labels are resolved, so a StatisticsHandleException
        // from the subclass aborts before the response is touched.
        HttpServletRequest request = session.getHttpServletRequest();
        SfCategoryDataset sfData = getStatisticalData(request, statisticsRequest, projectKey, userSessionKey);
        BundledActionMessage categoryAxisKey = getCategoryAxisLabel();
        // getValueAxisLabel must return a non-null message, since it is dereferenced below without
        // a check.
        BundledActionMessage valueAxisKey = getValueAxisLabel();
        // The chart title depends on the requested period, while the page title from getTitle is
        // fixed per handler.
        BundledActionMessage chartTitleKey = getChartTitleKey(statisticsRequest);
        BundledActionMessage titleKey = getTitle();

        String xAxisLabel = Localizer.getLocalizedApplicationString(categoryAxisKey.getKey(), categoryAxisKey.getValues(), categoryAxisKey.getBundle(), RequestUtil
                .getUserLocale(request));
        String yAxisLabel = Localizer.getLocalizedApplicationString(valueAxisKey.getKey(), valueAxisKey.getValues(), valueAxisKey.getBundle(), RequestUtil
                .getUserLocale(request));
        String chartTitle = Localizer.getLocalizedApplicationString(chartTitleKey.getKey(), chartTitleKey.getValues(), chartTitleKey.getBundle(), RequestUtil
                .getUserLocale(request));

        // getTitle may return null, in which case the response title is simply not set.
        if (null != titleKey) {
            String title = Localizer.getLocalizedApplicationString(titleKey.getKey(), titleKey.getValues(), titleKey.getBundle(), RequestUtil
                    .getUserLocale(request));
            statisticsResponse.setTitle(title);
        }

        // The fully qualified name refers to the same ChartData class that is imported above.
        ChartData chartData = new com.galroto.ctf.saturn.client.apps.statistics.common.ChartData();
        chartData.setChartTitle(chartTitle);
        chartData.setSeriesType(getChartSeriesType());
        chartData.setXAxisLabel(xAxisLabel);
        chartData.setYAxisLabel(yAxisLabel);
        chartData.setUserLocale(getLocale(request));

        // The builder receives the labels and locale through chartData and the values through
        // sfData; the same response object passed in is filled and returned.
        final String chartJson = StatisticsChartBuilder.getInstance().buildChart(chartData, sfData);
        statisticsResponse.setChartConfig(chartJson);

        return statisticsResponse;
    }

    @Override
    public String getStatsFormCriteria(Session session) {
        HttpServletRequest request = session.getHttpServletRequest();
        BundledActionMessage statsColumnKey = getStatsColumnDataLabel();
        BundledActionMessage timePeriodKey = getStatsTimePeriodLabel();
        String statsDataLabel = Localizer.getLocalizedApplicationString(statsColumnKey.getKey(), statsColumnKey.getValues(), statsColumnKey.getBundle(), RequestUtil
                .getUserLocale(request));
        String statsPeriodLabel = Localizer.getLocalizedApplicationString(timePeriodKey.getKey(), timePeriodKey.getValues(), timePeriodKey.getBundle(), RequestUtil
                .getUserLocale(request));
        List<FormField> fields = new ArrayList<>();
        // getDisplayColumns is called twice, once for the null check and again for the values, so
        // an overriding implementation builds its map twice.
        if (getDisplayColumns(request) != null) {
            FormField statDataField = new FormField();
            statDataField.setName(STAT_DATA);
            // The type strings "checkbox" and "select" are what the criteria builder receives to
            // decide how each field is rendered.
            statDataField.setType("checkbox");
            statDataField.setId(STAT_DATA);
            statDataField.setLabel(statsDataLabel);
            statDataField.setValues(getDisplayColumns(request));
            fields.add(statDataField);
        }

        FormField statPeriodField = new FormField();
        statPeriodField.setName(STAT_PERIOD);
        statPeriodField.setType("select");
        statPeriodField.setId(STAT_PERIOD);
        statPeriodField.setLabel(statsPeriodLabel);
        statPeriodField.setValues(getValidStatPeriods(request));
        // The period field is always added, after the optional column field, so the form has one
        // or two fields.
        fields.add(statPeriodField);

        IStatisticsCriteriaBuilder criteriaBuilder = StatisticsCriteriaBuilder.getsInstance();
        return criteriaBuilder.buildCriteria(fields);
    }

    protected BundledActionMessage getCategoryAxisLabel() {
        return CATEGORY_AXIS_KEY;
    }

    protected BundledActionMessage getStatsColumnDataLabel () {
        return STATISTICS_COLUMNS_KEY;
    }

    protected BundledActionMessage getStatsTimePeriodLabel () {
        return STATISTICS_TIME_PERIOD_KEY;
    }

    protected BundledActionMessage getChartTitleKey (GetStatisticsRequest statisticsRequest) {
        BundledActionMessage label;
        String statPeriod = getStatisticalPeriod(statisticsRequest);
        // Any value other than the four period keys falls to the default branch and gets the week
        // title, matching getFrequency's treatment of unknown values.
        switch (statPeriod) {
            case PERIOD_LAST_WEEK:
                label = getChartTitleWeek();
                break;
            case PERIOD_LAST_MONTH:
                label = getChartTitleMonth();
                break;
            case PERIOD_LAST_YEAR:
                label = getChartTitleYear();
                break;
            case PERIOD_PROJECT_LIFETIME:
                label = getChartTitleLifeTime();
                break;
            default:
                label = getChartTitleWeek();
        }
        return label;
    }

    /**
     * Column charts by default; override to render another series type.
     */
    protected SeriesType getChartSeriesType() {
        return SeriesType.COLUMN;
    }

    /**
     * May return null to skip the page title.
     */
    protected abstract BundledActionMessage getTitle();

    protected abstract BundledActionMessage getValueAxisLabel();

    /**
     * Default chart titles reuse the period option labels; subclasses override them with
     * handler-specific titles.
     */
    protected BundledActionMessage getChartTitleWeek() {
        return PERIOD_LAST_WEEK_KEY;
    }

    protected BundledActionMessage getChartTitleMonth() {
        return PERIOD_LAST_MONTH_KEY;
    }

    protected BundledActionMessage getChartTitleYear() {
        return PERIOD_LAST_YEAR_KEY;
    }

    protected BundledActionMessage getChartTitleLifeTime() {
        return PERIOD_PROJECT_LIFETIME_KEY;
    }

    /**
     * Called first by getStatsChartData; its dataset supplies every value the chart shows.
     */
    protected abstract SfCategoryDataset getStatisticalData(HttpServletRequest request, GetStatisticsRequest statisticsRequest,
                                                            ProjectKey projectKey, UserSessionKey sessionKey) throws StatisticsHandleException;
}
