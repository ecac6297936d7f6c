package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.common.util.TagUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/** 
 *   Renders a category path with correct links.
 */
public class CategoryPathTag extends BaseHandlerTag
{

    private static final long serialVersionUID = -2170855052488677358L;
    /**
     * Member variable for the value attribute.
     */
    private String mValue;         // Value attribute


    public String getValue()
    {
        return mValue;
    }

    public void setValue(String value)
    {
        this.mValue = value;
    }

    /**
     * Renders the path <code>&lt;tagname&gt;</code> tag.
     *
     * @return int
     * @throws javax.servlet.jsp.JspException
     */
    public int doStartTag() throws JspException
    {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        String categoryHtml = TagUtils.getCategoryHtml(request, mValue);

        if (categoryHtml == null)
        {
            return EVAL_BODY_INCLUDE;
        }

        ResponseUtils.write(pageContext, categoryHtml);

        return EVAL_BODY_INCLUDE;
    }

}
