/*
 * Returns the report categories for a project path the caller may view. execute takes the project
 * path string itself as input and checks view-report permission on it. It then reads every
 * category from the report service and wraps each category's id and title in a
 * SimpleReportCategory, collecting them into a HashSet.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.server.report.domain.ReportCategory;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.ViewReportPermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Get all distinct categories for listing in table
 */
@Dependent
public class GetReportCategories implements Command<String, GetReportCategoryResponse> {

    @Inject
    private ViewReportPermission mReportPermission;

    @Inject
    private ReportService mReportService;

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public GetReportCategoryResponse execute(UserSessionKey sessionKey, UserDO currentUserData, String projectPath, Session session) {
        final GetReportCategoryResponse response = new GetReportCategoryResponse();

        boolean hasReportViewPermission = mReportPermission.get(sessionKey, currentUserData, projectPath);

        if (!hasReportViewPermission) {
            response.setResponseType(ReportsResponseType.InSufficientPermission);
            return response;
        }

        Iterable<ReportCategory> reportCategories = mReportService.getAllReportCategories(sessionKey.getGuid());
        // A HashSet gives no ordering. Whether two categories with the same id and title collapse
        // into one depends on SimpleReportCategory's equals and hashCode.
        Set<SimpleReportCategory> reportCategorySet = new HashSet<>();

        for (final ReportCategory reportCategory : reportCategories) {
            SimpleReportCategory mReportCategory = new SimpleReportCategory();
            mReportCategory.setId(reportCategory.getId());
            mReportCategory.setTitle(reportCategory.getTitle());
            reportCategorySet.add(mReportCategory);
        }
        response.setReportCategory(reportCategorySet);
        return response;
    }
}
