package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.common.UserPickerUtil;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.MessageUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/**
 * Renders a user filter element with a user picker link.
 */
public class UserFilterTag extends FilterElementTag {

    /**
     * Constructor.
     */
    public UserFilterTag() {
        super();
    }

    public String getFormId() {
        return mFormId;
    }

    public void setFormId(String formId) {
        mFormId = formId;
    }

    public String getPickerContextPath() {
        return mPickerContextPath;
    }

    public void setPickerContextPath(String pickerContextPath) {
        mPickerContextPath = pickerContextPath;
    }

    public long getUserPickerConfig() {
        return mUserPickerConfig;
    }

    public void setUserPickerConfig(long userPicker) {
        mUserPickerConfig = userPicker;
    }

    /**
     * @return Returns the userPicker.
     */
    public String getUserPicker() {
        return mUserPicker;
    }

    /**
     * @param userPicker
     *            The userPicker to set.
     */
    public void setUserPicker(String userPicker) {
        mUserPicker = userPicker;
    }

    /**
     * Picks the user picker configuration from the userPicker attribute.
     * 
     * @return The result of the parent tag.
     * @throws JspException
     *             If the parent fails.
     */
    @Override
    public int doStartTag() throws JspException {
        String userpickerEval = getUserPicker();

        // Only these two values change the configuration, to 128 and 256. Any other value keeps
        // whatever was set through setUserPickerConfig, which starts as 0.
        if ("user_all".equals(userpickerEval)) {
            setUserPickerConfig(UserPickerUtil.FLAG_ALL_USERS);
        } else if ("user_proj_member".equals(userpickerEval)) {
            setUserPickerConfig(UserPickerUtil.FLAG_PROJECT_SEARCH_ALL_USERS);
        }
        // The configuration is chosen before the parent runs, so doEndTag sees it.
        return super.doStartTag();
    }

    /**
     * Writes the user picker link and the hidden field holding the selected user.
     * 
     * @return The result of the parent tag.
     * @throws JspException
     *             If writing fails.
     */
    @Override
    public int doEndTag() throws JspException {
        // save in this variable since it may get nulled before render method
        // is finished.
        String name = getName();
        String type = getType();
        String formId = getFormId();
        String filterName = FilterUtil.getFilterElementName(name, type);
        // The current selection is read from the request attribute named after the filter element.
        // Only its first entry is used below.
        String[] filterValue = (String[]) pageContext.getRequest().getAttribute(filterName);
        // The parent's end tag writes its output first, so the picker link and hidden field come
        // after it. The values above are captured before this call.
        int result = super.doEndTag();
        // The configuration id is tied to the form id and the filter element name, so each filter
        // on a form gets its own picker setup.
        this.mUserPickerConfigId = UserPickerUtil.getConfigurationId(formId, filterName,
                this.mUserPickerConfig, null);

        String userPickerImg = "<img src=\"/sf-images/icons/user_picker_icon.png\" align=\"absmiddle\"  border=\"0\" alt=\"\" >";
        if (userPickerImg.contains("alt")) {
            String altMessage = MessageUtil.renderString(
                    (HttpServletRequest) pageContext.getRequest(), "sfmain",
                    "icon.userPicker.text");
            // The empty alt is replaced with the localized user picker text.
            userPickerImg = userPickerImg.replace("alt=\"\"", "alt=\"" + altMessage + "\"");
        }

        // The picker link gets the id formId + "_userPicker", so two filters on one form share
        // that id.
        String pickerLink = " "
                + UiUtil.generateUserPickerLink((HttpServletRequest) pageContext.getRequest(),
                        userPickerImg, mUserPickerConfigId, getPickerContextPath(), formId
                                + "_userPicker", null, null);

        // With no selection, the hidden field is written with an empty value. Any value is
        // attribute-encoded.
        String userid = (filterValue == null) ? "" : filterValue[0];
        String hiddenPicker = "<input id=\"" + filterName + "\" name=\"" + filterName
                + "\" type=\"hidden\" value=\"" + Encoder.encodeHtmlAttribute(userid) + "\"/>";

        ResponseUtils.write(pageContext, pickerLink);
        ResponseUtils.write(pageContext, hiddenPicker);

        return result;
    }

    /**
     * Release all of the reference allocated by this tag.
     */
    @Override
    public void release() {
        // Only the form id and context path are reset here; the picker settings keep their values.
        setFormId(null);
        setPickerContextPath(null);

        super.release();
    }

    private String mPickerContextPath;

    private String mFormId;

    /** Configuration for user picker: all users or project members. */
    private long mUserPickerConfig;

    private String mUserPickerConfigId;

    private String mUserPicker;

    private static final long serialVersionUID = -8738953219102755391L;
}
