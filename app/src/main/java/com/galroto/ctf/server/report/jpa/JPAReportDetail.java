package com.galroto.ctf.server.report.jpa;

import com.galroto.ctf.common.server.report.domain.ReportDetail;

import java.io.Serializable;
import java.util.Date;

/**
 * The Class JPAReportDetail.
 */
public class JPAReportDetail implements ReportDetail, Serializable {
    /**
     * Fixed serial version. Changing it stops instances already serialized with this value from
     * being read back.
     */
    private static final long serialVersionUID = -8417439251893895794L;
    /**
     * This class has no JPA annotations and no setters, so it is a plain value holder filled only
     * by the full constructor.
     */
    private int surrogateId;
    private String id;
    private String title;
    private String description;
    private String projectId;
    private String type;
    private String category;
    private String fullName;
    private String accessLevel;
    private Date dateCreated;
    private Date dateLastModified;
    private boolean isDeleted;
    /**
     * The requirement flags are Boolean rather than boolean, so null passes through unchanged.
     * Unboxing a null flag throws NullPointerException.
     */
    private Boolean almRequired;
    private Boolean datamartRequired;
    private Boolean eventsRequired;
    private Boolean devOpsRequired;
    private Boolean collabRequired;
    private Boolean scmRequired;

    /**
     * Instantiates a new jPA report detail.
     */
    public JPAReportDetail() {
    }

    /**
     * Instantiates a new jPA report detail.
     *
     * @param reportCreatedBy
     *            the report created by
     * @param almRequired
     *            is alm required
     * @param datamartRequired
     *            is datamart reporting required
     * @param eventsRequired
     *            is event reporting required
     * @param devOpsRequired
     *            is dev ops data required
     * @param collabRequired
     *            is collab data required
     * @param scmRequired
     *            is scm data required
     * @param surrogateId
     *            the surrogate id
     * @param reportId
     *            the report id
     * @param reportTitle
     *            the report title
     * @param reportDescription
     *            the report description
     * @param projectId
     *            the project id
     * @param reportType
     *            the report type
     * @param reportCategory
     *            the report category
     * @param reportAccessLevel
     *            the report acess level
     * @param reportCreatedDate
     *            the report creation date
     * @param reportLastModifiedDate
     *            the report last modified date
     * @param isReportDeleted
     *            if it is deleted
     */
    public JPAReportDetail(String reportCreatedBy, Boolean almRequired, Boolean datamartRequired,
            Boolean eventsRequired, Boolean devOpsRequired, Boolean collabRequired, Boolean scmRequired,
            int surrogateId, String reportId, String reportTitle, String reportDescription, String projectId,
            String reportType, String reportCategory, String reportAccessLevel, Date reportCreatedDate,
            Date reportLastModifiedDate, boolean isReportDeleted) {
        // The arguments come in a different order from the fields. reportCreatedBy is first and is
        // stored in fullName, and the six flags come before the surrogate id. Swapping two
        // arguments of the same type still compiles and silently mixes up the values.
        super();
        this.surrogateId = surrogateId;
        this.id = reportId;
        this.title = reportTitle;
        this.description = reportDescription;
        this.projectId = projectId;
        this.type = reportType;
        this.category = reportCategory;
        this.fullName = reportCreatedBy;
        this.accessLevel = reportAccessLevel;
        // The Date objects are stored as passed, not copied. The caller and every getter therefore
        // share the same mutable instances.
        this.dateCreated = reportCreatedDate;
        this.dateLastModified = reportLastModifiedDate;
        this.isDeleted = isReportDeleted;
        this.almRequired = almRequired;
        this.datamartRequired = datamartRequired;
        this.eventsRequired = eventsRequired;
        this.devOpsRequired = devOpsRequired;
        this.collabRequired = collabRequired;
        this.scmRequired = scmRequired;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galroto.ctf.common.server.report.domain.ReportDetail#getReportSurrogateId
     * ()
     */
    public int getReportSurrogateId() {
        return surrogateId;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galroto.ctf.common.server.report.domain.ReportDetail#getReportId()
     */
    public String getReportId() {
        return id;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galroto.ctf.common.server.report.domain.ReportDetail#getReportTitle
     * ()
     */
    public String getReportTitle() {
        return title;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galroto.ctf.common.server.report.domain.ReportDetail#getReportType
     * ()
     */
    public String getReportType() {
        return type;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.common.server.report.domain.ReportDetail#
     * getReportCategory()
     */
    public String getReportCategory() {
        return category;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galroto.ctf.common.server.report.domain.ReportDetail#getReportDescription
     * ()
     */
    public String getReportDescription() {
        return description;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galroto.ctf.common.server.report.domain.ReportDetail#getProjectId()
     */
    public String getProjectId() {
        return projectId;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.common.server.report.domain.ReportDetail#
     * getReportAccessLevel()
     */
    public String getReportAccessLevel() {
        return accessLevel;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.common.server.report.domain.ReportDetail#
     * getReportCreatedDate()
     */
    public Date getReportCreatedDate() {
        return dateCreated;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.common.server.report.domain.ReportDetail#
     * getReportCreatedBy()
     */
    public String getReportCreatedBy() {
        // Returns the constructor's reportCreatedBy argument, which is held in fullName.
        return fullName;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.common.server.report.domain.ReportDetail#
     * getReportLastModifiedDate()
     */
    public Date getReportLastModifiedDate() {
        return dateLastModified;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galroto.ctf.common.server.report.domain.ReportDetail#isReportDeleted
     * ()
     */
    public boolean isReportDeleted() {
        return isDeleted;
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.common.server.report.domain.ReportDetail#isAlmRequired()
     */
    public Boolean isAlmRequired() {
        // May return null. See the flag fields.
        return almRequired;
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.common.server.report.domain.ReportDetail#isDatamartRequired()
     */
    public Boolean isDatamartRequired() {
        return datamartRequired;
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.common.server.report.domain.ReportDetail#isEventsRequired()
     */
    public Boolean isEventsRequired() {
        return eventsRequired;
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.common.server.report.domain.ReportDetail#isDevOpsRequired()
     */
    public Boolean isDevOpsRequired() {
        return devOpsRequired;
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.common.server.report.domain.ReportDetail#isCollabRequired()
     */
    public Boolean isCollabRequired() {
        return collabRequired;
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.common.server.report.domain.ReportDetail#isScmRequired()
     */
    public Boolean isScmRequired() {
        return scmRequired;
    }
}
