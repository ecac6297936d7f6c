/*
 * Maps rows of the external_system table: the title, description, adapter name and adapter
 * category of an external system, plus its parameter rows as a one-to-many collection. The two
 * named queries return systems sorted by title, one limited to an adapter category and one over
 * all systems. StringSequenceGenerator fills the id. The version and audit members inherited from
 * CTFObject are overridden so that nothing is kept.
 */
package com.galroto.ctf.integration.model;

import com.galroto.ctf.common.CTFObject;
import com.jalvinex.sf.server.types.ExternalSystemType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * An external system, e.g. an SCM server, reached through an adapter. Its settings are kept as
 * ExternalSystemParameter rows.
 */
@Entity
@Table(name = "external_system")
@NamedQueries({
        // Callers bind :adapterCategory, which is compared for equality; a system with a null
        // category never matches and appears only in listAllExternalSystems.
        @NamedQuery(name = "ExternalSystem.listExternalSystems", query = "SELECT es FROM ExternalSystem es WHERE es.adapterCategory = :adapterCategory ORDER BY es.title"),
        @NamedQuery(name = "ExternalSystem.listAllExternalSystems", query = "SELECT es FROM ExternalSystem es ORDER BY es.title") })
public class ExternalSystem extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is generated from external_system_key_seq when the row is first persisted, after the
    // prefix of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "EXTERNALSYSTEM_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "external_system_key_seq"))
    @GeneratedValue(generator = "EXTERNALSYSTEM_SEQ")
    @Column(name = "id")
    private String id;

    @Column(name = "title")
    private String title;

    @Column(name = "description")
    private String description;

    @Column(name = "adapter_name")
    private String adapterName;

    // e.g. "SCM"
    @Column(name = "adapter_category")
    private String adapterCategory;

    // Inverse side, owned by ExternalSystemParameter.externalSystem; removing a system removes its
    // parameters.
    @OneToMany(mappedBy = "externalSystem", cascade = CascadeType.ALL)
    private Collection<ExternalSystemParameter> externalSystemParameter;

    // Stays null on a new object until setId is called or the sequence generator fills it when the
    // object is first persisted.
    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAdapterName() {
        return this.adapterName;
    }

    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }

    public String getAdapterCategory() {
        return this.adapterCategory;
    }

    public void setAdapterCategory(String adapterCategory) {
        this.adapterCategory = adapterCategory;
    }

    // Returns the held collection itself, which is null on an object built with new until the
    // setter is called. The mapping is owned by the parameter side, so a parameter is linked only
    // if its own externalSystem field points back here.
    public Collection<ExternalSystemParameter> getExternalSystemParameter() {
        return this.externalSystemParameter;
    }

    public void setExternalSystemParameter(Collection<ExternalSystemParameter> externalSystemParameter) {
        this.externalSystemParameter = externalSystemParameter;
    }

    // Version and audit values are not stored for this table. The setters discard their input, and
    // the getters always return 0, null or false.
    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void setVersion(int version) {
    }

    @Override
    public void setDateLastModified(Date modified) {
    }

    @Override
    public void setLastModifiedBy(String userId) {
    }

    @Override
    public Date getDateCreated() {
        return null;
    }

    @Override
    public Date getDateLastModified() {
        return null;
    }

    @Override
    public String getCreatedBy() {
        return null;
    }

    @Override
    public String getLastModifiedBy() {
        return null;
    }

    @Override
    public boolean getDeleted() {
        return false;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
    }

    // Reads the prefix through ExternalSystemType.getType() on each call and uses no field of this
    // object.
    public String getPrefix() {
        return ExternalSystemType.getType().getPrefix();
    }
}
