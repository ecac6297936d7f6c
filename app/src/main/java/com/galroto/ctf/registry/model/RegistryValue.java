package com.galroto.ctf.registry.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * The persistent class for the registry_value database table. This entity
 * represents one named value stored under a registry key.
 * 
 */
@Entity
@Table(name = "registry_value")
@NamedQueries({@NamedQuery(name = "RegistryValue.findByName", query = "SELECT rv FROM RegistryValue rv WHERE rv.registryKey = :registryKey AND rv.name = :name")})
public class RegistryValue implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is a string assigned by the repository before persisting.
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "name")
    private String name;

    @Column(name = "value")
    private String value;

    // The key this value belongs to
    @ManyToOne
    @JoinColumn(name = "registry_key_id")
    private RegistryKey registryKey;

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

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public RegistryKey getRegistryKey() {
        return this.registryKey;
    }

    public void setRegistryKey(RegistryKey registryKey) {
        this.registryKey = registryKey;
    }
}
