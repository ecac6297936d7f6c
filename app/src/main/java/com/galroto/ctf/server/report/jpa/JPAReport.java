/*
 * Maps one row of the report table to a JPA entity that implements the Report interface. The
 * annotations sit on the getters, so the provider reads and writes the columns through these
 * accessors and not through the fields. The integer key comes from a database sequence, and
 * setSurrogateId also derives the string id from it. The type and category columns also serve as a
 * read-only join to the type metadata. Parameters belong to the report through a cascading
 * one-to-many, and the version column guards updates against concurrent changes.
 */
package com.galroto.ctf.server.report.jpa;

import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * Domain object for REPORT table. Reports are soft-deleted through isDeleted, and the lookups
 * skip deleted reports.
 */
@NamedQueries({
    // findReportById matches the string id, such as "report7", and findReportBySurrogateId matches
    // the integer key, such as 7; a row flagged as deleted matches neither.
    @NamedQuery(name = "findReportById",
            query = "SELECT o FROM JPAReport o WHERE o.id = :reportId AND o.isDeleted = false"),
    @NamedQuery(name = "findReportBySurrogateId",
            query = "SELECT o FROM JPAReport o WHERE o.surrogateId = :surrogateId AND o.isDeleted = false")
})
@Entity
@Cacheable
@Table(name = "report")
public class JPAReport extends JPAObject implements Report, Serializable {
    private static final long serialVersionUID = 1L;

    private int surrogateId;
    private String id;
    private String title;
    private String description;
    private String type;
    private String category;
    private String projectId;
    private String accessLevel;
    private JPAReportTypeMetaData reportTypeMetaData;
    private Set<JPAReportParameter> parameters;
    private int version;
    private Date dateCreated;
    private int createdById;
    private Date dateLastModified;
    private int lastModifiedById;
    private boolean isDeleted;

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.server.user.jpa.JPAObject#getJPAId()
     */
    @Transient
    @Override
    public String getJPAId() {
        // Gives the key as decimal text: "7" for key 7, and "0" until a key is assigned, because
        // the int field starts at zero. @Transient keeps property access from mapping this getter
        // as a column.
        return Integer.toString(this.surrogateId);
    }

    // Ids are reserved one per sequence fetch. The string id is derived from the key: 7 gives
    // "report7".
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_seq_gen")
    @SequenceGenerator(name = "report_seq_gen", sequenceName = "report_key_seq", allocationSize = 1)
    @Column(name = "surrogate_id")
    public int getSurrogateId() {
        return surrogateId;
    }

    // Any id set earlier is replaced: setId("x") followed by setSurrogateId(7) leaves id as
    // "report7", while a setId call made after this one replaces the derived value.
    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
        // Also set the id
        setId("report" + surrogateId);
    }

    @Basic
    @Column(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Basic
    @Column(name = "title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Basic
    @Column(name = "description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Basic
    @Column(name = "type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Basic
    @Column(name = "category")
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Basic
    @Column(name = "project_id")
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @Basic
    @Column(name = "access_level")
    public String getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    // Read-only: resolved from the type and category columns, which are unique together in
    // report_type_meta_data. The stored keys change only through setType and setCategory.
    @ManyToOne
    @JoinColumns({
            // Both join columns reuse the names of the columns already mapped by getType and
            // getCategory, and insertable and updatable false keep each of those columns from
            // being mapped twice.
            @JoinColumn(name = "type", referencedColumnName = "type", insertable = false, updatable = false),
            @JoinColumn(name = "category", referencedColumnName = "category", insertable = false, updatable = false) })
    public JPAReportTypeMetaData getReportTypeMetaData() {
        return reportTypeMetaData;
    }

    public void setReportTypeMetaData(JPAReportTypeMetaData reportTypeMetaData) {
        this.reportTypeMetaData = reportTypeMetaData;
    }

    // Owned by JPAReportParameter.report. A parameter taken out of the set is deleted.
    @OneToMany(mappedBy = "report", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    public Set<JPAReportParameter> getParameters() {
        // The parameter side owns the link, so a parameter belongs to this report only when its
        // report property is set; adding it to this set alone stores no link. Cascade ALL carries
        // persist, merge and remove from the report to each parameter, and LAZY lets the provider
        // defer loading the set until it is first read.
        return parameters;
    }

    public void setParameters(Set<JPAReportParameter> parameters) {
        this.parameters = parameters;
    }

    @Version
    @Column(name = "version")
    public int getVersion() {
        // With @Version the provider checks this number on each update and then raises it, so an
        // update made from a stale copy fails with an optimistic lock exception and does not
        // overwrite newer data.
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    public Date getDateCreated() {
        // TIMESTAMP keeps both the date and the time of day in the column.
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    // The surrogate id of the creating user.
    @Column(name = "created_by_id")
    public int getCreatedById() {
        return createdById;
    }

    public void setCreatedById(int createdById) {
        this.createdById = createdById;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    // The surrogate id of the last modifying user.
    @Column(name = "last_modified_by_id")
    public int getLastModifiedById() {
        return lastModifiedById;
    }

    public void setLastModifiedById(int lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }

    @Column(name = "is_deleted")
    public boolean getIsDeleted() {
        return isDeleted;
    }

    // Unlike a removal, setting this to true leaves the row and its parameters in place; only the
    // two named queries stop returning the report.
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
