/*
 * Maps one row of the page_component_setting table as a key and value pair linked to a page
 * component through componentId. Two named queries look settings up by component id or by exact
 * value.
 */
package com.galroto.ctf.page.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * A setting (key and value) of a page component.
 */
@Entity
@Table(name = "page_component_setting")
@NamedQueries({
        // The bound parameter names are lowercase, componentid here and settingvalue below, and
        // callers must use exactly those names.
        @NamedQuery(name = "PageComponentSetting.findByPageComponentId", query = "SELECT s FROM PageComponentSetting s WHERE s.componentId = :componentid"),
        @NamedQuery(name = "PageComponentSetting.findBySettingValue", query = "SELECT s FROM PageComponentSetting s WHERE s.settingValue = :settingvalue") })
public class PageComponentSetting implements Serializable {
    // Changing this value makes previously serialized instances fail to deserialize.
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // A plain string column rather than a mapped relationship, so no foreign entity is loaded with
    // a setting.
    @Column(name = "component_id")
    private String componentId;

    @Column(name = "setting_key")
    private String settingKey;

    @Column(name = "setting_value")
    private String settingValue;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getComponentId() {
        return this.componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getSettingKey() {
        return this.settingKey;
    }

    public void setSettingKey(String settingKey) {
        this.settingKey = settingKey;
    }

    public String getSettingValue() {
        return this.settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
