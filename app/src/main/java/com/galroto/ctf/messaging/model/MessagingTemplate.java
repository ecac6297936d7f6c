/*
 * JPA entity for one row of the messaging_template table: a named, per-locale pair of title and
 * body templates, plus a flag for whether users may hide it, a version number, audit columns and a
 * soft-delete flag. Each audit and delete column has two accessor pairs over one field:
 * getCreatedById and getCreatedBy both read createdById, and getIsDeleted and getDeleted both read
 * isDeleted, so a value written through either name shows through the other. The named query reads
 * only rows whose delete flag is false, so flagged rows stay in the table but are no longer found
 * by name and locale.
 */
package com.galroto.ctf.messaging.model;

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
 * A template of the title and body of messages, by name and locale.
 */
@Entity
@Table(name = "messaging_template")
@NamedQueries({
        // Rows with is_deleted true are skipped. No uniqueness of name and locale is declared in
        // this class, so the query can return more than one row if more than one live row shares
        // the pair.
        @NamedQuery(name = "MessagingTemplate.findByNameAndLocale", query = "SELECT t FROM MessagingTemplate t WHERE t.name = :name AND t.locale = :locale AND t.isDeleted = FALSE") })
public class MessagingTemplate extends CTFObject implements Serializable {
    // Serializable lets the entity be passed by value, such as through the remote session bean
    // views.
    private static final long serialVersionUID = 1L;

    // The id is generated from messaging_template_key_seq when the row is first persisted, after the
    // prefix of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "MESSAGINGTEMPLATE_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "messaging_template_key_seq"))
    @GeneratedValue(generator = "MESSAGINGTEMPLATE_SEQ")
    @Column(name = "id")
    private String id;

    // The name and locale together are the lookup key of the named query; locale is a plain String
    // column, so both sides of a match must be written the same way.
    @Column(name = "name")
    private String name;

    @Column(name = "locale")
    private String locale;

    @Column(name = "description")
    private String description;

    @Column(name = "title_template")
    private String titleTemplate;

    @Column(name = "body_template")
    private String bodyTemplate;

    // Maps to the canBeHidden argument of MessagingService.createMessagingTemplate.
    @Column(name = "can_be_hidden")
    private boolean canBeHidden;

    // A plain column, not a JPA @Version field, so the persistence provider does not compare or
    // raise it on update; any version check has to read and set it through getVersion and
    // setVersion.
    @Column(name = "version")
    private int version;

    // TIMESTAMP keeps both date and time of day, not just the date.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    private Date dateLastModified;

    @Column(name = "created_by_id")
    private String createdById;

    @Column(name = "last_modified_by_id")
    private String lastModifiedById;

    // A primitive boolean, so a new instance starts as not deleted (false) and is found by the
    // named query until this is set.
    @Column(name = "is_deleted")
    private boolean isDeleted;

    @Override
    public String getId() {
        // Returns null on an instance not yet persisted, since the generator fills the id only on
        // first persist.
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitleTemplate() {
        return this.titleTemplate;
    }

    public void setTitleTemplate(String titleTemplate) {
        this.titleTemplate = titleTemplate;
    }

    public String getBodyTemplate() {
        return this.bodyTemplate;
    }

    public void setBodyTemplate(String bodyTemplate) {
        this.bodyTemplate = bodyTemplate;
    }

    // Uses the get prefix for a boolean, not is, matching getIsDeleted and getDeleted.
    public boolean getCanBeHidden() {
        return this.canBeHidden;
    }

    public void setCanBeHidden(boolean canBeHidden) {
        this.canBeHidden = canBeHidden;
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

    public String getCreatedById() {
        return this.createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    public String getLastModifiedById() {
        return this.lastModifiedById;
    }

    public void setLastModifiedById(String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }

    public boolean getIsDeleted() {
        return this.isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    // The audit columns are exposed under the names CTFObject uses.
    @Override
    public String getCreatedBy() {
        return this.createdById;
    }

    // Writes the same field as setCreatedById.
    public void setCreatedBy(String createdById) {
        this.createdById = createdById;
    }

    @Override
    public String getLastModifiedBy() {
        return this.lastModifiedById;
    }

    @Override
    public void setLastModifiedBy(String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }

    // Same field as getIsDeleted; a template whose flag is true is hidden from
    // MessagingTemplate.findByNameAndLocale.
    @Override
    public boolean getDeleted() {
        return this.isDeleted;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    // A fixed value held in no field, so it is not stored in any column of the row.
    public String getPrefix() {
        return "tmpl";
    }
}
