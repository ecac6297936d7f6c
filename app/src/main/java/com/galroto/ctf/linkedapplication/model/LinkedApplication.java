/*
 * JPA entity for one row of the linked_application table, holding an application's type, URL,
 * display order, icon file id, single sign-on flag, visibility and tool type. The visibility
 * accessors use primitive booleans over a nullable Boolean column, so a null stored value reads
 * back as false.
 */
package com.galroto.ctf.linkedapplication.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "linked_application")
public class LinkedApplication implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * No generator is declared, so the id has to be assigned before the entity is persisted; the
     * repository sets it from the key's guid.
     */
    @Id
    private String id;

    @Column(name = "application_type")
    private String applicationType;

    @Column(name = "application_url")
    private String applicationUrl;

    @Column(name = "display_order")
    private Integer displayOrder;

    @Column(name = "icon_file_id")
    private String iconFileId;

    @Column(name = "single_signon_enabled")
    private Boolean singleSignonEnabled;

    @Column(name = "visible")
    private Boolean visible;
    
    @Column(name = "tooltype")
    private String toolType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public String getApplicationUrl() {
        return applicationUrl;
    }

    public void setApplicationUrl(String applicationUrl) {
        this.applicationUrl = applicationUrl;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getIconFileId() {
        return iconFileId;
    }

    public void setIconFileId(String iconFileId) {
        this.iconFileId = iconFileId;
    }

    public Boolean getSingleSignonEnabled() {
        return singleSignonEnabled;
    }

    public void setSingleSignonEnabled(Boolean singleSignonEnabled) {
        this.singleSignonEnabled = singleSignonEnabled;
    }

    /**
     * A null or false column both yield false, so callers never receive null here, unlike
     * getSingleSignonEnabled, which can return null.
     */
    public boolean getVisible() {
        return Boolean.TRUE.equals(visible);
    }

    /**
     * The primitive argument is boxed on assignment, so values written through this setter are
     * always non-null.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public String getToolType() {
        return toolType;
    }

    public void setToolType(String toolType) {
        this.toolType = toolType;
    }
}
