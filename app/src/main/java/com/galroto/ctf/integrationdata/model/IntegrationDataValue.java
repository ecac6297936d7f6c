/*
 * Maps one row of integration_data_value: a string name and value stored for an object id inside
 * an integration data namespace. Two named queries look values up by namespace and object, and one
 * of them also narrows by name.
 */
package com.galroto.ctf.integrationdata.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The persistent class for the integration_data_value database table: a named value kept for an
 * object within an integration data namespace.
 */
@Entity
@Table(name = "integration_data_value")
@NamedQueries({
        // Both queries compare the namespace as an entity, so :integrationDataNamespace takes an
        // IntegrationDataNamespace object rather than its id; findByName adds the name to the
        // filter of findByObject.
        @NamedQuery(name = "IntegrationDataValue.findByName", query = "SELECT v FROM IntegrationDataValue v WHERE v.integrationDataNamespace = :integrationDataNamespace AND v.objectId = :objectId AND v.name = :name"),
        @NamedQuery(name = "IntegrationDataValue.findByObject", query = "SELECT v FROM IntegrationDataValue v WHERE v.integrationDataNamespace = :integrationDataNamespace AND v.objectId = :objectId") })
public class IntegrationDataValue implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // The id of the object the value belongs to.
    @Column(name = "object_id")
    private String objectId;

    @Column(name = "name")
    private String name;

    // Stored as a plain string, so callers convert typed data themselves.
    @Column(name = "value")
    private String value;

    // Owning side of the link, stored in namespace_id; as a default many-to-one it is fetched
    // eagerly with the value.
    @ManyToOne
    @JoinColumn(name = "namespace_id")
    private IntegrationDataNamespace integrationDataNamespace;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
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

    public IntegrationDataNamespace getIntegrationDataNamespace() {
        return this.integrationDataNamespace;
    }

    public void setIntegrationDataNamespace(IntegrationDataNamespace integrationDataNamespace) {
        this.integrationDataNamespace = integrationDataNamespace;
    }
}
