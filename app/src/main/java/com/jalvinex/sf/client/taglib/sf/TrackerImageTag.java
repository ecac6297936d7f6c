package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.common.util.MessageUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

/**
 * Generates the icon specified for the specified tracker.
 * 
 */
public class TrackerImageTag extends TagSupport {

    /**
     * Constructor.
     */
    public TrackerImageTag() {
    }

    /**
     * @return Returns the icon name.
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * @param icon
     *            The icon name to set.
     */
    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    /**
     * Gets the title for the tracker icon.
     * 
     * @return The title for the tracker icon.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the title for the tracker icon.
     * 
     * @param title
     *            The title for the tracker icon.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Gets the alternate text for the tracker image.
     * 
     * @return The alternate text for the tracker image.
     */
    public String getAltText() {
        return mAltText;
    }

    /**
     * Sets the alternate text for the tracker image.
     * 
     * @param altText
     *            The alternate text for the tracker image.
     */
    public void setAltText(String altText) {
        mAltText = altText;
    }

    /**
     * Gets the style class for the tracker icon.
     * 
     * @return The style class for the tracker icon.
     */
    public String getStyleClass() {
        return mStyleClass;
    }

    /**
     * Sets the style class for the tracker icon.
     * 
     * @param styleClass
     *            The style class for the tracker icon.
     */
    public void setStyleClass(String styleClass) {
        mStyleClass = styleClass;
    }

    /**
     * Writes the image tag for the tracker icon.
     * 
     * @return EVAL_PAGE
     * @throws JspException
     *             If writing fails.
     */
    public int doStartTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        // Alt text is generated only when none was given. The result is kept in a local variable,
        // so each call computes it for its own icon.
        String altText = mAltText;
        if (altText == null) {
            altText = MessageUtil.renderString(request, "tracker", "list.tracker.icon");

            // The icon name must have a '.' after its first '_', or substring throws. Example:
            // "icon_bug.png" appends "bug" to the alt text.
            if ((mIcon != null) && mIcon.contains("_")) {
                altText += " " + mIcon.substring(mIcon.indexOf('_') + 1, mIcon.indexOf('.'));
            }
        }

        // The default class is stored in the field as well, so it stays set for this instance.
        if (mStyleClass == null) {
            mStyleClass = "trackerIcon";
        }

        ResponseUtils.write(pageContext,
                "<img src=\"/sf-images/tracker/icons/" + Encoder.encodeHtmlAttribute(mIcon) + "\" class=\""
                        + Encoder.encodeHtmlAttribute(mStyleClass) + "\"" + " title=\"" + Encoder.encodeHtmlAttribute(mTitle) + "\""
                        + " alt=\"" + Encoder.encodeHtmlAttribute(altText) + "\"" + "/>");
        return EVAL_PAGE;
    }

    /**
     * @return EVAL_PAGE
     * @throws JspException
     *             If the parent fails.
     */
    @Override
    public int doEndTag() throws JspException {
        // The parent's return value is ignored and the page is always evaluated.
        super.doEndTag();
        return EVAL_PAGE;
    }

    /**
     * Releases resources.
     */
    @Override
    public void release() {
        super.release();
    }

    /** icon name. */
    private String mIcon;

    private String mTitle;

    /** Alternate text for the icon. */
    private String mAltText;

    private String mStyleClass;

    /** Serial version UID */
    private static final long serialVersionUID = -275801293468197748L;
}
