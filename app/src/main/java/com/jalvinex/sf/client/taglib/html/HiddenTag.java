package com.jalvinex.sf.client.taglib.html;

import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/**
 * Subclass of base hidden tag that adds ValueArray parameter and support for it.
 */
public class HiddenTag
        extends org.apache.struts.taglib.html.HiddenTag {
    private static final long serialVersionUID = -4768366006687420091L;

    /**
     * String array to render, overrides parms and value setting
     */
    private String[] mValueArray = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public int doStartTag()
            throws JspException {
        // With no value array, an explicit value or a non-empty body means the standard single
        // hidden input is rendered.
        if (mValueArray == null && (getValue() != null ||
                (getBodyContent() != null && !"".equals(getBodyContent().getString())))) {
            return super.doStartTag();
        }
        String[] values = null;
        String propertyName = this.getProperty();
        if (mValueArray != null) {
            values = mValueArray;
        } else {
            // With no value array, the values come from the request parameters that share the
            // property name.
            values = pageContext.getRequest().getParameterValues(
                    this.getProperty());
        }
        if (values == null) {
            return super.doStartTag();
        } else if (values.length == 1) {
            setValue(values[0]);
            return super.doStartTag();
        } else {
            // For several values, one hidden input is written per value under the same name. Both
            // name and value are HTML-filtered.
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < values.length; i++) {
                String valueString = values[i];
                result.append("<input type=\"hidden\" name=\"");
                result.append(ResponseUtils.filter(propertyName));
                result.append("\" value=\"");
                result.append(ResponseUtils.filter(valueString));
                result.append("\"/>" + "\n");
            }
            ResponseUtils.write(pageContext, result.toString());
            return SKIP_BODY;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        super.release();
        mValueArray = null;
    }

    /**
     * Gets the value array.
     * 
     * @return the value array
     */
    public String[] getValueArray() {
        return mValueArray;
    }

    /**
     * Sets the value array.
     * 
     * @param valueArray
     *            the value array
     */
    public void setValueArray(String[] valueArray) {
        this.mValueArray = valueArray;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int doEndTag()
            throws JspException {

        int result = super.doEndTag();
        // Releasing after the end clears the value array, so a reused instance does not render
        // stale values.
        release();
        return (result);
    }

    /**
     * Sets the style id.
     * 
     * @param styleId
     *            the style id
     */
    @Override
    public void setStyleId(String styleId) {
        super.setStyleId(styleId);
    }

}
