/*
 * Maps one named string setting of an external system to a row of external_system_parameter,
 * linked to its owning ExternalSystem through a many-to-one join. The two named queries look
 * parameters up by owning system, optionally narrowed by name, and are run by
 * ExternalSystemParameterRepositoryImpl. The id comes from a string sequence generator when the
 * entity is persisted, unless it was set beforehand with setId.
 */
package com.galroto.ctf.integration.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "external_system_parameter")
@NamedQueries({
        // Matches on both the owning system and the name. The repository reads it with
        // getSingleResult, so one system should hold at most one parameter of a given name.
        @NamedQuery(name = "ExternalSystemParameter.findByName", query = "SELECT erp FROM ExternalSystemParameter erp WHERE erp.externalSystem = :externalSystem AND erp.name = :name"),
        @NamedQuery(name = "ExternalSystemParameter.findByExternalSystem", query = "SELECT erp FROM ExternalSystemParameter erp WHERE erp.externalSystem = :externalSystem"), })
public class ExternalSystemParameter extends CTFObject implements Serializable {

    // for serialization
    private static final long serialVersionUID = 1L;

    // Generated through StringSequenceGenerator, configured with the database sequence
    // external_system_parameter_seq, when the entity is persisted. @NotNull rejects a null id at
    // validation.
    @Id
    @GenericGenerator(name = "EXTSYSPARAM_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = { @Parameter(name = "sequence", value = "external_system_parameter_seq") })
    @GeneratedValue(generator = "EXTSYSPARAM_SEQ")
    @NotNull
    private String id;

    // Stored as the external_system_id column, which refers to ExternalSystem's id. Both named
    // queries compare this association against the :externalSystem parameter.
    @ManyToOne
    @JoinColumn(name = "external_system_id", referencedColumnName = "id")
    private ExternalSystem externalSystem;

    @Column(name = "name")
    private String name;

    // Kept as free text in the value column, with no type or format check on this side.
    @Column(name = "value")
    private String value;

    public ExternalSystemParameter() {
        super();
    }

    public ExternalSystem getExternalSystem() {
        return externalSystem;
    }

    public void setExternalSystem(ExternalSystem externalSystem) {
        this.externalSystem = externalSystem;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return null;
    }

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

    public String getPrefix() {
        return "exsp";
    }
}
