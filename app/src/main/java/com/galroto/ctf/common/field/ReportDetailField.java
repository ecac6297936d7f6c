package com.galroto.ctf.common.field;

import com.galroto.ctf.common.filter.FilterType;

/**
 * The fields report lists can be filtered and sorted by, named as the report detail repository
 * maps them from the report, its report type and its creator.
 */
public enum ReportDetailField implements Field {
    REPORT_TITLE("title", FilterType.STRING),
    REPORT_TYPE("type", FilterType.STRING),
    REPORT_CATEGORY("category", FilterType.STRING),
    /** The full name of the user who created the report. */
    REPORT_CREATED_BY("createdBy", FilterType.STRING),
    /** "Public" or "Private". */
    REPORT_ACCESS_LEVEL("accessLevel", FilterType.STRING),
    REPORT_CREATED_DATE("dateCreated", FilterType.DATE),
    REPORT_MODIFIED_DATE("dateLastModified", FilterType.DATE),
    PROJECT_ID("projectId", FilterType.STRING),
    IS_REPORT_DELETED("isDeleted", FilterType.BOOLEAN),
    /** Whether the report type needs a tracker (ALM) license. */
    ALM_REQUIRED("almRequired", FilterType.BOOLEAN),
    /** Whether the report type needs a code (SCM) license. */
    SCM_REQUIRED("scmRequired", FilterType.BOOLEAN),
    /** Whether the report type needs a DevOps license. */
    DEVOPS_REQUIRED("devOpsRequired", FilterType.BOOLEAN),
    /** Whether the report type needs a collaboration license. */
    COLLAB_REQUIRED("collabRequired", FilterType.BOOLEAN),
    /** Whether the report type needs the datamart. */
    DATAMART_REQUIRED("datamartRequired", FilterType.BOOLEAN),
    /** Whether the report type needs the event store. */
    EVENTS_REQUIRED("eventsRequired", FilterType.BOOLEAN);

    private final String mFieldName;
    private final FilterType mFilterType;

    private ReportDetailField(String fieldName, FilterType filterType) {
        mFieldName = fieldName;
        mFilterType = filterType;
    }

    @Override
    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public FilterType getFilterType() {
        return mFilterType;
    }
}
