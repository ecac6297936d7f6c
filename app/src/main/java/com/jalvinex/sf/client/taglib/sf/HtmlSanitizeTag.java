package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.common.util.HtmlSanitizer;

import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/**
 * Replaces unsafe chars from a string appropriately before printing tag
 */
public class HtmlSanitizeTag extends BaseHandlerTag {


    /**
     * The string that has to be printed
     */
    private String mValue;

    /**
     * Get String to be printed
     *
     * @return Returns the string.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Set String to be printed
     *
     * @param value The string to set.
     */
    public void setValue(String value) {
        mValue = value;
    }

    /**
     * Starts rendering tag
     *
     * @throws JspException Exception thrown when there was an error rendering tag values
     */
    public int doStartTag() throws JspException {

        String value = getValue();

        if (value == null) {
            // A null value is an error. An empty string is allowed and writes nothing.
            throw new JspException("value should be set");
        }
        // Only the sanitized string is written. The body is never evaluated.
        value = HtmlSanitizer.sanitize(value);

        ResponseUtils.write(pageContext, value);

        return SKIP_BODY;
    }

    /**
     * Release string after rendering is done
     */
    public void release() {

        super.release();
        // Resets to an empty string, not null.
        setValue("");
    }

}
