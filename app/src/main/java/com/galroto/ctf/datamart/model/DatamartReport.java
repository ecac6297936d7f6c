/*
 * Maps a datamart report: its object type, time scale, label, description and chart URL, plus the
 * audit values and deleted flag it shares through CTFObject. The id comes from a database sequence
 * on first persist. The four named queries split reports by the text of objectType: values
 * starting with "projectWideReport" are project-wide and all others are site-wide. Metrics and
 * properties point back to a report by reportId.
 */
package com.galroto.ctf.datamart.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A datamart report: the metrics of one kind of objects over one time scale. Deleted reports keep
 * their row with the deleted flag set and are skipped by the named queries.
 */
@Entity
@Table(name = "datamart_report")
@NamedQueries({
        // For example, objectType "projectWideReportX" goes only to findAllProjectWideReports, and
        // "artifact" goes only to findAllSiteWideReports. A null objectType fails both LIKE and
        // NOT LIKE in SQL, so that report is in neither list. Both list queries sort by
        // objectType, then timeScale. findByTypeAndTime matches both values exactly and skips
        // flagged rows.
        @NamedQuery(name = "DatamartReport.findByObjectType", query = "SELECT r FROM DatamartReport r WHERE r.objectType = :objectType AND r.deleted = FALSE"),
        @NamedQuery(name = "DatamartReport.findByTypeAndTime", query = "SELECT r FROM DatamartReport r WHERE r.objectType = :objectType AND r.timeScale = :timeScale AND r.deleted = FALSE"),
        @NamedQuery(name = "DatamartReport.findAllSiteWideReports", query = "SELECT r FROM DatamartReport r WHERE r.objectType NOT LIKE 'projectWideReport%' AND r.deleted = FALSE ORDER BY r.objectType, r.timeScale"),
        @NamedQuery(name = "DatamartReport.findAllProjectWideReports", query = "SELECT r FROM DatamartReport r WHERE r.objectType LIKE 'projectWideReport%' AND r.deleted = FALSE ORDER BY r.objectType, r.timeScale") })
public class DatamartReport extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is generated from datamart_report_key_seq when the row is first persisted, after the
    // prefix of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "DATAMARTREPORT_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "datamart_report_key_seq"))
    @GeneratedValue(generator = "DATAMARTREPORT_SEQ")
    @Column(name = "id")
    private String id;

    // The kind of objects reported on. Reports of a project start with "projectWideReport"; the others
    // are site-wide.
    @Column(name = "object_type")
    private String objectType;

    @Column(name = "time_scale")
    private String timeScale;

    @Column(name = "label")
    private String label;

    @Column(name = "description")
    private String description;

    @Column(name = "chart_url")
    private String chartUrl;

    // A plain column with no @Version mapping, so JPA neither checks nor increments it. Any
    // optimistic-lock check must compare and set it through the accessors.
    @Column(name = "version")
    private int version;

    // TIMESTAMP keeps the time of day as well as the date, both here and in dateLastModified.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    private Date dateLastModified;

    @Column(name = "created_by_id")
    private String createdBy;

    @Column(name = "last_modified_by_id")
    private String lastModifiedBy;

    @Column(name = "is_deleted")
    private boolean deleted;

    // Returns null for a new report until the first persist draws the id from the sequence.
    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getTimeScale() {
        return this.timeScale;
    }

    public void setTimeScale(String timeScale) {
        this.timeScale = timeScale;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getChartUrl() {
        return this.chartUrl;
    }

    public void setChartUrl(String chartUrl) {
        this.chartUrl = chartUrl;
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateLastModified() {
        return this.dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public String getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public String getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    @Override
    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    // A true value hides the report from all four named queries. Its row stays in the table, and
    // so do the rows of its metrics.
    @Override
    public boolean getDeleted() {
        return this.deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    // Not the prefix that DatamartMetric returns, so report ids and metric ids do not share a
    // prefix.
    public String getPrefix() {
        return "dmrp";
    }
}
