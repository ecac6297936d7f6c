package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.util.SfRequestUtils;
import com.jalvinex.sf.common.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * This is a helper class used in rendering a Multiple Selection Form as the form is always the same.
 */

public class ObjectSelectFormTag extends TagSupport
{
    private static final long serialVersionUID = -7684260953015743355L;

    private String mAction;
    private String mModule;
    private String mName;
    private String mId;

    /**
     * Retrieves the value of the action attribute.
     * 
     * @return String representation of the action.
     */
    public String getAction()
    {
        return mAction;
    }

    /**
     * Sets the value of the action attribute.
     * 
     * @param action The action to use.
     */
    public void setAction(final String action)
    {
        mAction = action;
    }

    /**
     * Retrieves the value of the module attribute.
     * 
     * @return String representation of the module name to use for the action.
     */
    public String getModule()
    {
        return mModule;
    }

    /**
     * Sets the value of the module attribute.
     * 
     * @param module The name of the module to use for the form action.
     */
    public void setModule(final String module)
    {
        mModule = module;
    }

    /**
     * Gets the name of the multiple selection form.
     * 
     * @return Returns name attribute of multiple selection form.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Sets the name attribute of the form.
     * 
     * @param name
     */
    public void setName(final String name)
    {
        mName = name;
    }

    /**
     * Render the start of the form and its opening tag. This method will be called by the container to mark the opening
     * of the Multiple Selection Form. Additional non-Form elements can be placed here and should adhere to traditional
     * Struts.
     * 
     * @return EVAL_BODY_INCLUDE.
     * @throws JspException
     *             a new exception
     */
    public int doStartTag() throws JspException
    {
        final HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();

        final StringBuffer results = new StringBuffer();
        results.append("<form action=\"");

        final String module = getModule();
        // A null or empty module makes the form post to the action within the current module's
        // prefix.
        if (module == null || "".equals(module))
        {
            final ModuleConfig moduleConfig = RequestUtils.getModuleConfig(pageContext);
            final String currentModule = moduleConfig.getPrefix();
            // encodeURL can add the session id when the client does not keep cookies.
            results.append(response.encodeURL(SfRequestUtils.getActionMappingURL(getAction(), pageContext,
                    currentModule)));
        }
        else
        {
            // The module is given without a leading slash, so "tracker" becomes the prefix
            // "/tracker".
            results.append(response.encodeURL(SfRequestUtils
                    .getActionMappingURL(getAction(), pageContext, "/" + module)));
        }

        final String extraPath = RequestUtil.getExtraPath((HttpServletRequest) pageContext.getRequest());
        // The request's extra path is carried onto the action URL. For example, "/sf/do/x" with
        // extra path "a/b" posts to "/sf/do/x/a/b".
        if (extraPath != null && extraPath.length() != 0)
        {
            results.append("/").append(StringEscapeUtils.escapeHtml(extraPath));
        }

        results.append("\"");

        // The name is written exactly as given, and ObjectSelectTag's formname must match it for
        // select-all to reach these checkboxes.
        results.append(" name=\"").append(getName()).append("\"");

        if (getId() != null)
        {
            results.append(" id=\"").append(getId()).append("\"");

        }

        results.append(" method=\"POST\"");

        results.append(">\n");

        // SF specific code - sfsubmit parameter
        results.append("<input type=\"hidden\" name=\"sfsubmit\" />\n");

        final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        // Hidden _submitterURL field carrying the return URL
        results.append("<input type=\"hidden\" name=\"");
        results.append("_submitterURL");
        results.append("\" value=\"");
        // The return URL is HTML-escaped because it sits inside a value attribute.
        results.append(StringEscapeUtils.escapeHtml(RequestUtil.getReturnUrl(request)));
        results.append("\" />");
        results.append("<input type=\"text\" name=\"dummyField\" style=\"display:none;\" aria-label=\"dummyField\"/>");

        // Write the results out to the servlet output stream
        ResponseUtils.write(pageContext, results.toString());
        // The body is included, so the checkboxes and buttons between the start and end tags land
        // inside this form.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * This method is called after <code>doStartTag()</code> and renders the base HTML ending form tag.
     * 
     * @return EVAL_PAGE.
     * @throws JspException
     *             a new exception
     */
    public int doEndTag() throws JspException
    {
        // The closing tag is always written to pair with the opening tag written in doStartTag.
        final StringBuffer results = new StringBuffer("</form>");
        ResponseUtils.write(pageContext, results.toString());

        return EVAL_PAGE;
    }

    /**
     * Release any acquired resources.
     */
    public void release()
    {
        setAction(null);
        setModule(null);
        setName(null);
        super.release();
    }

    /**
     * Get the id of the form. This is useful for accessing values within the form via JavaScript.
     * 
     * @return the id
     */
    public String getId()
    {
        return mId;
    }

    /**
     * Set the id attribute of the form.
     * 
     * @param id
     *            the name of the id.
     * @jsptagref.attributedescription the id that is associated with this form. <i>jsptagref:attributedescription</i>
     * @jsptagref.databindable <i>false</i>
     * @jsptagref.attributesyntaxvalue <i>form_name</i>
     */
    public void setId(final String id)
    {
        mId = id;
    }
}
