/*
 * Maps a row of the change_preference table: a string value stored under an object type, a
 * preference name and a context. The named queries find rows by type and name, one also matching
 * the context; findByName leaves the context unconstrained, so it may return rows of several
 * contexts.
 */
package com.galroto.ctf.change.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * A change approval preference of an object type, by name, optionally for a context.
 */
@Entity
@Table(name = "change_preference")
@NamedQueries({
        // Both queries bind the objectTypeString parameter to the objectType field, so callers
        // must set that parameter name.
        @NamedQuery(name = "ChangePreference.findByContextName", query = "SELECT cp FROM ChangePreference cp WHERE cp.context = :context AND cp.objectType = :objectTypeString AND cp.preferenceName = :preferenceName"),
        @NamedQuery(name = "ChangePreference.findByName", query = "SELECT cp FROM ChangePreference cp WHERE cp.objectType = :objectTypeString AND cp.preferenceName = :preferenceName") })
public class ChangePreference implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // These columns carry no NotNull; a null context never matches findByContextName, since
    // comparing with null is not true in JPQL.
    @Column(name = "object_type")
    private String objectType;

    @Column(name = "context")
    private String context;

    // Queries refer to the field preferenceName, not the column name.
    @Column(name = "name")
    private String preferenceName;

    @Column(name = "value")
    private String preferenceValue;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getContext() {
        return this.context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getPreferenceName() {
        return this.preferenceName;
    }

    public void setPreferenceName(String preferenceName) {
        this.preferenceName = preferenceName;
    }

    public String getPreferenceValue() {
        return this.preferenceValue;
    }

    public void setPreferenceValue(String preferenceValue) {
        this.preferenceValue = preferenceValue;
    }
}
