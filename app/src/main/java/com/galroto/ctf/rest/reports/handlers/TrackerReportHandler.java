/*
 * Validates create and update requests for a tracker report. Both public methods hand off to one
 * private check that reads the parameter map from the entity and rejects a missing map only for
 * creates. It then requires non-empty trackers, priority and maturity lists and checks three
 * optional date ranges. Next it checks the per-tracker parameters whose keys are built from each
 * tracker id, and last it runs the inherited object check. Rules run in that order and the first
 * failure is returned; if every rule passes, the result is a RequestValidation built with no
 * arguments.
 */
package com.galroto.ctf.rest.reports.handlers;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.reports.entities.PatchReportEntity;
import com.galroto.ctf.rest.reports.entities.PostReportEntity;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

public class TrackerReportHandler extends AbstractReportHandler {

    @Override public RequestValidation validateCreateRequest(PostReportEntity postReportEntity,
                                                             ReportTypeMetaData reportTypeMetaData, CoreService coreService,
                                                             AccessControlService accessControlService,
                                                             UserSessionKey sessionKey) {

        return validateRequest(postReportEntity, reportTypeMetaData, coreService, accessControlService, sessionKey);
    }


    @Override public RequestValidation validateUpdateRequest(PatchReportEntity patchReportEntity,
                                                             ReportTypeMetaData reportTypeMetaData, CoreService coreService,
                                                             AccessControlService accessControlService,
                                                             UserSessionKey sessionKey) {

        return validateRequest(patchReportEntity, reportTypeMetaData, coreService, accessControlService, sessionKey);
    }


    private RequestValidation validateRequest(Entity entity, ReportTypeMetaData metaData,
                                              CoreService coreService, AccessControlService accessControlService,
                                              UserSessionKey sessionKey) {

        // Only a create must carry a parameter map; a patch with no map skips every check below
        // and passes.
        final boolean isPost = entity instanceof PostReportEntity;
        final Map reportParameters;
        if (entity instanceof PostReportEntity) {
            reportParameters = ((PostReportEntity) entity).getReportParameters();
        } else if (entity instanceof PatchReportEntity) {
            reportParameters = ((PatchReportEntity) entity).getReportParameters();
        } else {
            // Entities other than the post and patch types are refused before any parameter is
            // read.
            return new RequestValidation(false, "Invalid request entity type");
        }

        if (isPost && reportParameters == null) {
            return new RequestValidation(false, "Missing reportParameters");
        }

        if (reportParameters != null) {

            // All three lists are read first, and each must be present and non-empty. They are
            // checked in the order trackers, priority, maturity, so if both trackers and priority
            // are absent, the response names trackers.
            List<String> trackerIds = (List<String>) reportParameters.get("trackers");
            List<String> priorityIds = (List<String>) reportParameters.get("priority");
            List<String> artifactMaturity = (List<String>) reportParameters.get("maturity");

            if (trackerIds == null || trackerIds.isEmpty()) {
                return getMissingParameterResponse("trackers");
            }

            if (priorityIds == null || priorityIds.isEmpty()) {
                return getMissingParameterResponse("priority");
            }

            if (artifactMaturity == null || artifactMaturity.isEmpty()) {
                return getMissingParameterResponse("maturity");
            }

            // All three ranges are read before any is compared, so a failure while reading a later
            // range yields "Invalid date" even when an earlier range is out of order. Any
            // exception raised in this block, from reading or from comparing, becomes that same
            // result.
            try {
                final DateRange submittedOn = getDateRange(reportParameters, "submittedOnDate");
                final DateRange lastModified = getDateRange(reportParameters, "lastModifiedDate");
                final DateRange closed = getDateRange(reportParameters, "closedDate");

                if (!isOptionalDateRangeValid(submittedOn.getStartDate(), submittedOn.getEndDate())) {
                    return new RequestValidation(false, "Invalid submittedOnDate date range");
                }
                if (!isOptionalDateRangeValid(lastModified.getStartDate(), lastModified.getEndDate())) {
                    return new RequestValidation(false, "Invalid lastModifiedDate date range");
                }
                if (!isOptionalDateRangeValid(closed.getStartDate(), closed.getEndDate())) {
                    return new RequestValidation(false, "Invalid closedDate date range");
                }

            } catch (Exception e) {
                return new RequestValidation(false, "Invalid date");
            }

            // Per-tracker checks run before the inherited object check, so a missing
            // tracker-specific key is reported before any error from that lookup.
            RequestValidation requestValidation = isTrackerDynamicParametersValid(reportParameters);
            if (!requestValidation.isValidRequest()) {
                return requestValidation;
            }

            // Runs last, and a failing result is passed back unchanged.
            requestValidation =
                    validateTeamForgeObjects(reportParameters, metaData, coreService, accessControlService, sessionKey);
            if (!requestValidation.isValidRequest()) {
                return requestValidation;
            }
        }

        return new RequestValidation();
    }


    /**
     * Builds per-tracker keys by appending suffixes to each tracker id. For id "t1" it looks up
     * "t1Fields", "t1Status", "t1Category", "t1ReportedInReleases" and "t1FixedInReleases".
     * Trackers are checked in list order, and the first failing key is returned.
     */
    private RequestValidation isTrackerDynamicParametersValid(Map reportParameters) {

        List<String> trackerIds = (List<String>) reportParameters.get("trackers");
        // Repeats the caller's non-empty check, so with no trackers this method returns a passing
        // result.
        if (trackerIds != null && !trackerIds.isEmpty()) {
            for (String trackerId : trackerIds) {
                final String displayColumnsName = trackerId + "Fields";
                final List<String> displayColumns = (List<String>) reportParameters.get(displayColumnsName);
                // Fields, status and category are mandatory and are checked in that order through
                // the nested branches. The first one that is absent or empty is named in the
                // response, so "t1Fields" is reported before "t1Status".
                if (displayColumns != null && !displayColumns.isEmpty()) {

                    final String statusName = trackerId + "Status";
                    final List<String> status = (List<String>) reportParameters.get(statusName);
                    if (status != null && !status.isEmpty()) {

                        final String categoryName = trackerId + "Category";
                        final List<String> category = (List<String>) reportParameters.get(categoryName);
                        if (category != null && !category.isEmpty()) {

                            final String reportedInReleasesName = trackerId + "ReportedInReleases";
                            final List<String> reportedInReleases =
                                (List<String>) reportParameters.get(reportedInReleasesName);
                            // Release lists are optional: an absent key passes, but a key that is
                            // present with an empty list is rejected, unlike the three required
                            // keys.
                            if (reportedInReleases != null && reportedInReleases.isEmpty()) {
                                return getMissingParameterResponse(reportedInReleasesName);
                            }

                            final String fixedInReleasesName = trackerId + "FixedInReleases";
                            final List<String> fixedInReleases =
                                (List<String>) reportParameters.get(fixedInReleasesName);
                            // Same rule as the reported-in list: present but empty fails, absent
                            // passes.
                            if (fixedInReleases != null && fixedInReleases.isEmpty()) {
                                return getMissingParameterResponse(fixedInReleasesName);
                            }

                        } else {
                            return getMissingParameterResponse(categoryName);
                        }

                    } else {
                        return getMissingParameterResponse(statusName);
                    }

                } else {
                    return getMissingParameterResponse(displayColumnsName);
                }
            }
        }

        // Reached only when every tracker has its three required keys and no empty release list.
        return new RequestValidation();
    }
}
