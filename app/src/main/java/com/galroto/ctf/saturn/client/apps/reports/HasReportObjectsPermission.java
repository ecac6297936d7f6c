/*
 * Answers whether the current user may use a report type in a project, working from the type's
 * metadata alone rather than from a stored report. It loads the metadata by type and category,
 * converts the user's license list, and asks ReportObjectsPermission about the object permissions
 * the metadata lists. The license check comes from ReportPermissionsHelper. Success is set when
 * the object permission check or the license check passes. An unknown type or category yields
 * Error.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermissionRequest;
import com.galroto.ctf.saturn.client.apps.permission.reports.ViewReportPermission;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportPermissionsHelper;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class HasReportObjectsPermission implements Command<GetReportTypeMetaDataRequest, GetReportTypeMetaDataResponse> {

    @Inject
    private ViewReportPermission mReportPermission;

    @Inject
    private ReportObjectsPermission mReportObjectsPermission;

    @Inject
    private ReportService mReportService;

    @Override
    public Class<GetReportTypeMetaDataRequest> getInputClass() {
        return GetReportTypeMetaDataRequest.class;
    }

    @Override
    public GetReportTypeMetaDataResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetReportTypeMetaDataRequest input, Session session) {
        GetReportTypeMetaDataResponse response = new GetReportTypeMetaDataResponse();
        try {
            // A NoSuchObjectException from this lookup skips every permission check and lands in
            // the catch below.
            ReportTypeMetaData metaData = mReportService.getReportTypeMetaData(input.getReportType(), input.getReportCategory(), new String[]{sessionKey.getGuid()});

            // Stays null when the user has no license list; otherwise each entry is turned into a
            // String and converted by LicenseType.fromSaturn.
            List<LicenseType> licenseTypes = null;
            if(currentUserData.getLicenseType() != null) {
                licenseTypes = LicenseType.fromSaturn(currentUserData.getLicenseType().stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList()));
            }
            // The permissions checked are the ones the metadata associates with objects, applied
            // to the request's project path, not a fixed list.
            ReportObjectsPermissionRequest permissionRequest = new ReportObjectsPermissionRequest();
            permissionRequest.setProjectPath(input.getProjectPath());
            permissionRequest.setPermissions(ReportPermissionsHelper.getAssociatedObjectsPermissions(metaData));
            boolean hasReportObjectsPermission = mReportObjectsPermission.get(sessionKey, currentUserData, permissionRequest);
            if (hasReportObjectsPermission || ReportPermissionsHelper.hasLicenseTypePermission(metaData, licenseTypes))
                response.setResponseType(ReportsResponseType.Success);
        } catch(NoSuchObjectException e) {
            // Reached only when the metadata lookup fails; no other response field is touched.
            response.setResponseType(ReportsResponseType.Error);
        }
        return response;
    }

}
