package com.galroto.ctf.applicationregistry.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * A registered object type: its name, its application and the prefix of its ids.
 */
@Entity
@Table(name = "object_type")
@NamedQueries({
        @NamedQuery(name = "ObjectType.findByName", query = "SELECT ot FROM ObjectType ot WHERE ot.name = :name"),
        @NamedQuery(name = "ObjectType.findByPrefix", query = "SELECT ot FROM ObjectType ot WHERE ot.prefix = :prefix") })
public class ObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "name")
    private String name;

    @Column(name = "application")
    private String application;

    // The prefix of the ids of objects of this type; unique among types.
    @Column(name = "prefix")
    private String prefix;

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

    public String getApplication() {
        return this.application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
