package com.jalvinex.sf.client.taglib.html;

import javax.servlet.jsp.JspException;

/**
 * Custom wrapper of the tag that supports password inputs.
 */
public class PasswordTag
        extends org.apache.struts.taglib.html.PasswordTag {
    private static final long serialVersionUID = -4784665297705757123L;

    /**
     * Gets the style class.
     * 
     * Accessor of the style class of this tag. If not set to anything, then
     * we return inputfield (for standard input fields).
     * 
     * @return style class
     */
    @Override
    public String getStyleClass() {
        // A null or empty style class falls back to "inputfield", so this getter never returns
        // null.
        if ((super.getStyleClass() != null) && (!"".equals(super.getStyleClass()))) {
            return super.getStyleClass();
        }

        return "inputfield";
    }

    /**
     * The getter never returns null, so this always stores its result, including the inputfield
     * default, before the superclass builds the style attributes.
     */
    @Override
    protected String prepareStyles()
            throws JspException {
        if (this.getStyleClass() != null) {
            this.setStyleClass(this.getStyleClass());
        }
        return super.prepareStyles();
    }

}
