package com.galroto.ctf.server.report.jpa;

import com.galroto.ctf.common.server.report.domain.ReportStore;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Derived entity for REPORT_STORE table class.
 *
 *
 */
@Entity
@Cacheable
@Table(name = "report_store",
        uniqueConstraints = @UniqueConstraint(columnNames = { "report_id" }))
@NamedQueries({ @NamedQuery(name = "findByReportId",
        query = "select o from JPAReportStore o where o.reportId = :reportId") })
public class JPAReportStore extends JPAObject implements ReportStore,
        Serializable {
    private static final long serialVersionUID = -6176208415053915358L;
    // report_id is unique, so each report has at most one stored data row, and findByReportId
    // returns at most one result.
    private int surrogateId;
    private int reportId;
    private byte[] data;
    private Date lastModifiedTime;

    /**
     * Gets the surrogate id.
     *
     * @return the surrogate id
     */
    @Id
    @Column(name = "surrogate_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_store_seq_gen")
    @SequenceGenerator(
            name = "report_store_seq_gen",
            sequenceName = "report_store_key_seq",
            allocationSize = 1)
    @Override
    public int getSurrogateId() {
        // Ids are reserved one per sequence fetch, so report_store_key_seq must increment by 1.
        return surrogateId;
    }

    /**
     * Sets the surrogate id.
     *
     * @param surrogateId
     *            the new surrogate id
     */
    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }

    /**
     * Gets the report id.
     *
     * @return the report id
     */
    @Basic
    @Column(name = "report_id")
    @Override
    public int getReportId() {
        return reportId;
    }

    /**
     * Sets the report id.
     *
     * @param reportId
     *            the new report id
     */
    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    /**
     * Gets the data.
     *
     * @return the data
     */
    @Basic
    @Column(name = "data")
    public byte[] getData() {
        return data;
    }

    /**
     * Sets the data.
     *
     * @param data
     *            the new data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Gets the last run time.
     *
     * @return the last run time
     */
    @Basic
    @Column(name = "last_modified_time")
    public Date getLastRunTime() {
        // The provider derives the property name lastRunTime from this getter, even though the
        // field and column say last modified. Queries and the metamodel must use lastRunTime.
        return lastModifiedTime;
    }

    /**
     * Sets the last run time.
     *
     * @param lastModifiedTime
     *            the new last run time
     */
    public void setLastRunTime(Date lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galroto.ctf.server.user.jpa.JPAObject#getJPAId()
     */
    @Transient
    @Override
    public String getJPAId() {
        // Returns the surrogate id as a decimal string, so 42 gives "42". An unsaved instance
        // gives "0".
        return Integer.toString(this.surrogateId);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Accepts any ReportStore implementation and compares surrogate id and report id. Two
        // unsaved stores for the same report therefore compare equal.
        if (obj instanceof ReportStore) {
            ReportStore other = (ReportStore) obj;
            return Objects.equals(this.getSurrogateId(),
                    other.getSurrogateId()) &&
                    Objects.equals(this.getReportId(), other.getReportId());
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same two values as equals. The hash changes once the provider assigns the
        // surrogate id, so unsaved instances should not sit in hashed collections across a
        // persist.
        return Objects.hash(getSurrogateId(), getReportId());
    }

}
