package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;

import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/**
 * Tag for encompassing right alignment of items in a Struts layout.
 * The body will be justified to the right side.
 */
public class LayoutRightTag
        extends BaseHandlerTag {


    private static final long serialVersionUID = -1178928175790521017L;

    /**
     * Creates the required stuff to create a right aligned block
     *
     * @return The response
     * @throws JspException An error writing the response
     */
    public int doStartTag()
            throws JspException {

        StringBuffer results = new StringBuffer();
        results.append("<div class=\"AlignRight\">");
        ResponseUtils.write(pageContext, results.toString());

        // The body is written inside this right-aligned div. doEndTag always writes the matching
        // close, so the pair stays balanced.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Closing of content
     *
     * @return EVAL_PAGE
     */
    public int doEndTag() throws JspException {

        StringBuffer results = new StringBuffer();
        results.append("</div>");
        // Closes the div opened in doStartTag.
        ResponseUtils.write(pageContext, results.toString());

        return EVAL_PAGE;
    }
}
