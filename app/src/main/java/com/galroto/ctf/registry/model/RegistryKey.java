/*
 * JPA entity for one row of registry_key: a key with a string id, its full path string and a link
 * to its parent through parent_id. Child keys and name/value pairs are the inverse sides of
 * relationships owned by the child's parentKey and the value's registryKey, so the hierarchy
 * changes by setting those fields. The named query RegistryKey.findByPath matches a key by exact
 * path and backs the repository's lookups.
 */
package com.galroto.ctf.registry.model;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * The persistent class for the registry_key database table. This entity
 * represents the key path. The key path can represent an entire hierarchy.
 * 
 */
@Entity
@Table(name = "registry_key")
@NamedQueries({@NamedQuery(name = "RegistryKey.findByPath", query = "SELECT rk FROM RegistryKey rk WHERE rk.path = :path")})
public class RegistryKey implements Serializable {
    private static final long serialVersionUID = 1L;

    // No generation strategy is declared, so the id must be set before the entity is persisted;
    // the repository assigns a new guid.
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "path")
    private String path;

    // The parent key
    @ManyToOne
    @JoinColumn(name = "parent_id")
    private RegistryKey parentKey;

    // The values for this key
    @OneToMany(mappedBy = "registryKey")
    private Collection<RegistryValue> registryValues;

    // The children of this key
    @OneToMany(mappedBy = "parentKey")
    private Collection<RegistryKey> childKeys;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public RegistryKey getParentKey() {
        return this.parentKey;
    }

    public void setParentKey(RegistryKey parentKey) {
        this.parentKey = parentKey;
    }

    public Collection<RegistryValue> getRegistryValues() {
        return this.registryValues;
    }

    public void setRegistryValues(Collection<RegistryValue> registryValues) {
        this.registryValues = registryValues;
    }

    // The helper bean refuses to remove a key while this collection is non-empty.
    public Collection<RegistryKey> getChildKeys() {
        return this.childKeys;
    }

    public void setChildKeys(Collection<RegistryKey> childKeys) {
        this.childKeys = childKeys;
    }
}
