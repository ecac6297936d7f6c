package com.jalvinex.sf.server.services.messaging;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.MessagingTemplateKey;

/**
 * Data object of a messaging template: the Velocity templates of the title and the body of a
 * message of a name, in a locale ("en", "de_DE" ...). Broadcast messages are stored as templates
 * too; their text is the description, and they may be hidden by the users.
 */
public class MessagingTemplateDO extends ObjectDO {

    private static final long serialVersionUID = 3154862617346120553L;

    private String mName;
    private String mLocale;
    private String mDescription;
    private String mTitleTemplate;
    private String mBodyTemplate;
    private boolean mCanBeHidden;

    /**
     * @return the id of the template
     */
    @Override
    public MessagingTemplateKey key() {
        return (MessagingTemplateKey) getId();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the locale, e.g. "en" or "de_DE"
     */
    public String getLocale() {
        return mLocale;
    }

    public void setLocale(String locale) {
        mLocale = locale;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getTitleTemplate() {
        return mTitleTemplate;
    }

    public void setTitleTemplate(String titleTemplate) {
        mTitleTemplate = titleTemplate;
    }

    public String getBodyTemplate() {
        return mBodyTemplate;
    }

    public void setBodyTemplate(String bodyTemplate) {
        mBodyTemplate = bodyTemplate;
    }

    /**
     * @return true if users may hide the broadcast message of this template
     */
    public boolean getCanBeHidden() {
        return mCanBeHidden;
    }

    public void setCanBeHidden(boolean canBeHidden) {
        mCanBeHidden = canBeHidden;
    }
}
