/*
 * JPA entity for one row of monitoring_template_link, which ties an event operation and an event
 * category to the id of a messaging template. Besides that triple it keeps audit columns (version,
 * creation and modification timestamps, creator and modifier ids) and a soft-delete flag, and the
 * accessors for these override CTFObject. Rows are read through two named queries. Both match the
 * operation exactly and skip soft-deleted rows; they differ only in how the category is compared.
 * The id comes from the Hibernate generator when the row is first persisted.
 */
package com.galroto.ctf.monitoring.model;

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
 * Links monitoring events, by operation and category, to the messaging template of their
 * notifications. MonitoringTemplateLink.findByEventData finds the links of the operation whose
 * category starts the given category, so that the caller can pick the most specific one.
 */
@Entity
@Table(name = "monitoring_template_link")
@NamedQueries({
        // JPQL LOCATE gives the 1-based position of the stored category inside the given one, or 0
        // if it is absent, so "= 1" keeps only rows whose category is a prefix of the parameter.
        // For the given category tracker.artifact, a stored tracker yields 1 and matches, a stored
        // artifact yields 9 and does not, and an exact copy also yields 1. findByExactEventData,
        // by contrast, needs full equality, so a stored tracker would not match there.
        @NamedQuery(name = "MonitoringTemplateLink.findByEventData",
                query = "SELECT l FROM MonitoringTemplateLink l WHERE l.eventOperation = :eventOperation AND " +
                        "LOCATE(l.eventCategory, :eventCategory) = 1 AND l.deleted = FALSE"),
        @NamedQuery(name = "MonitoringTemplateLink.findByExactEventData", query = "SELECT l FROM MonitoringTemplateLink l WHERE l.eventOperation = :eventOperation AND l.eventCategory = :eventCategory AND l.deleted = FALSE") })
public class MonitoringTemplateLink extends CTFObject implements Serializable {
    // A fixed value, so serialized instances stay readable after compatible changes to the class.
    private static final long serialVersionUID = 1L;

    // The id is generated from monitoring_template_link_key_seq when the row is first persisted, after
    // the prefix of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "MONITORINGTEMPLATELINK_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "monitoring_template_link_key_seq"))
    @GeneratedValue(generator = "MONITORINGTEMPLATELINK_SEQ")
    @Column(name = "id")
    private String id;

    // Compared with = in both named queries, so only an identical operation string finds the link.
    @Column(name = "event_operation")
    private String eventOperation;

    // The only column the two queries treat differently: a prefix match in findByEventData and
    // equality in findByExactEventData.
    @Column(name = "event_category")
    private String eventCategory;

    // The id of the messaging template used for the event.
    @Column(name = "template_id")
    private String templateId;

    // A plain column with no @Version annotation, so JPA neither increments nor checks it; it
    // changes only through setVersion.
    @Column(name = "version")
    private int version;

    // TIMESTAMP keeps the time of day as well as the date.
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

    // Both named queries skip rows where this is true, so setDeleted(true) hides a link from every
    // lookup while its row stays in the table.
    @Column(name = "is_deleted")
    private boolean deleted;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventOperation() {
        return this.eventOperation;
    }

    public void setEventOperation(String eventOperation) {
        this.eventOperation = eventOperation;
    }

    public String getEventCategory() {
        return this.eventCategory;
    }

    public void setEventCategory(String eventCategory) {
        this.eventCategory = eventCategory;
    }

    public String getTemplateId() {
        return this.templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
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

    @Override
    public boolean getDeleted() {
        return this.deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    // Returns the same value for every instance, whatever its fields hold.
    public String getPrefix() {
        return "mntl";
    }
}
