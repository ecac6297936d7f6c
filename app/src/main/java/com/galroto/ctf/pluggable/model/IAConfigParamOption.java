/*
 * A JPA entity for table ia_config_param_option that holds one name and value option, tied to a
 * configuration parameter by that parameter's id. The named query loads all options of one
 * parameter. Only id, paramId, name and value are stored. The audit members inherited from
 * CTFObject are overridden with no-ops or fixed returns, so the version is 0, dates and users are
 * null, and the option never reads as deleted.
 */
package com.galroto.ctf.pluggable.model;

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
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * One selectable option (name and value) of a configuration parameter of an integrated application.
 */
@Entity
@Table(name = "ia_config_param_option")
@NamedQueries({
        // :paramId is matched against the parameter's id, not an option id. An id with no options
        // gives an empty result list.
        @NamedQuery(name = "IAConfigParamOption.findPluggableComponentParameterValues", query = "SELECT o FROM IAConfigParamOption o WHERE o.paramId = :paramId") })
public class IAConfigParamOption extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is generated from ia_config_param_option_key_seq when the row is first persisted, after
    // the prefix of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "IACONFIGPARAMOPTION_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "ia_config_param_option_key_seq"))
    @GeneratedValue(generator = "IACONFIGPARAMOPTION_SEQ")
    @Column(name = "id")
    private String id;

    // The id of the configuration parameter the option belongs to.
    @Column(name = "param_id")
    private String paramId;

    @Column(name = "name")
    private String name;

    @Column(name = "value")
    private String value;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // The accessors are named differently from the field. Because the mapping annotations sit on
    // the fields, JPQL must use paramId, not pluggableComponentParameter.
    public String getPluggableComponentParameter() {
        return this.paramId;
    }

    public void setPluggableComponentParameter(String paramId) {
        this.paramId = paramId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // This always returns 0, because setVersion below stores nothing.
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

    // No creation or modification data is kept. These getters return null, so callers must cope
    // with null dates and users.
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

    // An option never reads as deleted, because setDeleted ignores its argument.
    @Override
    public boolean getDeleted() {
        return false;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
    }

    public String getPrefix() {
        return "iapo";
    }
}
