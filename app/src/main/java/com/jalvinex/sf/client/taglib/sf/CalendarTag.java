package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.common.util.MessageUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

/**
 * Displays a calendar image with a popup calendar associated with it.
 */
public class CalendarTag extends TagSupport
{
    private static final long serialVersionUID = 6168719076420175061L;

    /**
     * Member tag for id.
     */
    private String mId;
    
    /**
     * Member variable for JavaScript function invoked at the onChange event.
     */
    private String mOnChange;
    
    /**
     * Retrieves the <code>id</code> attribute of the <code>&lt;sf:calendar&gt;</code> tag.
     *
     * @return the <code>id</code> attribute of the <code>&lt;sf:calendar&gt;</code> tag.
     */
    public String getId() {
        return mId;
    }

    /**
     * Sets the <code>id</code> attribute of the <code>&lt;sf:calendar&gt;</code> tag.
     *
     * @param id the <code>id</code> attribute of the <code>&lt;sf:calendar&gt;</code> tag.
     */
    public void setId(String id) {
        this.mId = id;
    }
    
    /**
     * Retrieves the JavaScript function that is invoked at the onChange event.
     *
     * @return the JavaScript function that is invoked at the onChange event.
     */
    public String getOnChange() {
        return mOnChange;
    }

    /**
     * Sets the JavaScript function that is invoked at the onChange event.
     *
     * @param onChange the JavaScript function that is invoked at the onChange event.
     */
    public void setOnChange(String onChange) {
        this.mOnChange = onChange;
    }

    /**
     * Render the calendar tag.
     *
     * @return int
     * @throws javax.servlet.jsp.JspException
     */
    public int doStartTag() throws JspException
    {
        StringBuffer results = new StringBuffer();
        
        results.append("<img class=\"calendar\" for=\"" + getId() + "\""
                + " src=\"/sf-images/icons/date_popup.png\""
                + " align=\"absmiddle\" width=\"16\" height=\"16\"" 
                + "  alt=\"" + MessageUtil.renderString((HttpServletRequest)pageContext.getRequest(),"sfmain", "icon.datePopup.text") + "\""
                + "onclick=\"");
        if(getOnChange() != null) {
        	results.append(getOnChange() + ";");
        }
        results.append("return calShow('" + getId() + "');" + "\"" + " />");
        
        ResponseUtils.write(pageContext, results.toString());
        return SKIP_BODY;
    }
}
