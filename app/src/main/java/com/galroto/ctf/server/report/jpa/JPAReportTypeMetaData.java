package com.galroto.ctf.server.report.jpa;

import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Domain object for REPORT_TYPE_META_DATA table.
 *
 *
 */
@Entity
@Cacheable
@Table(name = "report_type_meta_data",
        uniqueConstraints = { @UniqueConstraint(
                columnNames = { "type", "category" }) })
@NamedQueries({
        // Both queries hide soft-deleted rows through isDeleted = false. findAll sorts by category
        // title, then type title, then surrogate id with the highest first.
        @NamedQuery(name = "findByTypeAndCategory",
                query = "select o from JPAReportTypeMetaData o where o.type = :type and o.category = :category and o.isDeleted = false"),
        @NamedQuery(name = "findAll",
                query = "select o FROM JPAReportTypeMetaData o where o.isDeleted = false order by o.reportCategory.title asc, o.reportType.title asc, o.surrogateId desc") })
public class JPAReportTypeMetaData extends JPAObject implements
        ReportTypeMetaData, Serializable {

    private static final long serialVersionUID = 6121093998235590251L;

    // The unique constraint on type and category also covers soft-deleted rows. A deleted row
    // still blocks a new row with the same pair.
    private int surrogateId;
    // The type and category columns are mapped twice: here as writable strings, and again by the
    // reportType and reportCategory associations, which are read-only. Only setType and
    // setCategory change the stored keys.
    private String type;
    private String category;
    private String formConfig;
    private String chartConfig;
    // Nullable. A null column loads as null, and unboxing it throws NullPointerException.
    private Integer timeToLive;
    private JPAReportCategory reportCategory;
    private JPAReportType reportType;
    private boolean isDeleted;

    /**
     * Gets the surrogate id.
     *
     * @return the surrogate id
     */
    @Id
    @Column(name = "surrogate_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_type_meta_seq_gen")
    @SequenceGenerator(
            name = "report_type_meta_seq_gen",
            sequenceName = "report_type_meta_key_seq",
            allocationSize = 1)
    public int getSurrogateId() {
        // Ids are reserved one per sequence fetch, so report_type_meta_key_seq must increment by
        // 1.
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
     * Gets the type id.
     *
     * @return the type id
     */
    @Basic
    @Column(name = "type")
    public String getType() {
        return type;
    }

    /**
     * Sets the type id.
     *
     * @param type
     *            the new type id
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets the category id.
     *
     * @return the category id
     */
    @Basic
    @Column(name = "category")
    public String getCategory() {
        return category;
    }

    /**
     * Sets the category id.
     *
     * @param category
     *            the new category id
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Gets the form config.
     *
     * @return the form config
     */
    @Basic
    @Column(name = "form_config", columnDefinition = "CLOB")
    public String getFormConfig() {
        // columnDefinition CLOB only shapes generated DDL. The form and chart configs are read and
        // written as whole strings.
        return formConfig;
    }

    /**
     * Sets the form config.
     *
     * @param fromConfig
     *            the new form config
     */
    public void setFormConfig(String fromConfig) {
        this.formConfig = fromConfig;
    }

    /**
     * @return the chartConfig
     */
    @Basic
    @Column(name = "chart_config", columnDefinition = "CLOB")
    public String getChartConfig() {
        return chartConfig;
    }

    /**
     * @param chartConfig
     *            the chartConfig to set
     */
    public void setChartConfig(String chartConfig) {
        this.chartConfig = chartConfig;
    }

    /**
     * @return the timeToLive
     */
    @Column(name = "time_to_live", nullable = true)
    public Integer getTimeToLive() {
        return timeToLive;
    }

    /**
     * @param timeToLive
     *            the timeToLive to set
     */
    public void setTimeToLive(Integer timeToLive) {
        this.timeToLive = timeToLive;
    }

    /**
     * @return the isDeleted
     */
    @Basic
    @Column(name = "is_deleted")
    public boolean getIsDeleted() {
        return isDeleted;
    }

    /**
     * @param isDeleted
     *            the isDeleted to set
     */
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galroto.ctf.common.server.report.domain.ReportTypeMetaData#
     * getReportCategory()
     */
    @Override
    @ManyToOne
    @JoinColumns(@JoinColumn(name = "category",
            referencedColumnName = "id",
            insertable = false, updatable = false))
    public JPAReportCategory getReportCategory() {
        // Because the join column is not insertable or updatable, setReportCategory changes only
        // the in-memory object, never the category column. On load the link is resolved from
        // category against the category's id.
        return reportCategory;
    }

    /**
     * Sets the report category.
     *
     * @param reportCategory
     *            the new report category
     */
    public void setReportCategory(JPAReportCategory reportCategory) {
        this.reportCategory = reportCategory;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.common.server.report.domain.ReportTypeMetaData#
     * getReportType()
     */
    @Override
    @ManyToOne
    @JoinColumns(@JoinColumn(name = "type",
            referencedColumnName = "id", insertable = false, updatable = false))
    public JPAReportType getReportType() {
        // Read-only like reportCategory. The stored key changes only through setType.
        return reportType;
    }

    /**
     * Sets the report type.
     *
     * @param reportType
     *            the new report type
     */
    public void setReportType(JPAReportType reportType) {
        this.reportType = reportType;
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
        // Unlike the other entities, equality requires this concrete class. It compares surrogate
        // id, type and category.
        if (obj instanceof JPAReportTypeMetaData) {
            JPAReportTypeMetaData other = (JPAReportTypeMetaData) obj;
            return Objects.equals(this.getSurrogateId(),
                    other.getSurrogateId()) &&
                    Objects.equals(this.getType(), other.getType()) &&
                    Objects.equals(this.getCategory(), other.getCategory());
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
        // Uses the same three values as equals. The hash changes once the surrogate id is assigned
        // on persist.
        return Objects.hash(getSurrogateId(), getType(), getCategory());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "JPAReportTypeMetaData [surrogateId=" + surrogateId +
                ", type=" + type + ", category=" + category + ", formConfig=" +
                formConfig + ", chartConfig=" + chartConfig +
                ", reportCategory=" + reportCategory + ", reportType=" +
                reportType + ", isDeleted=" + isDeleted + "]";
    }
}
