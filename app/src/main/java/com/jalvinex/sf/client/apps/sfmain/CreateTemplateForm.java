/*
 * Struts form bean for the create project template page. It holds the title, description, update
 * choice, template to override, template type, selected content codes and selected pluggable apps.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Struts form bean used for the create project template page.
 */
public class CreateTemplateForm extends SfValidatorForm {

    private static final long serialVersionUID = 1862358990238313030L;
    private String mTitle;
    private String mDescription;
    /**
     * The action presets this to "none" for users with global edit permission.
     */
    private String mUpdateTemplate;
    /**
     * A non-empty value makes the action replace the named template instead of creating a new one.
     */
    private String mTemplateToOverride;
    private String mTemplateType;
    /**
     * String forms of TemplateConstants content codes; the action may add codes to this before
     * validation.
     */
    private String[] mContentChoices;
    /**
     * Left null when none are posted; the action checks for null before use.
     */
    private String[] mPluggableApps;

    /**
     * Clears the title, description and override, and sets an empty choice array so unchecked
     * boxes drop earlier selections. The update choice, template type and pluggable apps keep
     * their previous values.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        this.setTitle(null);
        this.setDescription(null);
        this.setTemplateToOverride(null);
        this.setContentChoices(new String[0]);
    }

    public String[] getPluggableApps() {
        return this.mPluggableApps;
    }

    public void setPluggableApps(String[] pluggableApps) {
        this.mPluggableApps = pluggableApps;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getUpdateTemplate() {
        return this.mUpdateTemplate;
    }
    
    public void setUpdateTemplate(String updateTemplate) {
        this.mUpdateTemplate = updateTemplate;
    }

    public String getTemplateToOverride() {
        return this.mTemplateToOverride;
    }

    public void setTemplateToOverride(String templateToOverride) {
        this.mTemplateToOverride = templateToOverride;
    }

    public String getTemplateType() {
        return this.mTemplateType;
    }

    public void setTemplateType(String templateType) {
        this.mTemplateType = templateType;
    }

    public String[] getContentChoices() {
        return this.mContentChoices;
    }

    public void setContentChoices(String[] contentChoices) {
        this.mContentChoices = contentChoices;
    }

}
