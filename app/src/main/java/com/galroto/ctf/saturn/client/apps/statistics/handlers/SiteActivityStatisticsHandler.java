/*
 * Produces a site-wide line chart of registered users and registered projects over time, read from
 * the statistics service with only the session key, so the project and requested period play no
 * part. The chart title comes from getChartTitleKey rather than getTitle, and both axis labels
 * come from the sfmain bundle. Each statistic row adds one point to each of the two series, and
 * both series labels carry the counts from the list's final row.
 */
package com.galroto.ctf.saturn.client.apps.statistics.handlers;

import com.galroto.ctf.saturn.client.apps.statistics.GetStatisticsRequest;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.client.apps.global.SfCategoryDataset;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.statistics.SiteStatisticList;
import com.jalvinex.sf.server.services.statistics.SiteStatisticRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

import nl.pvanassen.highchart.api.shared.SeriesType;

public class SiteActivityStatisticsHandler extends AbstractStatisticsHandler {

    private static final String SF_MAIN = "sfmain";
    private static final String INDEX_CONTENT_REGISTERED_USERS = "index.content.sourceforge_activity_chart.series.registeredUsers";
    private static final String INDEX_CONTENT_REGISTERED_PROJECTS = "index.content.sourceforge_activity_chart.series.registeredProjects";
    private static final String INDEX_CONTENT_VALUE = "index.content.sourceforge_activity_chart.value";
    private static final BundledActionMessage VALUE_AXIS_LABEL =
            new BundledActionMessage("index.content.sourceforge_activity_chart.yaxis", SF_MAIN);
    private static final BundledActionMessage CATEGORY_AXIS_LABEL =
            new BundledActionMessage("index.content.sourceforge_activity_chart.xaxis", SF_MAIN);
    private static final BundledActionMessage CHART_TITLE_KEY =
            new BundledActionMessage("index.content.sourceforge_activity_chart.title", SF_MAIN);


    /**
     * Returns null; the chart title for this handler is supplied by getChartTitleKey instead.
     */
    @Override
    protected BundledActionMessage getTitle() {
        return null;
    }

    /**
     * Ignores the request and gives the same title key whatever the request contains.
     */
    @Override
    protected BundledActionMessage getChartTitleKey(GetStatisticsRequest statisticsRequest) {
        return CHART_TITLE_KEY;
    }

    @Override
    protected SeriesType getChartSeriesType() {
        return SeriesType.LINE;
    }

    @Override
    protected BundledActionMessage getCategoryAxisLabel() {
        return CATEGORY_AXIS_LABEL;
    }

    @Override
    protected BundledActionMessage getValueAxisLabel() {
        return VALUE_AXIS_LABEL;
    }

    /**
     * Neither the request's period nor the project key is consulted; every row the service returns
     * is charted.
     */
    @Override
    protected SfCategoryDataset getStatisticalData(final HttpServletRequest request,
                                                   final GetStatisticsRequest statisticsRequest,
                                                   final ProjectKey projectKey,
                                                   final UserSessionKey sessionKey) {
        StatisticsService statistics = ServiceUtil.getStatisticsService();
        SiteStatisticList<SiteStatisticRow> siteStatisticList =
                statistics.listSiteStatistics(sessionKey);
        int userCount = 0;
        int projectCount = 0;
        // The size guard leaves both counts at 0 for an empty list instead of indexing position
        // -1. The final row's counts go into the series labels; for example, a last row with 120
        // users makes the users label carry 120.
        if (siteStatisticList.size() > 0 ) {
            SiteStatisticRow last = siteStatisticList.get(siteStatisticList.size() - 1);
            userCount = last.getUserCount();
            projectCount = last.getProjectCount();
        }
        // No period or calendar is consulted here, and the frequency is fixed at 0.
        SfCategoryDataset result =
                new SfCategoryDataset(getLocale(request), 0);
        BundledActionMessage users =
                new BundledActionMessage(INDEX_CONTENT_REGISTERED_USERS, SF_MAIN, userCount);
        BundledActionMessage projects =
                new BundledActionMessage(INDEX_CONTENT_REGISTERED_PROJECTS, SF_MAIN, projectCount);
        // Each row, in list order, adds its user count to the users series and its project count
        // to the projects series at the same date. An empty list leaves the dataset with no
        // entries.
        for (SiteStatisticRow statRow : siteStatisticList) {
            result.addData(statRow.getUserCount(), users, statRow.getStatDate(), 1, "#f7a35c");
            result.addData(statRow.getProjectCount(), projects, statRow.getStatDate(), 1, "#7cb5ec");
        }
        return result;
    }
}
