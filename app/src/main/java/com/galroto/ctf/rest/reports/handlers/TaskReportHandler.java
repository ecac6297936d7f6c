/*
 * Validates create and update requests for a task report. Both public methods hand off to one
 * private check that reads the parameter map from the request entity and applies rules in a fixed
 * order. A create must carry the map. The start-date and end-date ranges must be ordered.
 * projectPath must be a non-empty list. The inherited object check must pass. The first failing
 * rule decides the returned RequestValidation, and a request that passes every rule gets one built
 * with no arguments.
 */
package com.galroto.ctf.rest.reports.handlers;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.reports.entities.PatchReportEntity;
import com.galroto.ctf.rest.reports.entities.PostReportEntity;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Map;

public class TaskReportHandler extends AbstractReportHandler {

    /**
     * Creates and updates share the same rules; the only difference is that a create without a
     * parameter map is rejected.
     */
    @Override public RequestValidation validateCreateRequest(PostReportEntity postReportEntity,
                                                             ReportTypeMetaData reportTypeMetaData, CoreService coreService,
                                                             AccessControlService accessControlService, UserSessionKey sessionKey) {

        return validateRequest(postReportEntity, reportTypeMetaData, coreService, accessControlService, sessionKey);
    }


    @Override public RequestValidation validateUpdateRequest(PatchReportEntity patchReportEntity,
                                                             ReportTypeMetaData reportTypeMetaData, CoreService coreService,
                                                             AccessControlService accessControlService, UserSessionKey sessionKey) {

        return validateRequest(patchReportEntity, reportTypeMetaData, coreService, accessControlService, sessionKey);
    }


    private RequestValidation validateRequest(Entity entity,
                                              ReportTypeMetaData metaData, CoreService coreService,
                                              AccessControlService accessControlService, UserSessionKey sessionKey) {

        // isPost is the only thing that makes the parameter map mandatory, because a patch may
        // leave it out entirely.
        final boolean isPost = entity instanceof PostReportEntity;
        final Map reportParameters;
        if (entity instanceof PostReportEntity) {
            reportParameters = ((PostReportEntity) entity).getReportParameters();
        } else if (entity instanceof PatchReportEntity) {
            reportParameters = ((PatchReportEntity) entity).getReportParameters();
        } else {
            // Any Entity that is neither a post nor a patch entity is refused here, before any
            // parameter is read.
            return new RequestValidation(false, "Invalid request entity type");
        }

        if (isPost && reportParameters == null) {
            return new RequestValidation(false, "Missing reportParameters");
        }

        // When a patch carries no parameter map, every check below is skipped and the request
        // passes.
        if (reportParameters != null) {

            // Start dates are compared before end dates, so if both ranges are reversed the
            // start-date message is the one returned. Any exception thrown while comparing becomes
            // an "Invalid date" result instead of escaping.
            try {
                if (!isDateRangeValid(reportParameters, "minStartDate", "maxStartDate")) {
                    return new RequestValidation(false, "minStartDate greater than maxStartDate");
                }

                if (!isDateRangeValid(reportParameters, "minEndDate", "maxEndDate")) {
                    return new RequestValidation(false, "minEndDate greater than maxEndDate");
                }
            } catch (Exception e) {
                return new RequestValidation(false, "Invalid date");
            }

            // Only a non-null, non-empty list passes. For example ["p"] passes, while [] or an
            // absent key gets the missing-parameter response for projectPath.
            if (!isProjectValid(reportParameters)) {
                return getMissingParameterResponse("projectPath");
            }

            // Runs only after all the local rules have passed, and a failing result is returned
            // unchanged.
            RequestValidation requestValidation =
                    validateTeamForgeObjects(reportParameters, metaData, coreService, accessControlService, sessionKey);
            if (!requestValidation.isValidRequest()) {
                return requestValidation;
            }
        }

        return new RequestValidation();
    }


    /**
     * Casts the projectPath value to ArrayList and returns true only when that list exists and has
     * at least one element.
     */
    private boolean isProjectValid(Map reportParameters) {

        ArrayList<String> projectList = (ArrayList<String>) reportParameters.get("projectPath");

        return projectList != null && !projectList.isEmpty();
    }
}
