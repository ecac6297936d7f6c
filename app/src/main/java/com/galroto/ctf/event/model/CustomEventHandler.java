/*
 * Maps custom event handlers as a JPA entity to the custom_event_handler table, keyed by a string
 * id. Two named queries read it: one returns every handler ordered by priority, the other selects
 * the handlers whose name equals a given value.
 */
package com.galroto.ctf.event.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * A custom event handler uploaded in a customization, with its priority among the handlers.
 */
@Entity
@Table(name = "custom_event_handler")
@NamedQueries({
        // ORDER BY without a direction sorts ascending, so a handler with priority 1 comes before
        // one with priority 5. Handlers with equal priority have no defined order.
        @NamedQuery(name = "CustomEventHandler.findAllEventHandlers", query = "SELECT h FROM CustomEventHandler h ORDER BY h.priority"),
        @NamedQuery(name = "CustomEventHandler.findByEventHandlerName", query = "SELECT h FROM CustomEventHandler h WHERE h.name = :name") })
public class CustomEventHandler implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // This is the column the findByEventHandlerName query compares with its name parameter.
    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    // The name of the customization holding the handler.
    @Column(name = "customization_name")
    private String customizationName;

    // Because the field is a primitive int, a new handler has priority 0 until it is set.
    @Column(name = "priority")
    private int priority;

    // Stored in is_enabled. As a primitive boolean it is false until it is set.
    @Column(name = "is_enabled")
    private boolean enabled;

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

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCustomizationName() {
        return this.customizationName;
    }

    public void setCustomizationName(String customizationName) {
        this.customizationName = customizationName;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    // The getter of the boolean is named getEnabled, not isEnabled.
    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
