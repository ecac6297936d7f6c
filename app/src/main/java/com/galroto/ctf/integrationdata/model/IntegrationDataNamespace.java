package com.galroto.ctf.integrationdata.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The persistent class for the integration_data_namespace database table: a namespace under
 * which integration data values are kept.
 */
@Entity
@Table(name = "integration_data_namespace")
@NamedQueries({
        @NamedQuery(name = "IntegrationDataNamespace.findByName", query = "SELECT ns FROM IntegrationDataNamespace ns WHERE ns.name = :name") })
public class IntegrationDataNamespace implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // The namespace name; findByName expects it to be unique.
    @Column(name = "name")
    private String name;

    public String getId() {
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
}
