/*
 * Maps one row of the ia_config_param table to a JPA entity describing a configuration parameter
 * of an integrated application: name, title, description, display and value types, maximum length,
 * default value and an editable flag. The named queries look parameters up by the owning
 * application id, bound as :iAppId, and split them by param type. The entity meets the CTFObject
 * contract by overriding the version and audit accessors with fixed results, and getPrefix returns
 * a constant.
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
 * Configuration parameter of an integrated application. The param type tells snippet parameters
 * ("snippet") and global ones ("global") from the others.
 */
@Entity
@Table(name = "ia_config_param")
@NamedQueries({
        // In JPQL a comparison with a null paramType is not true, so
        // findNonSnippetConfigParameters adds IS NULL explicitly to keep untyped rows. As a result
        // a 'global' parameter appears both in the non-snippet list and in the global list.
        // findByIdAndName binds :name as well as :iAppId.
        @NamedQuery(name = "IAConfigParam.findPluggableComponentParameters", query = "SELECT p FROM IAConfigParam p WHERE p.integratedAppId = :iAppId"),
        @NamedQuery(name = "IAConfigParam.findNonSnippetConfigParameters", query = "SELECT p FROM IAConfigParam p WHERE p.integratedAppId = :iAppId AND (p.paramType IS NULL OR p.paramType <> 'snippet')"),
        @NamedQuery(name = "IAConfigParam.findSnippetConfigParameters", query = "SELECT p FROM IAConfigParam p WHERE p.integratedAppId = :iAppId AND p.paramType = 'snippet'"),
        @NamedQuery(name = "IAConfigParam.findGlobalConfigParameters", query = "SELECT p FROM IAConfigParam p WHERE p.integratedAppId = :iAppId AND p.paramType = 'global'"),
        @NamedQuery(name = "IAConfigParam.findByIdAndName", query = "SELECT p FROM IAConfigParam p WHERE p.integratedAppId = :iAppId AND p.name = :name") })
public class IAConfigParam extends CTFObject implements Serializable {
    // Fixed serial version for Serializable, so serialized forms stay compatible while the fields
    // are unchanged.
    private static final long serialVersionUID = 1L;

    // The id is generated from ia_config_param_key_seq when the row is first persisted, after the
    // prefix of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "IACONFIGPARAM_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "ia_config_param_key_seq"))
    @GeneratedValue(generator = "IACONFIGPARAM_SEQ")
    @Column(name = "id")
    private String id;

    // The id of the integrated application the parameter belongs to; exposed as PluggableComponent.
    @Column(name = "integrated_application_id")
    private String integratedAppId;

    @Column(name = "title")
    private String title;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "display_type")
    private String displayType;

    @Column(name = "value_type")
    private String valueType;

    // Only set for TEXT parameters.
    @Column(name = "max_length")
    private int maxLength;

    @Column(name = "default_value")
    private String defaultValue;

    @Column(name = "is_editable")
    private boolean editable;

    // "snippet" for snippet parameters, "global" for global ones; the queries select by these values.
    @Column(name = "param_type")
    private String paramType;

    // Returns null until the generator has assigned an id on the first persist.
    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // The mapping annotations sit on the fields, so JPA reads and writes integratedAppId directly.
    // The different accessor name does not change the integrated_application_id column.
    public String getPluggableComponent() {
        return this.integratedAppId;
    }

    public void setPluggableComponent(String integratedAppId) {
        this.integratedAppId = integratedAppId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayType() {
        return this.displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public String getValueType() {
        return this.valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean getEditable() {
        return this.editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getParamType() {
        return this.paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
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

    // Returns the same constant for every instance and does not depend on any field of the entity.
    public String getPrefix() {
        return "iapm";
    }
}
