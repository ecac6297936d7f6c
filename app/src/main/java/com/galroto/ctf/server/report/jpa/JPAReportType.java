package com.galroto.ctf.server.report.jpa;

import com.galroto.ctf.common.server.report.domain.ReportType;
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Domain object for REPORT_TYPE table.
 *
 *
 */
@Entity
@Cacheable
@Table(name = "report_type",
        uniqueConstraints = @UniqueConstraint(columnNames = { "id" }))
@NamedQueries({
        // findAllReportType returns every type ordered by title. findReportTypeById returns at
        // most one row because the id column is unique.
        @NamedQuery(name = "findAllReportType",
                query = "select o FROM JPAReportType o order by o.title"),
        @NamedQuery(name = "findReportTypeById",
                query = "select o from JPAReportType o where o.id = :id") })
public class JPAReportType extends JPAObject implements ReportType,
        Serializable {

    private static final long serialVersionUID = 8039361543317205562L;

    // The mapping is read from the getters through property access. Renaming a getter renames the
    // persistent property and breaks the metamodel and any query that uses it.
    private int surrogateId;
    private String id;
    private String title;
    private String imageUrl;
    private String description;
    // The requirement flags map to nullable columns, so null, true and false are all possible. A
    // null column loads as null, not false.
    private Boolean almRequired;
    private Boolean datamartRequired;
    private Boolean eventsRequired;
    private Boolean devOpsRequired;
    private Boolean collabRequired;
    private Boolean scmRequired;

    /**
     * Gets the surrogate id.
     *
     * @return the surrogate id
     */
    @Id
    @Column(name = "surrogate_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_type_key_seq")
    @SequenceGenerator(
            name = "report_type_key_seq",
            sequenceName = "report_type_key_seq",
            allocationSize = 1)
    @Override
    public int getSurrogateId() {
        // Ids are reserved one per sequence fetch, so report_type_key_seq must increment by 1.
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
     * Gets the id.
     *
     * @return the id
     */
    @Basic
    @Column(name = "id")
    @Override
    public String getId() {
        return id;
    }

    /**
     * Sets the id.
     *
     * @param id
     *            the new id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    @Basic
    @Column(name = "title")
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title.
     *
     * @param title
     *            the new title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the image url.
     *
     * @return the image url
     */
    @Basic
    @Column(name = "image_url")
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Sets the image url.
     *
     * @param imageUrl
     *            the new image url
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    @Basic
    @Column(name = "description")
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description.
     *
     * @param description
     *            the new description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Checks if is alm required.
     *
     * @return the almRequired
     */
    @Column(name = "alm_required", nullable = true)
    public Boolean isAlmRequired() {
        // Returns null for rows where alm_required is unset.
        return almRequired;
    }

    /**
     * Sets the alm required.
     *
     * @param almRequired
     *            the almRequired to set
     */
    public void setAlmRequired(Boolean almRequired) {
        this.almRequired = almRequired;
    }

    /**
     * Checks if is datamart required.
     *
     * @return the datamartRequired
     */
    @Column(name = "datamart_required", nullable = true)
    public Boolean isDatamartRequired() {
        return datamartRequired;
    }

    /**
     * Sets the datamart required.
     *
     * @param datamartRequired
     *            the datamartRequired to set
     */
    public void setDatamartRequired(Boolean datamartRequired) {
        this.datamartRequired = datamartRequired;
    }

    /**
     * Checks if is events required.
     *
     * @return the eventsRequired
     */
    @Column(name = "events_required", nullable = true)
    public Boolean isEventsRequired() {
        return eventsRequired;
    }

    /**
     * Sets the events required.
     *
     * @param eventsRequired
     *            the eventsRequired to set
     */
    public void setEventsRequired(Boolean eventsRequired) {
        this.eventsRequired = eventsRequired;
    }

    /**
     * Checks if is dev ops required.
     *
     * @return the devOpsRequired
     */
    @Column(name = "devops_required", nullable = true)
    public Boolean isDevOpsRequired() {
        return devOpsRequired;
    }

    /**
     * Sets the dev ops required.
     *
     * @param devOpsRequired
     *            the devOpsRequired to set
     */
    public void setDevOpsRequired(Boolean devOpsRequired) {
        this.devOpsRequired = devOpsRequired;
    }

    /**
     * Checks if is collab required.
     *
     * @return the collabRequired
     */
    @Column(name = "collab_required", nullable = true)
    public Boolean isCollabRequired() {
        return collabRequired;
    }

    /**
     * Sets the collab required.
     *
     * @param collabRequired
     *            the collabRequired to set
     */
    public void setCollabRequired(Boolean collabRequired) {
        this.collabRequired = collabRequired;
    }

    /**
     * Checks if is scm required.
     *
     * @return the scmRequired
     */
    @Column(name = "scm_required", nullable = true)
    public Boolean isScmRequired() {
        return scmRequired;
    }

    /**
     * Sets the scm required.
     *
     * @param scmRequired
     *            the scmRequired to set
     */
    public void setScmRequired(Boolean scmRequired) {
        this.scmRequired = scmRequired;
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
        // Returns the surrogate id as a decimal string, so 7 gives "7". An unsaved instance gives
        // "0".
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
        // Accepts any ReportType implementation. Both the surrogate id and the string id must
        // match, so a saved copy and an unsaved copy of the same type are not equal.
        if (obj instanceof ReportType) {
            ReportType other = (ReportType) obj;
            return Objects.equals(this.getSurrogateId(),
                    other.getSurrogateId()) &&
                    Objects.equals(this.getId(), other.getId());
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
        // Built from the same two values as equals. The hash changes when the surrogate id is
        // assigned on persist.
        return Objects.hash(getSurrogateId(), getId());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "JPAReportType [surrogateId=" + surrogateId + ", id=" + id +
                ", title=" + title + ", description=" + description +
                ", imageUrl=" + imageUrl + ", almRequired=" + almRequired +
                ", datamartRequired=" + datamartRequired + ", eventsRequired=" +
                eventsRequired + "]";
    }
}
