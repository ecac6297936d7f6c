/*
 * Lists the report types a user may create, grouped into categories, after checking create-report
 * permission on the given project path. The user's license types are converted to the domain
 * LicenseType list. ReportService is then asked for report metadata filtered by those licenses and
 * by whether datamart and the event store are configured. The metadata is grouped by category,
 * each group becomes one SimpleReportOfferings, and the list is sorted by category id with
 * Miscellaneous placed last.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.server.report.domain.ReportCategory;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.services.access.AccessControlService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.CreateReportPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.DatamartPermission;
import com.galroto.ctf.saturn.client.apps.permission.site.OrchestratePermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * A command whose input is the bare project path string.
 */
@Dependent
public class GetReportOfferings implements Command<String, GetReportOfferingsResponse> {

    @Inject
    private CreateReportPermission mReportPermission;

    @Inject
    private ReportService mReportService;

    @Inject
    private AccessControlService mAccessControlService;

    @Inject
    private DatamartPermission mDatamartPermission;

    @Inject
    private OrchestratePermission mOrchestratePermission;

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public GetReportOfferingsResponse execute(UserSessionKey sessionKey, UserDO currentUserData, String projectPath,
            Session session) {
        // On denial, only InSufficientPermission is set; the offerings list stays null.
        boolean hasCreateReportPermission = mReportPermission.get(sessionKey, currentUserData, projectPath);
        GetReportOfferingsResponse response = new GetReportOfferingsResponse();
        if(!hasCreateReportPermission) {
            response.setResponseType(ReportsResponseType.InSufficientPermission);
            return response;	
        }
        // licenseTypes stays null when the user has no license collection, and it is passed on to
        // the service as null.
        List<LicenseType> licenseTypes = null;
        if (currentUserData.getLicenseType() != null) {
            // Each license value is turned into a string with String.valueOf and then mapped
            // through fromSaturn into the domain LicenseType.
            licenseTypes = LicenseType.fromSaturn(currentUserData.getLicenseType().stream().map(String::valueOf)
                            .collect(Collectors.toList()));
        }
        // Both configuration checks are made with no project path.
        boolean datamartConfigured = mDatamartPermission.get(sessionKey, currentUserData, null);
        boolean eventsConfigured = mOrchestratePermission.get(sessionKey, currentUserData, null);
        Iterable<ReportTypeMetaData> reportMetaData = mReportService.getFilteredReportMetaDetails(licenseTypes,
                datamartConfigured, eventsConfigured, sessionKey.getGuid());
        List<SimpleReportOfferings> offeringsList = new ArrayList<>();
        Map<ReportCategory, List<SimpleReportType>> offeringsDataMap = getReportOfferingsData(reportMetaData);
        // One offering per category, with id, title and description copied from the category and
        // its report types in service order. Unlike the other commands, this one never sets
        // Success on the response.
        for (Map.Entry<ReportCategory, List<SimpleReportType>> offering : offeringsDataMap.entrySet()) {
            SimpleReportOfferings offerings = new SimpleReportOfferings();
            offerings.setCategoryId(offering.getKey().getId());
            offerings.setCategoryTitle(offering.getKey().getTitle());
            offerings.setCategoryDescription(offering.getKey().getDescription());
            offerings.setReportTypes(offering.getValue());
            offeringsList.add(offerings);
        }
        //Display 'Miscellaneous' category last
        Collections.sort(offeringsList, new Comparator<SimpleReportOfferings>(){
            @Override
            public int compare(SimpleReportOfferings o1, SimpleReportOfferings o2) {
                // The match is case-insensitive. If exactly one side is Miscellaneous, that side
                // sorts after the other; otherwise ids compare by natural case-sensitive string
                // order. Example: "Tracker", "Miscellaneous", "Agile" becomes Agile, Tracker,
                // Miscellaneous.
                boolean firstIsMiscellaneous = "Miscellaneous".equalsIgnoreCase(o1.getCategoryId());
                boolean secondIsMiscellaneous = "Miscellaneous".equalsIgnoreCase(o2.getCategoryId());
                if (firstIsMiscellaneous != secondIsMiscellaneous) {
                    return firstIsMiscellaneous ? 1 : -1;
                }
                return o1.getCategoryId().compareTo(o2.getCategoryId());
            }
        });
        response.setReportOfferings(offeringsList);
        return response;
    }

    /**
     * Groups metadata by category using ReportCategory equality. The LinkedHashMap keeps
     * categories in first-seen order and keeps report types in service order within each category.
     */
    private Map<ReportCategory, List<SimpleReportType>> getReportOfferingsData(
            Iterable<ReportTypeMetaData> reportMetaData) {
        Map<ReportCategory, List<SimpleReportType>> offeringsMap = new LinkedHashMap<ReportCategory, List<SimpleReportType>>();
        for (ReportTypeMetaData metaData : reportMetaData) {
            SimpleReportType reportType = getSimpleReportType(metaData);
            if (offeringsMap.containsKey(metaData.getReportCategory())) {
                offeringsMap.get(metaData.getReportCategory()).add(reportType);
            } else {
                List<SimpleReportType> reportTypes = new ArrayList<>();
                reportTypes.add(reportType);
                offeringsMap.put(metaData.getReportCategory(), reportTypes);
            }
        }
        return offeringsMap;
    }

    /**
     * Copies id, title, image URL and description from the metadata's report type.
     */
    private SimpleReportType getSimpleReportType(ReportTypeMetaData metaData) {
        SimpleReportType reportType = new SimpleReportType();
        reportType.setId(metaData.getReportType().getId());
        reportType.setTitle(metaData.getReportType().getTitle());
        reportType.setImageUrl(metaData.getReportType().getImageUrl());
        reportType.setDescription(metaData.getReportType().getDescription());
        return reportType;
    }
}
