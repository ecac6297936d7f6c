package com.jalvinex.sf.client.taglib.html;

import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.taglib.html.ImgTag;
import org.apache.struts.util.ResponseUtils;

/**
 * Tag that can be used for displaying package lists.
 */
public class FolderListTag
        implements Tag {

    /**
     * Name of the request attribute that holds the DataList to render.
     */
    private String mListvar;

    private String mPage;

    /**
     * Column name passed to the list iterator for each row's display title.
     */
    private String mTitlefield;

    /**
     * Column name passed to the list iterator for each row's folder path string.
     */
    private String mFolderpath;

    private String mModule;

    // The current style class name.
    private String mStyleClass;

    // The associated page context.
    private PageContext mPageContext;

    // The parent tag.
    private Tag mParent;

    /**
     * Name of List variable to iterate over. Required.
     * 
     * @return listvar
     */
    public String getListvar() {
        return mListvar;
    }

    /**
     * Name of List variable to iterate over. Required.
     * 
     * @param listvar
     *
     */
    public void setListvar(String listvar) {
        mListvar = listvar;
    }

    /**
     * Page to link to. Required. See LinkTag for more details about page
     * paramater.
     * 
     * @return page
     */
    public String getPage() {
        return mPage;
    }

    /**
     * Page to link to. Required. See LinkTag for more details about page
     * paramater.
     * 
     * @param page
     *
     */
    public void setPage(String page) {
        mPage = page;
    }

    /**
     * Title field to display.
     * 
     * @return titlefield
     */
    public String getTitlefield() {
        return mTitlefield;
    }

    /**
     * Title field to display.
     * 
     * @param titlefield
     *
     */
    public void setTitlefield(String titlefield) {
        mTitlefield = titlefield;
    }

    /**
     * Package field to display.
     */
    public String getFolderpath() {
        return mFolderpath;
    }

    /**
     * Package field to display.
     * 
     * @param folderpath folder path
     *
     */
    public void setFolderpath(String folderpath) {
        mFolderpath = folderpath;
    }

    /**
     * Module to use for link generation. Optional parameter.
     * 
     * @return module
     */
    public String getModule() {
        return mModule;
    }

    /**
     * Module to use for link generation. Optional parameter.
     * 
     * @param module
     */
    public void setModule(String module) {
        mModule = module;
    }

    /**
     * Gets the style class.
     * 
     * @return the style class
     */
    public String getStyleClass() {
        return mStyleClass;
    }

    /**
     * Sets the style class.
     * 
     * @param styleClass
     *            the style class
     */
    public void setStyleClass(String styleClass) {
        mStyleClass = styleClass;
    }

    /**
     * Start processing this tag.
     * 
     * @exception JspException
     *                if a JSP exception has occurred
     * @return EVAL_PAGE constant
     */
    public int doStartTag()
            throws JspException {

        HttpServletRequest request = (HttpServletRequest) mPageContext.getRequest();
        StringBuffer response = new StringBuffer();

        // If the attribute is missing or is not a DataList, nothing is written.
        Object dataListObject = request.getAttribute(getListvar());
        if ((dataListObject != null) && (dataListObject instanceof DataList)) {
            DataList dataList = (DataList) request.getAttribute(getListvar());
            DataListIterator iter = dataList.getListIterator();

            // The current folder is compared with each row so that the matching row is shown in
            // bold.
            FolderPath currentFolderPath = RequestUtil.getFolderPath(request);
            ProjectPath projectPath = RequestUtil.getProjectPath(request);

            while (iter.next()) {
                // The title is HTML-filtered before the <B> markup is added, so only the data is
                // escaped.
                String title = ResponseUtils.filter(iter.getString(getTitlefield()));
                String path = iter.getString(getFolderpath());

                if (path.equals(currentFolderPath.getFolderPathString())) {
                    title = "<B>" + title + "</B>";
                }

                // Each row's folder path is resolved against the request's project path.
                FolderPath thisFolderPath = new FolderPath(projectPath, path);

                // The tags are driven by hand in this order: link start, icon, title, link end.
                // This puts the icon and the title inside one anchor. Changing the order moves
                // them outside the link.
                LinkTag link = new LinkTag();
                link.setPageContext(mPageContext);
                link.setPage(getPage());
                link.setModule(getModule());
                link.setPathObject(thisFolderPath);
                link.setStyleClass(getStyleClass());
                link.doStartTag();

                ImgTag image = new ImgTag();
                image.setPageContext(mPageContext);
                image.setSrc("/sf-images/icons/package_icon.gif");
                image.setAlt("");
                image.setStyleClass(getStyleClass());
                image.doStartTag();
                image.doEndTag();

                ResponseUtils.write(mPageContext, title);

                link.doEndTag();

                ResponseUtils.write(mPageContext, "<BR>");
            }

            ResponseUtils.write(mPageContext, response.toString());
        }

        return Tag.EVAL_PAGE;
    }

    /**
     * Sets the page context.
     * 
     * @param pageContext
     *            the page context
     */
    public void setPageContext(PageContext pageContext) {
        mPageContext = pageContext;
    }

    /**
     * Proccess end of tag.
     * 
     * @return EVAL_PAGE constant
     * @exception JspException if a JSP exception has occurred
     */
    public int doEndTag()
            throws JspException {
        return Tag.EVAL_PAGE;
    }

    /**
     * Sets the parent tag.
     * 
     * @param parent
     *            the parent tag
     */
    public void setParent(Tag parent) {
        mParent = parent;
    }

    /**
     * Gets the parent tag.
     * 
     * @return the parent tag
     */
    public Tag getParent() {
        return mParent;
    }

    /**
     * Resets tags attributes.
     */
    public void release() {
    }
}
