package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

/**
 * FilterRowTag is used to define a filtering row in a listing table
 */
public class FilterRowTag extends TagSupport {

    /**
     * Define constant SerialVersionUID
     */
    private static final long serialVersionUID = -9158521764602185276L;

    /**
     * Name of the filter form
     */
    private String mName;

    /**
     * Filter action
     */
    private String mAction;

    /**
     * Constant defining the name of the beans/attributes added for filtering
     */
    public static final String FILTER_FORM_NAME = "_FILTER_FORM";

    /**
     * Constant defining the action attribute of a filter beans/attribute
     */
    public static final String FILTER_ACTION = "_FILTER_ACTION";

    /**
     * Get action
     *
     * @return Returns the action.
     */
    public String getAction() {
        return mAction;
    }

    /**
     * Set action
     *
     * @param action The action to set.
     */
    public void setAction(String action) {
        mAction = action;
    }

    /**
     * Get name.
     *
     * @return Returns the name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Set name.
     *
     * @param name The name to set.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Intializes tag.
     *
     * @return SKIP_BODY or EVAL_BODY_INCLUDE
     * @throws JspException Exception thrown when there is error in rendering tag
     */
    public int doStartTag() throws JspException {

        // if filtering not enabled just skip to end of tag
        if (!FilterManager.isFilteringEnabled(pageContext.getRequest())) {
            // With filtering disabled nothing is written here, and doEndTag makes the same check,
            // so no stray closing row is ever written.
            return SKIP_BODY;
        }

        StringBuffer results = new StringBuffer();
        // Get the path from the request

        Path path = (ItemPath) pageContext.getRequest().getAttribute("itemPath");

        // Path lookup order is item, then folder, then project; the first non-null request
        // attribute wins. An attribute of another type fails the cast with ClassCastException.
        if (path == null) {
            path = (FolderPath) pageContext.getRequest().getAttribute("folderPath");
            if (path == null) {
                path = (ProjectPath) pageContext.getRequest().getAttribute("projectPath");
            }
        }

        String itemData = (String) pageContext.getRequest().getAttribute("itemData");

        String append = "";
        if (path != null) {
            append = "/" + path.getPathString();
            if (itemData != null) {
                append += "/" + itemData;
            }
        }

        // Set before the body is evaluated, so anything in the body that reads these request
        // attributes sees this row's name and action.
        pageContext.getRequest().setAttribute(FILTER_FORM_NAME, getName());
        pageContext.getRequest().setAttribute(FILTER_ACTION, getAction());

        results.append("<tr id=\"filter\" class=\"filter-row\" >");
        ResponseUtils.write(pageContext, results.toString());

        // The body is written between this opening row and the closing row written by doEndTag.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Closes the row
     *
     * @return EVAL_PAGE
     * @throws JspException Exception thrown on error when rendering tag
     */
    public int doEndTag() throws JspException {

        // if filtering not enabled just skip to end of tag
        if (!FilterManager.isFilteringEnabled(pageContext.getRequest())) {
            // Released on both paths so name and action do not carry over if the handler is
            // reused.
            release();
            return EVAL_PAGE;
        }

        StringBuffer results = new StringBuffer();
        results.append("</tr>");

        ResponseUtils.write(pageContext, results.toString());
        release();
        return EVAL_PAGE;
    }

    /**
     * Method that is called after the end tag is called.
     */
    public void release() {

        setAction(null);
        setName(null);

        super.release();
    }

}
