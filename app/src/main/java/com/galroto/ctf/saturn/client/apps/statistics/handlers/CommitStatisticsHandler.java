/*
 * Builds the commit chart data for one project. The base class supplies the period, calendar and
 * frequency. This class picks a date filter, resolves the project's path through the core service
 * and asks the SCM service for the commits that match. Each returned commit becomes one entry in a
 * category dataset, dated at its creation time. The constant message keys supply the titles and
 * value axis label for each period, and a failed lookup in either service is rethrown as
 * StatisticsHandleException.
 */
package com.galroto.ctf.saturn.client.apps.statistics.handlers;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.statistics.GetStatisticsRequest;
import com.galroto.ctf.saturn.client.apps.statistics.common.StatisticsHandleException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.apps.global.SfCategoryDataset;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.scm.CommitList;
import com.jalvinex.sf.server.services.scm.CommitListFilter;
import com.jalvinex.sf.server.services.scm.CommitRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Commits Statistics Handler
 */
public class CommitStatisticsHandler extends AbstractStatisticsHandler {

    /**
     * Series name for every commit entry, used both for real rows and for the placeholder added
     * when no commits match.
     */
    private static final BundledActionMessage COMMITTED_KEY =
        new BundledActionMessage("column.commitStatistics.committed", "statistics");
    private static final BundledActionMessage CHART_TITLE_WEEK =
        new BundledActionMessage("title.commitStatistics.week", "statistics");
    private static final BundledActionMessage CHART_TITLE_MONTH =
        new BundledActionMessage("title.commitStatistics.month", "statistics");
    private static final BundledActionMessage CHART_TITLE_YEAR =
        new BundledActionMessage("title.commitStatistics.year", "statistics");
    private static final BundledActionMessage CHART_TITLE_LIFE_TIME =
        new BundledActionMessage("title.commitStatistics.lifetime", "statistics");
    private static final BundledActionMessage TITLE_KEY =
        new BundledActionMessage("edit.commit_statistics.title", "statistics");
    private static final BundledActionMessage VALUE_AXIS_KEY =
            new BundledActionMessage("label.value.commitStatistics", "statistics");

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
     * Resolves the period and frequency, filters commits by creation date, lists them for the
     * project path and converts them into dataset entries, in that order; lifetime replaces the
     * frequency with the result of configureLifetime.
     */
    @Override
    protected SfCategoryDataset getStatisticalData(final HttpServletRequest request,
                                                   final GetStatisticsRequest statisticsRequest,
                                                   final ProjectKey projectKey,
                                                   final UserSessionKey sessionKey) throws StatisticsHandleException {
        ScmService scmService = ServiceUtil.getScmService();
        CoreService coreService = ServiceUtil.getCoreService();
        String statPeriod = getStatisticalPeriod(statisticsRequest);
        Calendar cal = getCalendar();
        // cal is handed to getFrequency before cal.getTime() is read below, so the start of the
        // date window is whatever time cal holds after that call.
        int frequency = getFrequency(statPeriod, cal);
        Filter filter;

        // The literal comes first, so a null period falls through to the between filter instead of
        // throwing. Lifetime keeps every commit created before now, with no lower bound.
        if ("lifetime".equals(statPeriod)) {
            frequency = configureLifetime(frequency, projectKey, sessionKey);
            filter = DateFilter.newBeforeFilter(CommitListFilter.DATE_CREATED, new Date());
        } else {
            filter = DateFilter.newBetweenFilter(CommitListFilter.DATE_CREATED,
                cal.getTime(), new Date());
        }
        ProjectPath projectPath;
        // Commits are listed by project path rather than key, so the key is resolved first. An
        // unknown project ends the request as a StatisticsHandleException that does not carry the
        // original exception.
        try {
            projectPath = coreService.getProjectPath(projectKey, sessionKey);
        } catch (NoSuchObjectException e) {
            throw new StatisticsHandleException();
        }
        CommitList<CommitRow> stats;
        // A SearchQuerySyntaxException from the listing is rethrown the same way, so callers see
        // one exception type for both lookup failures.
        try {
            stats = scmService.listCommitStatistics(projectPath, filter, false, sessionKey);
        } catch (SearchQuerySyntaxException e) {
            throw new StatisticsHandleException();
        }
        SfCategoryDataset categoryDataset =
                new SfCategoryDataset(getLocale(request), frequency);
        // A null or empty list still yields one entry of 0 dated now, so the dataset holds the
        // committed series. Otherwise each commit adds an entry of 1 under its creation date; for
        // example, three commits on one day give three entries for that date.
        if (stats == null || stats.isEmpty()) {
            Date statDate = new Date();
            categoryDataset.addData(0, COMMITTED_KEY, statDate, 1, "#7cb5ec");
        } else {
            for (CommitRow commitRow : stats) {
                Date statDate = commitRow.getDateCreated();
                categoryDataset.addData(1, COMMITTED_KEY, statDate, 1, "#7cb5ec");
            }
        }
        return categoryDataset;
    }
}
