package com.galroto.ctf.tracker.artifact.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * One selected value of a multi-select field of an artifact: a field value, or a user of a
 * user field.
 */
@Entity
@Table(name = "artifact_multiselect")
@NamedQueries({
        @NamedQuery(name = "ArtifactMultiselect.findByArtifactAndFieldValueId", query = "SELECT am FROM FieldValue fv, ArtifactMultiselect am WHERE am.artifactId = :artifactId AND fv.field.id = :fieldId AND am.valueId = fv.id"),
        @NamedQuery(name = "ArtifactMultiselect.findByArtifactAndUserFieldId", query = "SELECT am FROM ArtifactMultiselect am WHERE am.artifactId = :artifactId AND am.userFieldId = :userFieldId"),
        @NamedQuery(name = "ArtifactMultiselect.findByArtifactId", query = "SELECT am FROM ArtifactMultiselect am WHERE am.artifactId = :artifactId"),
        @NamedQuery(name = "ArtifactMultiselect.findByFieldId", query = "SELECT am FROM FieldValue fv, ArtifactMultiselect am WHERE fv.field.id = :fieldId AND am.valueId = fv.id"),
        @NamedQuery(name = "ArtifactMultiselect.findByUserFieldId", query = "SELECT am FROM ArtifactMultiselect am WHERE am.userFieldId = :userFieldId") })
public class ArtifactMultiselect implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "artifact_id")
    private String artifactId;

    // The id of a selected field value, or of a selected user for user fields.
    @Column(name = "value_id")
    private String valueId;

    // "sfuser" when the value is a user id.
    @Column(name = "value_type")
    private String valueType;

    // The id of the user field, for user values only.
    @Column(name = "user_field_id")
    private String userFieldId;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getArtifactId() {
        return this.artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getValueId() {
        return this.valueId;
    }

    public void setValueId(String valueId) {
        this.valueId = valueId;
    }

    public String getValueType() {
        return this.valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getUserFieldId() {
        return this.userFieldId;
    }

    public void setUserFieldId(String userFieldId) {
        this.userFieldId = userFieldId;
    }
}
