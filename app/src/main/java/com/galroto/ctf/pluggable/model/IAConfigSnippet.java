/*
 * Maps rows of the ia_config_snippet table, each tying one integrated application id, an
 * application name and an action to the id of a configuration parameter. The entity holds ids as
 * plain strings, not references to other entities, so callers look the application or parameter up
 * themselves. The named query gathers every snippet of one integrated application.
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
 * A snippet of an integrated application: the action it offers in an application, and the
 * configuration parameter behind it.
 */
@Entity
@Table(name = "ia_config_snippet")
@NamedQueries({
        // Callers must bind :integratedAppId; an id with no snippets yields an empty result rather
        // than an error.
        @NamedQuery(name = "IAConfigSnippet.findPluggableComponentSnippets", query = "SELECT s FROM IAConfigSnippet s WHERE s.integratedAppId = :integratedAppId") })
public class IAConfigSnippet implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "integrated_application_id")
    private String integratedAppId;

    @Column(name = "app_name")
    private String appName;

    @Column(name = "action")
    private String action;

    @Column(name = "param_id")
    private String paramId;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // Despite the name, this returns the integrated application id string, not a component object.
    public String getPluggableComponent() {
        return this.integratedAppId;
    }

    public void setPluggableComponent(String integratedAppId) {
        this.integratedAppId = integratedAppId;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    // Returns the stored parameter id string; no check ties it to an existing parameter row.
    public String getPluggableComponentParameterId() {
        return this.paramId;
    }

    public void setPluggableComponentParameterId(String paramId) {
        this.paramId = paramId;
    }
}
