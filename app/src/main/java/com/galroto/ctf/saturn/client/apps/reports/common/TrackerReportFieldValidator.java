package com.galroto.ctf.saturn.client.apps.reports.common;

import com.galroto.ctf.saturn.client.apps.reports.CreateReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportResponseType;
import com.galroto.ctf.saturn.client.apps.reports.DateRange;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportResponseType;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Static checks on report filter parameters. Each validate method sets exactly one response type,
 * on failure or on success, and returns whether the request passed.
 */
public class TrackerReportFieldValidator {

    /**
     * Validate the supplied {@link CreateReportRequest} and
     * {@link CreateReportResponse} to see any required fields arent empty and
     * selected dates arent invalid.
     * 
     * @param request
     *            The incoming request to validate
     * @param response
     *            The response to set if error occurs
     * @return flag indicating if request was valid
     */
    public static boolean validateCreateRequest(CreateReportRequest request,
            CreateReportResponse response) {

        // The map must hold Lists under "trackers", "priority" and "maturity". These unchecked
        // casts sit outside the try below, so a value of the wrong type throws here rather than
        // being reported as a response type.
        Map parameters = request.getReportParameters();

        List<String> trackerIds = (List<String>)parameters.get("trackers");
        List<String> priorityIds = (List<String>)parameters.get("priority");
        List<String> artifactMaturity = (List<String>)parameters.get("maturity");

        // The checks run in a fixed order and stop at the first failure, so only one problem is
        // reported per call. A missing key counts as empty.
        if (trackerIds == null || trackerIds.isEmpty()) {
            response.setResponseType(CreateReportResponseType.TrackerIdsShouldNotBeEmpty);
            return false;
        } else if (priorityIds == null || priorityIds.isEmpty()) {
            response.setResponseType(CreateReportResponseType.PriorityIdsShouldNotBeEmpty);
            return false;
        } else if (artifactMaturity == null || artifactMaturity.isEmpty()) {
            response.setResponseType(CreateReportResponseType.ArtifactMaturityShouldNotBeEmpty);
            return false;
        }

        // Any exception while reading the three ranges, including a bad date value, is reported as
        // InvalidDate rather than propagating. The ranges are then checked in order: submitted on,
        // last modified, closed.
        try {
            // Parse the date ranges for each optional field
            DateRange submittedOn = ReportHelper
                    .getDateRange(parameters, "submittedOnDate");

            DateRange lastModified = ReportHelper
                    .getDateRange(parameters, "lastModifiedDate");
            
            DateRange closed = ReportHelper
                    .getDateRange(parameters, "closedDate");

            // Validate they are valid ranges
            if (!isOptionalDateRangeValid(submittedOn.getStartDate(),
                    submittedOn.getEndDate())) {
                response.setResponseType(CreateReportResponseType.SubmittedOnDateMinMaxError);
                return false;
            } else if (!isOptionalDateRangeValid(lastModified.getStartDate(),
                    lastModified.getEndDate())) {
                response.setResponseType(CreateReportResponseType.LastModifiedDateMinMaxError);
                return false;
            } else if (!isOptionalDateRangeValid(closed.getStartDate(),
                    closed.getEndDate())) {
                response.setResponseType(CreateReportResponseType.ClosedDateMinMaxError);
                return false;
            }
            
        } catch (Exception e) {
            response.setResponseType(CreateReportResponseType.InvalidDate);
            return false;
        }

        // Success is also recorded on the response, so a valid request leaves a definite response
        // type.
        response.setResponseType(CreateReportResponseType.DefaultPageValidationSuccess);
        return true;

    }

    /**
     * Validate the supplied {@link UpdateReportRequest} and
     * {@link UpdateReportResponse} to see any required fields arent empty and
     * selected dates arent invalid.
     * 
     * @param request
     *            The incoming request to validate
     * @param response
     *            The response to set if error occurs
     * @return flag indicating if request was valid
     */
    public static boolean validateUpdateRequest(UpdateReportRequest request,
            UpdateReportResponse response) {
        Map parameters = request.getReportParameters();

        List<String> trackerIds = (List<String>)parameters.get("trackers");
        List<String> priorityIds = (List<String>)parameters.get("priority");
        List<String> artifactMaturity = (List<String>)parameters.get("maturity");

        if (trackerIds == null || trackerIds.isEmpty()) {
            response.setResponseType(UpdateReportResponseType.TrackerIdsShouldNotBeEmpty);
            return false;
        } else if (priorityIds == null || priorityIds.isEmpty()) {
            response.setResponseType(UpdateReportResponseType.PriorityIdsShouldNotBeEmpty);
            return false;
        } else if (artifactMaturity == null || artifactMaturity.isEmpty()) {
            response.setResponseType(UpdateReportResponseType.ArtifactMaturityShouldNotBeEmpty);
            return false;
        }

        // This mirrors the create validation, but uses the update response types.
        try {
            // Parse the date ranges for each optional field
            DateRange submittedOn = ReportHelper
                    .getDateRange(parameters, "submittedOnDate");

            DateRange lastModified = ReportHelper
                    .getDateRange(parameters, "lastModifiedDate");
            
            DateRange closed = ReportHelper
                    .getDateRange(parameters, "closedDate");

            // Validate they are valid ranges
            if (!isOptionalDateRangeValid(submittedOn.getStartDate(),
                    submittedOn.getEndDate())) {
                response.setResponseType(UpdateReportResponseType.SubmittedOnDateMinMaxError);
                return false;
            } else if (!isOptionalDateRangeValid(lastModified.getStartDate(),
                    lastModified.getEndDate())) {
                response.setResponseType(UpdateReportResponseType.LastModifiedDateMinMaxError);
                return false;
            } else if (!isOptionalDateRangeValid(closed.getStartDate(),
                    closed.getEndDate())) {
                response.setResponseType(UpdateReportResponseType.ClosedDateMinMaxError);
                return false;
            }
            
        } catch (Exception e) {
            response.setResponseType(UpdateReportResponseType.InvalidDate);
            return false;
        }

        // As in validateCreateRequest, success is recorded explicitly.
        response.setResponseType(UpdateReportResponseType.DefaultPageValidationSuccess);
        return true;
    }

    /**
     * Checks to see the collection of filter parameters is valid
     * 
     * @param parameters
     *            The parameters to validate
     * @param fromDateParam
     *            The key for the mapping of the start date to validate
     * @param toDateParam
     *            The key for the mapping of the end date to validate
     * @return true if valid, false otherwise
     */
    private static boolean isDateRangeValid(Map parameters,
            String fromDateParam, String toDateParam) {

        return isOptionalDateRangeValid(
                getDateFromParameters(parameters, fromDateParam),
                getDateFromParameters(parameters, toDateParam));
    }

    /**
     * Validates that fromDate before or equal to toDate, unless equals null
     */
    protected static boolean isOptionalDateRangeValid(Date fromDate, Date toDate) {
        // Either bound may be null, which means an open-ended range and counts as valid. Equal
        // dates are valid too. For example, from 1000 ms and to 999 ms fails, while to 1000 ms
        // passes.
        if (fromDate != null && toDate != null
                && toDate.getTime() < fromDate.getTime()) {
            return false;
        }

        // otherwise
        return true;
    }

    /**
     * Gets the date from input map with supplied key
     * 
     * @param parameterMap
     *            The map of parameters
     * @param parameterKey
     *            The name of the parameter to fetch from map
     * @return The date object created from millis epoch long
     */
    protected static Date getDateFromParameters(Map parameterMap,
            String parameterKey) {

        // Date parameters must be Long milliseconds since the epoch. Any other type, such as an
        // Integer, is rethrown as a RuntimeException naming the key, e.g. "Invalid closedDate".
        Long dateLong = null;
        try {
            dateLong = (Long)parameterMap.get(parameterKey);
        } catch (ClassCastException e) {
            throw new RuntimeException("Invalid " + parameterKey);
        }

        // A missing key or a null value gives a null date, which isOptionalDateRangeValid treats
        // as an open bound.
        return dateLong != null ? new Date(dateLong) : null;
    }

}
