package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;

import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/**
 * Tag for encompassing left alignment of items in a Struts layout.
 */
public class LayoutLeftTag
        extends BaseHandlerTag {


    private static final long serialVersionUID = -9322787605917445L;

    /**
     * Creates the required stuff to create a left aligned block
     *
     * @return The response
     * @throws JspException An error writing the response
     */
    public int doStartTag()
            throws JspException {

        StringBuffer results = new StringBuffer();
        results.append("<div class=\"AlignLeft\">");
        ResponseUtils.write(pageContext, results.toString());

        // The body is written inside this div. doEndTag always writes the matching close, so the
        // two calls form a pair.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Closing of content
     *
     * @return EVAL_PAGE
     */
    public int doEndTag() throws JspException {

        StringBuffer results = new StringBuffer();
        // Closes the div opened in doStartTag.
        results.append("</div>");
        ResponseUtils.write(pageContext, results.toString());

        return EVAL_PAGE;
    }
}
