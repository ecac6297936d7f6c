/*
 * Maps rows of the ia_message_resource table, each holding one string value for an integrated
 * application id, a locale and a message key. Two named queries read them: one returns every
 * string of an application, the other narrows to one key in one locale. Fields are plain strings
 * read and written through simple accessors.
 */
package com.galroto.ctf.pluggable.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * A localized message string of an integrated application, by key and locale.
 */
@Entity
@Table(name = "ia_message_resource")
@NamedQueries({
        // Both queries bind the application id under :plugId; the second also needs :key and
        // :locale and compares each by exact equality, so a lookup for locale "en_US" does not
        // fall back to "en" rows.
        @NamedQuery(name = "IAMessageResource.findMessageResourceStringsByIntegratedApplication", query = "SELECT r FROM IAMessageResource r WHERE r.integratedAppId = :plugId"),
        @NamedQuery(name = "IAMessageResource.findByPlugIdResourceKeyAndLocale", query = "SELECT r FROM IAMessageResource r WHERE r.integratedAppId = :plugId AND r.key = :key AND r.locale = :locale") })
public class IAMessageResource implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "integrated_application_id")
    private String integratedAppId;

    @Column(name = "locale")
    private String locale;

    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // The plugId in this accessor's name is the integrated application id that the queries bind as
    // :plugId.
    public String getPlugId() {
        return this.integratedAppId;
    }

    public void setPlugId(String integratedAppId) {
        this.integratedAppId = integratedAppId;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
