/*
 * Tag that maps the type attribute through FileTypeIconUtil to an icon URL and looks up a title
 * for that URL. It then writes an img element with the URL as src and the title as alt, and skips
 * the body.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.common.util.FileTypeIconUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

public class FileTypeIconTag extends TagSupport
{
    public String getType()
    {
        return mTypeExpr;
    }

    public void setType( String mimeTypeExpr )
    {
        mTypeExpr = mimeTypeExpr;
    }

    public int doStartTag()
        throws JspException
    {
        String mimeType = getType();
        String iconUrl = FileTypeIconUtil.getPath( (HttpServletRequest) pageContext.getRequest(), mimeType );
        // The title is looked up from the resolved icon URL, not from the type.
        String title = FileTypeIconUtil.getTitle( (HttpServletRequest) pageContext.getRequest(), iconUrl );
        ResponseUtils.write( pageContext, "<img src=\"" + iconUrl + "\" class=\"FileTypeIcon\" alt=\"" + title + "\"/>" );
        return SKIP_BODY;
    }

    // STATE
    private String mTypeExpr;
    private static final long serialVersionUID = 4890469442275056626L;

}
