/*
 * Serves one page of the reports a user may see in a project, after checking that the user may see
 * the report list there. execute builds a SortAndFilter query step by step. It keeps reports that
 * are visible to the user, belong to the project and are not deleted, and drops reports that need
 * a license or site feature the user lacks. It then applies the client's own filters, can drop
 * table reports, counts the matches, and sorts and pages them. populateReportsList maps each
 * ReportDetail to a SimpleReportDetail and uses convert to shift its dates into the user's time
 * zone.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import static com.galroto.ctf.common.field.ReportDetailField.ALM_REQUIRED;
import static com.galroto.ctf.common.field.ReportDetailField.COLLAB_REQUIRED;
import static com.galroto.ctf.common.field.ReportDetailField.DEVOPS_REQUIRED;
import static com.galroto.ctf.common.field.ReportDetailField.IS_REPORT_DELETED;
import static com.galroto.ctf.common.field.ReportDetailField.PROJECT_ID;
import static com.galroto.ctf.common.field.ReportDetailField.REPORT_ACCESS_LEVEL;
import static com.galroto.ctf.common.field.ReportDetailField.REPORT_CREATED_BY;
import static com.galroto.ctf.common.field.ReportDetailField.SCM_REQUIRED;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.field.ReportDetailField;
import com.galroto.ctf.common.filter.BooleanFilterOperator;
import com.galroto.ctf.common.filter.FilterCombiner;
import com.galroto.ctf.common.filter.StringFilterOperator;
import com.galroto.ctf.common.pagination.SortAndFilter;
import com.galroto.ctf.common.pagination.SortAndFilterType;
import com.galroto.ctf.common.server.report.domain.ReportDetail;
import com.galroto.ctf.common.server.types.ReportCategory;
import com.galroto.ctf.common.services.access.AccessControlService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;
import com.galroto.ctf.saturn.client.apps.comparators.FilterHelper;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.galroto.ctf.saturn.client.apps.permission.project.ReportsMidMenu;
import com.galroto.ctf.saturn.client.apps.permission.reports.DatamartPermission;
import com.galroto.ctf.saturn.client.apps.permission.site.OrchestratePermission;
import com.galroto.ctf.saturn.common.SortAndFilterProvider;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * A command whose input type is GetReportDetailRequest and whose result is
 * GetReportDetailResponse; execute does all the work.
 */
@Dependent
public class GetReportDetail implements
        Command<GetReportDetailRequest, GetReportDetailResponse> {

    @Inject
    private CoreService mCoreService;

    @Inject
    private ReportsMidMenu mReportsMidMenu;

    @Inject
    private AccessControlService mAccessControlService;

    /**
     * Supplies the base ReportDetail query, picked by the "ReportDetail" qualifier.
     */
    @Inject
    @SortAndFilterType("ReportDetail")
    private SortAndFilterProvider<Field, ReportDetail> mSortAndFilterProvider;

    /**
     * Translates client filters keyed by SimpleReportDetailField onto the query; the wildcard type
     * parameter is why execute calls it through a raw cast.
     */
    @Inject
    private FilterHelper<ReportDetail, SimpleReportDetail, Field, ?> mFilterHelper;

    /**
     * Applies the client's sort list to the query; it is also called through a raw cast for the
     * same wildcard reason.
     */
    @Inject
    private SortHelper<ReportDetail, SimpleReportDetail, Field, ?> mSortHelper;

    
    @Inject
    private DatamartPermission mDatamartPermission;

    @Inject
    private OrchestratePermission mOrchestratePermission;

    @Override
    public Class<GetReportDetailRequest> getInputClass() {
        return GetReportDetailRequest.class;
    }

    @Override
    public GetReportDetailResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            GetReportDetailRequest input, Session session) {
        // If the user lacks the permission, the response carries only InSufficientPermission:
        // reports stay null and count stays 0.
        boolean hasReportListPermission = mReportsMidMenu.get(sessionKey, currentUserData, input.getProjectPath());
        GetReportDetailResponse result = new GetReportDetailResponse();
        if(!hasReportListPermission)
        {
                result.setResponseType(ReportsResponseType.InSufficientPermission);
                return result;	
        }
        Map<SimpleReportDetailField, FilterElement<?>> filters = input.getFilter();
        // The base query is scoped to the session's GUID.
        SortAndFilter<Field, ReportDetail> reportsList = mSortAndFilterProvider.findAll(sessionKey.getGuid())
                .skip(input.getOffSet())
                .limit(input.getLimit());
        // When the project path resolves to no key, projectKey is null and no project filter is
        // added below.
        ProjectKey projectKey = mCoreService.getProjectKey(ProjectPath.fromMercury(input.getProjectPath()), sessionKey);
        // These three filters give visibility: Public, or Private AND created by the current user.
        // Creator is matched on the user's full name string, so a report created by "Ann Lee"
        // marked Private is kept only for a user whose full name is exactly "Ann Lee".
        SortAndFilter<Field, ReportDetail> createdBy = 
                reportsList.filter(REPORT_CREATED_BY, StringFilterOperator.EQUALS, currentUserData.getFullName(), FilterCombiner.AND);
        SortAndFilter<Field, ReportDetail> privateFilter=
                reportsList.filter(REPORT_ACCESS_LEVEL, StringFilterOperator.EQUALS, "Private", FilterCombiner.AND, createdBy.getFilters());
        reportsList =
                reportsList.filter(REPORT_ACCESS_LEVEL, StringFilterOperator.EQUALS,"Public", FilterCombiner.OR, privateFilter.getFilters());
        if(projectKey!=null)
        {
            reportsList =reportsList.filter(PROJECT_ID, StringFilterOperator.EQUALS, projectKey.getGuid());	
        }
        
        // Deleted reports are always excluded.
        reportsList =
                reportsList.filter(IS_REPORT_DELETED, BooleanFilterOperator.EQUALS, false);
       
        // Each license check below keeps only reports whose requirement flag is false or unset
        // (EQUALS_OR_NULL). ALM reports are hidden only when the user has neither ALM nor
        // TRACKERS. For example, a user with just an SCM license loses ALM, DEVOPS and COLLAB
        // reports but keeps SCM ones.
        if(!currentUserData.getLicenseType().contains(LicenseType.ALM) && 
                        !currentUserData.getLicenseType().contains(LicenseType.TRACKERS)){
                reportsList = reportsList.filter(ALM_REQUIRED, 
                                BooleanFilterOperator.EQUALS_OR_NULL, false);                
        }
        // SCM reports stay visible if the user holds any of SCM, VC or ALM.
        if(!currentUserData.getLicenseType().contains(LicenseType.SCM) &&
                        !currentUserData.getLicenseType().contains(LicenseType.VC) &&
                        !currentUserData.getLicenseType().contains(LicenseType.ALM)){
                reportsList = reportsList.filter(SCM_REQUIRED, 
                                BooleanFilterOperator.EQUALS_OR_NULL, false);
        }
        if(!currentUserData.getLicenseType().contains(LicenseType.DEVOPS)){
                reportsList = reportsList.filter(DEVOPS_REQUIRED, 
                                BooleanFilterOperator.EQUALS_OR_NULL, false);
        }
        if(!currentUserData.getLicenseType().contains(LicenseType.COLLABORATION)){
                reportsList = reportsList.filter(COLLAB_REQUIRED, 
                                BooleanFilterOperator.EQUALS_OR_NULL, false);
        }

        // Datamart and event-store checks are made with no project path; when either is not
        // configured, reports needing it are removed the same way as for licenses.
        boolean isDatamartConfigured = mDatamartPermission.get(sessionKey, currentUserData, null);

        if (!isDatamartConfigured) {
            reportsList  = reportsList.filter(ReportDetailField.DATAMART_REQUIRED, BooleanFilterOperator.EQUALS_OR_NULL, false);
        }

        boolean isEventStoreConfigured = mOrchestratePermission.get(sessionKey, currentUserData, null);
        
        if (!isEventStoreConfigured) {
            reportsList  = reportsList.filter(ReportDetailField.EVENTS_REQUIRED, BooleanFilterOperator.EQUALS_OR_NULL, false);
            
        }
        // Client filters are added after all server-side restrictions, so they can only narrow the
        // set further.
        reportsList = ((FilterHelper) mFilterHelper).applyFilters(filters, reportsList);
        // Table reports are excluded by comparing the category value, and only when the request
        // asks for it.
        if (input.isExcludeTableReports()) { 
        	reportsList = reportsList.filter(ReportDetailField.REPORT_CATEGORY, StringFilterOperator.NOT_EQUALS, ReportCategory.TableReports.getValue());
        }
        // The count is taken on the filtered query before sorting and the second skip and limit,
        // and it is returned as the response count rather than the size of the page.
        int count = reportsList.count();
        // With no matches, sorting and paging are skipped, but an empty list is still set so
        // reports is not null on success.
        if(count!=0)
        {
            reportsList = ((SortHelper) mSortHelper).applySorts(input.getSort(), reportsList);
            reportsList = reportsList.skip(input.getOffSet())
                    .limit(input.getLimit());

            populateReportsList(reportsList, count, result, currentUserData.getTimeZone());
        }
        else 
        {
            populateReportsList(Collections.emptyList(), count, result, currentUserData.getTimeZone());     
        }	
        // Success is set in both branches, including when nothing matched.
        result.setResponseType(ReportsResponseType.Success);
        return result;
    }

    /**
     * Builds the response list in the query's iteration order. A null description becomes "", the
     * surrogate id is turned into a string, and count is stored exactly as passed.
     */
    private void populateReportsList(Iterable<ReportDetail> reportList, int count, GetReportDetailResponse result,
            TimeZone currentUserTimeZone) {
        List<SimpleReportDetail> reports = new ArrayList<>();
        for(ReportDetail report : reportList) {
            
            SimpleReportDetail simpleReport = new SimpleReportDetail();	
            simpleReport.setSurrogateId(Integer.toString(report.getReportSurrogateId()));
            simpleReport.setTitle(report.getReportTitle());
            simpleReport.setDescription(report.getReportDescription()!=null ? report.getReportDescription() : "");
            simpleReport.setType(report.getReportType());
            simpleReport.setCategory(report.getReportCategory());
            simpleReport.setCreatedBy(report.getReportCreatedBy());
            simpleReport.setDateCreated(convert(report.getReportCreatedDate(), currentUserTimeZone));
            simpleReport.setDateModified(convert(report.getReportLastModifiedDate(), currentUserTimeZone));
            simpleReport.setAccessLevel(report.getReportAccessLevel());	
            reports.add(simpleReport);
        }
        result.setReports(reports);
        result.setCount(count);
    }

    /**
     * Shifts a date so that, read in the JVM default zone, it shows the user's wall-clock time. It
     * formats in the user's zone and re-parses in the default zone. Example: 12:00 UTC, user zone
     * UTC+2, server default UTC is formatted as 14:00 and parsed back as 14:00 UTC. The default
     * short pattern of the default locale is used, so finer fields such as seconds are dropped. A
     * null date is returned as null.
     */
    private Date convert(Date date, TimeZone currentUserTimeZone) {
        if(date!=null) {
            
            DateFormat format = new SimpleDateFormat();
            format.setTimeZone(currentUserTimeZone);
            String modifiedDateString = format.format(date); 
            // This fresh formatter has no zone set, so it parses in the JVM default zone. It is
            // non-lenient, so out-of-range fields fail and the original date is returned
            // unchanged.
            format = new SimpleDateFormat();
            format.setLenient(false);
            try {
                return format.parse(modifiedDateString);
            } catch (ParseException ignore) {
                return date;
            }
        }
        return date;
    }	
}
