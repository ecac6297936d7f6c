/*
 * Maps a datamart metric: the SQL it runs, its label, family, permission and enabled flag, and the
 * report it belongs to. It also holds the audit values it shares with other objects through
 * CTFObject. The id comes from a database sequence on first persist. Its properties and parameters
 * live in DatamartMetricProperty and DatamartMetricParameter rows that point back by metricId. All
 * reads go through the two named queries, which both leave out flagged rows.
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
 * A metric of a datamart report. Deleted metrics keep their row with the deleted flag set and are
 * skipped by the named queries.
 */
@Entity
@Table(name = "datamart_metric")
@NamedQueries({
        // With reportId and family bound, a row comes back only if it matches both values and is
        // not deleted. A null family never matches, because an equality test against null is never
        // true in SQL. Neither query sorts, so the database decides the order.
        @NamedQuery(name = "DatamartMetric.findByReport", query = "SELECT m FROM DatamartMetric m WHERE m.reportId = :reportId AND m.deleted = FALSE"),
        @NamedQuery(name = "DatamartMetric.findByReportAndFamily", query = "SELECT m FROM DatamartMetric m WHERE m.reportId = :reportId AND m.family = :family AND m.deleted = FALSE") })
public class DatamartMetric extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is generated from datamart_metric_key_seq when the row is first persisted, after the
    // prefix of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "DATAMARTMETRIC_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "datamart_metric_key_seq"))
    @GeneratedValue(generator = "DATAMARTMETRIC_SEQ")
    @Column(name = "id")
    private String id;

    // Holds the parent report's id as a plain column, not a JPA relationship. Loading a metric
    // does not load its report, and removing a report does not cascade here.
    @Column(name = "report_id")
    private String reportId;

    @Column(name = "datamart_version")
    private String datamartVersion;

    @Column(name = "label")
    private String label;

    @Column(name = "family")
    private String family;

    // The SQL the metric is computed with, run against the datamart.
    @Column(name = "query")
    private String query;

    @Column(name = "permission")
    private String permission;

    @Column(name = "description")
    private String description;

    @Column(name = "is_enabled")
    private boolean enabled;

    // Has no @Version mapping, so JPA neither checks nor raises it on update. Any optimistic-lock
    // check has to compare it and set it explicitly.
    @Column(name = "version")
    private int version;

    // TIMESTAMP keeps both the date and the time of day; the same holds for dateLastModified.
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

    // A new metric returns null here until it is persisted, because the id is only drawn from the
    // sequence at that point.
    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReportId() {
        return this.reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getDatamartVersion() {
        return this.datamartVersion;
    }

    public void setDatamartVersion(String datamartVersion) {
        this.datamartVersion = datamartVersion;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFamily() {
        return this.family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getQuery() {
        return this.query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getPermission() {
        return this.permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    // The @Override marks show that CTFObject declares setVersion, setDateLastModified,
    // setLastModifiedBy and setDeleted. Code that works on the base type can therefore stamp these
    // values without knowing it has a metric.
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

    // A true value hides the metric from both named queries. The row and its property and
    // parameter rows stay in their tables.
    @Override
    public boolean getDeleted() {
        return this.deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    // Differs from DatamartReport's prefix, so metric ids and report ids are not built from the
    // same prefix.
    public String getPrefix() {
        return "dmmt";
    }
}
