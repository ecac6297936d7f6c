package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.util.AbstractTree;
import com.jalvinex.sf.client.util.StaticTree;
import com.jalvinex.sf.client.util.TreeDescriptor;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.taskmgr.TaskStatus;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

/**
 * Renders the proper Javascript for a given tree.
 */
public class TreeTag extends TagSupport {

    /**
     * Constructor.
     */
    public TreeTag() {
        super();
    }

    /**
     * @return Returns the iconField.
     */
    public String getIconfield() {
        return mIconfield;
    }

    /**
     * @param iconfield
     *            The iconField to set.
     */
    public void setIconfield(String iconfield) {
        mIconfield = iconfield;
    }

    /**
     * @return Returns the iconsetName.
     */
    public String getIconset() {
        return mIconset;
    }

    /**
     * @param iconsetName
     *            The iconsetName to set.
     */
    public void setIconset(String iconsetName) {
        mIconset = iconsetName;
    }

    /**
     * @return Returns the treeid.
     */
    public String getTreeid() {
        return mTreeid;
    }

    /**
     * @param treeid
     *            The treeid to set.
     */
    public void setTreeid(String treeid) {
        mTreeid = treeid;
    }

    /**
     * Gets the request attribute key for list.
     * 
     * @return The request attribute key for list.
     */
    public String getListvar() {
        return mListvar;
    }

    /**
     * Sets the request attribute key for list.
     * 
     * @param listvar
     *            The request attribute key for list.
     */
    public void setListvar(String listvar) {
        mListvar = listvar;
    }

    /**
     * Gets the field to render with javascript for the ID.
     * 
     * @return The field to render with javascript for the ID.
     */
    public String getIdfield() {
        return mIdfield;
    }

    /**
     * Sets the field to render with javascript for the ID.
     * 
     * @param idfield
     *            The field to render with javascript for the ID.
     */
    public void setIdfield(String idfield) {
        mIdfield = idfield;
    }

    /**
     * Gets the page to jump to when the tree is clicked.
     * 
     * @return The page to jump to when the tree is clicked.
     */
    public String getPage() {
        return mPage;
    }

    /**
     * Sets the page to jump to when the tree is clicked.
     * 
     * @param page
     *            The page to jump to when the tree is clicked.
     */
    public void setPage(String page) {
        mPage = page;
    }

    /**
     * Gets the root page to use when navigating upwards.
     * 
     * @return The root page to use when navigating upwards.
     */
    public String getRootpage() {
        return mRootPage;
    }

    /**
     * Sets the root page to use when navigating upwards.
     * 
     * @param page
     *            The root page to use when navigating upwards.
     */
    public void setRootpage(String page) {
        mRootPage = page;
    }

    /**
     * Gets the root path to use for root path subtrees.
     * 
     * @return The root path to use for root path subtrees.
     */
    public String getRootpath() {
        return mRootPath;
    }

    /**
     * Sets the root path to use for root path subtrees.
     * 
     * @param path
     *            The root path to use for root path subtrees.
     */
    public void setRootpath(String path) {
        mRootPath = path;
    }

    /**
     * Gets the root id to use with the javascript.
     * 
     * @return The root id.
     */
    public String getRootid() {
        return mRootId;
    }

    /**
     * Sets the root id to use with the javascript.
     * 
     * @param rootId
     *            The root id.
     */
    public void setRootid(String rootId) {
        mRootId = rootId;
    }

    /**
     * Gets the root title to use for the root node.
     * 
     * @return The root title to use for the root node.
     */
    public String getRoottitle() {
        return mRootTitle;
    }

    /**
     * Sets the root title to use for the root node.
     * 
     * @param rootTitle
     *            The root title to use for the root node.
     */
    public void setRoottitle(String rootTitle) {
        mRootTitle = rootTitle;
    }

    /**
     * Gets the root value to use with the javascript.
     * 
     * @return The root value.
     */
    public String getRootvalue() {
        return mRootValue;
    }

    /**
     * Sets the root value to use with the javascript.
     * 
     * @param rootValue
     *            The root value.
     */
    public void setRootvalue(String rootValue) {
        mRootValue = rootValue;
    }

    /**
     * Gets the parent field name.
     * 
     * @return The parent field name.
     */
    public String getParentfield() {
        return mParentfield;
    }

    /**
     * Sets the parent field name.
     * 
     * @param parentfield
     *            The parent field name.
     */
    public void setParentfield(String parentfield) {
        mParentfield = parentfield;
    }

    /**
     * Gets the title field name.
     * 
     * @return The title field name.
     */
    public String getTitlefield() {
        return mTitlefield;
    }

    /**
     * Sets the title field name.
     * 
     * @param titlefield
     *            The title field name.
     */
    public void setTitlefield(String titlefield) {
        mTitlefield = titlefield;
    }

    /**
     * Gets the folder field name.
     * 
     * @return The folder field name.
     */
    public String getFolderfield() {
        return mFolderfield;
    }

    /**
     * Sets the folder field name.
     * 
     * @param folderfield
     *            The folder field name.
     */
    public void setFolderfield(String folderfield) {
        mFolderfield = folderfield;
    }

    /**
     * Gets the project field name.
     * 
     * @return The project field name.
     */
    public String getProjectfield() {
        return mProjectfield;
    }

    /**
     * Sets the project field name.
     * 
     * @param projectfield
     *            The project field name.
     */
    public void setProjectfield(String projectfield) {
        mProjectfield = projectfield;
    }

    /**
     * Gets the querystring to append.
     * 
     * @return The querystring to append.
     */
    public String getQuerystring() {
        return mQuerystring;
    }

    /**
     * Sets the querystring to append.
     * 
     * @param querystring
     *            The querystring to append.
     */
    public void setQuerystring(String querystring) {
        mQuerystring = querystring;
    }

    /**
     * Gets the tree style to use.
     * 
     * @return The tree style to use.
     */
    public String getStyle() {
        return mStyle;
    }

    /**
     * Sets the tree style to use.
     * 
     * @param style
     *            The tree style to use.
     */
    public void setStyle(String style) {
        mStyle = style;
    }

    /**
     * Gets the node name class.
     * 
     * @return The node name class.
     */
    public String getNodeNameClass() {
        return mNodeNameClass;
    }

    /**
     * Sets the node name class.
     * 
     * @param nodeNameClass
     *            The node name class.
     */
    public void setNodeNameClass(String nodeNameClass) {
        mNodeNameClass = nodeNameClass;
    }

    /**
     * Gets whether the root node is left without highlighting.
     * 
     * @return Whether the root node is left without highlighting.
     */
    public boolean getNoRootHighlight() {
        return mNoRootHighlight;
    }

    /**
     * Sets whether the root node is left without highlighting.
     * 
     * @param norootHighlight
     *            Whether the root node is left without highlighting.
     */
    public void setNoRootHighlight(boolean norootHighlight) {
        mNoRootHighlight = norootHighlight;
    }

    /**
     * Writes the javascript for the tree.
     * 
     * @return EVAL_PAGE
     * @throws JspException
     *             If writing fails.
     */
    public int doStartTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        // The list comes from the request attribute named by listvar and is handed to the tree as
        // it is.
        DataList dataList = (DataList) request.getAttribute(getListvar());
        // Example: context path "/sf" and modulePath "tracker" give "/sf/tracker". A missing
        // modulePath is concatenated as the text "null".
        String linkBase = request.getContextPath() + "/"
                + request.getAttribute("modulePath");
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        // rootpath must be set and hold at least two '/'-separated pieces, or the FolderPath
        // construction below throws. Pieces after the second are ignored, and a leading '/' makes
        // the first piece empty.
        String[] rootPathPieces = getRootpath().split("/");

        AbstractTree treeUtil = new StaticTree(request, projectPath);
        if (getStyle() != null) {
            // An underscore is appended to the style, so "blue" is passed as "blue_". A null style
            // leaves the tree's own default.
            treeUtil.setTreeStyle(getStyle() + "_");
        }

        if (getNodeNameClass() != null) {
            treeUtil.setNodeNameClass(getNodeNameClass());
        }

        TreeDescriptor treeDescriptor = new TreeDescriptor(getTreeid(), getIdfield(),
                getParentfield(), getTitlefield(), getProjectfield(), getFolderfield());
        // Custom icons need both iconfield and iconset. Any iconset other than "taskmgr" sets the
        // icon column but registers no icons.
        if ((getIconfield() != null) && (getIconset() != null)) {
            treeDescriptor.setCustomIconColumn(getIconfield());
            if ("taskmgr".equals(getIconset())) {
                for (int i = 0; i < TaskStatus.STATUS_ARRAY.length; i++) {
                    String status = TaskStatus.STATUS_ARRAY[i];
                    // Each task status gets an open and a closed png named after the status. There
                    // must be one pair of files for every entry in STATUS_ARRAY.
                    treeDescriptor.addCustomIcon(status, "/sf-images/pngs/task_group_open_" + status
                            + ".png", "/sf-images/pngs/task_group_closed_" + status + ".png");
                }
            }
        }

        String result;

        // The root folder is built from only the first two pieces of rootpath.
        FolderPath rootFolderPath = new FolderPath(rootPathPieces[0], rootPathPieces[1]);

        // Only a querystring of exactly "selectedTab=projectcategories" takes this branch. There
        // the root link leaves out the root folder path, and the two extra true flags are passed
        // to getTreeJavascript.
        if (!StringUtil.isEmpty(getQuerystring())
                && getQuerystring().equals("selectedTab=projectcategories")) {
            String rootLink = linkBase + getRootpage();
            result = treeUtil.getTreeJavascript(treeDescriptor, dataList, rootLink, rootFolderPath,
                    getRootid(), getRoottitle(), getRootvalue(), linkBase + getPage(),
                    getQuerystring(), getNoRootHighlight(), true, true);
        } else {
            // Example: linkBase "/sf/tracker", rootpage "/do/list" and root path string "p/f" give
            // "/sf/tracker/do/list/p/f".
            String rootLink = linkBase + getRootpage() + "/" + rootFolderPath.getPathString();
            result = treeUtil.getTreeJavascript(treeDescriptor, dataList, rootLink, rootFolderPath,
                    getRootid(), getRoottitle(), getRootvalue(), linkBase + getPage(),
                    getQuerystring(), getNoRootHighlight());
        }
        ResponseUtils.write(pageContext, result);
        return EVAL_PAGE;
    }

    private String mIconfield;

    private String mIconset;

    private String mTreeid;

    private String mListvar;

    private String mIdfield;

    private String mPage;

    private String mRootPage;

    private String mRootPath;

    private String mRootId;

    private String mRootTitle;

    private String mRootValue;

    private String mParentfield;

    private String mTitlefield;

    private String mProjectfield;

    private String mFolderfield;

    private String mQuerystring;

    private String mStyle;

    private String mNodeNameClass;

    /** Whether the root node is left without highlighting. */
    private boolean mNoRootHighlight;

    /** Serial version UID */
    private static final long serialVersionUID = -6868090188719985498L;
}
