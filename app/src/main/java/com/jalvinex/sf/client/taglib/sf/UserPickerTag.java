package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.common.UserPickerUtil;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.MessageUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/**
 * Renders a user picker link, either with a message from a bundle or with the user picker icon.
 */
public class UserPickerTag extends BaseHandlerTag {

    /**
     * Constructor.
     */
    public UserPickerTag() {
        super();
    }

    /**
     * @return Returns the configuration.
     */
    public long getConfiguration() {
        return mConfiguration;
    }

    /**
     * @param configuration
     *            The configuration to set.
     */
    public void setConfiguration(long configuration) {
        mConfiguration = configuration;
    }

    /**
     * Gets the message resource bundle.
     * 
     * @return The message resource bundle.
     */
    @Override
    public String getBundle() {
        // This returns this tag's own bundle field in place of the parent's.
        return mBundle;
    }

    /**
     * Sets the message resource bundle.
     * 
     * @param bundle
     *            The message resource bundle.
     */
    public void setBundle(String bundle) {
        mBundle = bundle;
    }

    /**
     * Gets the message key.
     * 
     * @return The message key.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Sets the message key.
     * 
     * @param key
     *            The message key.
     */
    public void setKey(String key) {
        mKey = key;
    }

    /**
     * Gets the form element name.
     * 
     * @return The form element name.
     */
    public String getElementname() {
        return mElementname;
    }

    /**
     * Sets the form element name.
     * 
     * @param elementname
     *            The form element name.
     */
    public void setElementname(String elementname) {
        mElementname = elementname;
    }

    /**
     * Gets the form name.
     * 
     * @return The form name.
     */
    public String getFormname() {
        return mFormname;
    }

    /**
     * Sets the form name.
     * 
     * @param formname
     *            The form name.
     */
    public void setFormname(String formname) {
        mFormname = formname;
    }

    /**
     * Writes the user picker link.
     * 
     * @return EVAL_PAGE
     * @throws JspException
     *             When JSP has a problem.
     */
    public int doStartTag() throws JspException {
        String contents;
        // The icon is used unless both key and bundle are non-empty. Only then is the message text
        // rendered as the link content.
        if (getKey() == null || "".equals(getKey()) || getBundle() == null
                || "".equals(getBundle())) {
            contents = "<img src=\"/sf-images/icons/user_picker_icon.png\" align=\"absmiddle\"  border=\"0\" alt=\"\" >";
            if (contents.contains("alt")) {
                String altMessage = MessageUtil.renderString(
                        (HttpServletRequest) pageContext.getRequest(), "sfmain",
                        "icon.userPicker.text");
                // The empty alt is replaced with the localized user picker text.
                contents = contents.replace("alt=\"\"", "alt=\"" + altMessage + "\"");
            }
        } else {
            contents = MessageUtil.renderString(pageContext, getBundle(), getKey(), null);
        }

        // The configuration id depends on the form name, element name and configuration, so each
        // element on a form gets its own id.
        String configId = UserPickerUtil.getConfigurationId(this.getFormname(),
                this.getElementname(), this.getConfiguration(), null);

        // The link's id is taken from styleId, and no context path is passed.
        ResponseUtils.write(pageContext, UiUtil.generateUserPickerLink(
                (HttpServletRequest) pageContext.getRequest(), contents, configId, null,
                this.getStyleId(), null, null));

        return EVAL_PAGE;
    }

    /**
     * Release all of the reference allocated by this tag.
     */
    @Override
    public void release() {
        super.release();
        mBundle = null;
        mKey = null;
        // Configuration goes back to 0, the same as a new instance.
        mConfiguration = 0;
        mElementname = null;
        mFormname = null;
    }

    private long mConfiguration;

    private String mBundle;

    private String mKey;

    private String mElementname;

    private String mFormname;

    /** Serial version UID */
    private static final long serialVersionUID = 4905447660666763383L;
}
