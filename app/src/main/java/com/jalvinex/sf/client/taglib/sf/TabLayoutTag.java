/*
 * Renders a row of tab links above the content of one selected tab, working with nested TabTag
 * children. doStartTag picks the selected tab from the "selectedTab" request parameter or
 * attribute, or else from a per-project map kept in the session, and then buffers the body. Each
 * child TabTag calls registerTab, which records the tabs in order, and only the child that matches
 * the selection stores its body through setTabContent. If the selection matches no registered tab,
 * doAfterBody switches to the first tab and runs the body once more. doEndTag writes the table of
 * tabs, the header row and the content, saves the selection to the session when asked, and resets
 * the tag's state.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/**
 * Tag that generates tabs around a set of HTML
 */
public class TabLayoutTag extends BaseHandlerTag {
    private static final long serialVersionUID = -497990916424441464L;

    /**
     * Request flag that is set in doStartTag for as long as this tag runs; doEndTag removes it
     * again.
     */
    public static final String TAB_CHECK_KEY = "_tabCheck";
    /**
     * When a request attribute with this name is present, the header row is left out unless
     * mForceHeaderRow is set; doEndTag removes the attribute afterwards.
     */
    public static final String TAB_HIDE_HEADER_KEY = "_tabShowHeader";
    private String mSelectedTab;
    private String mTabContent;
    /**
     * Maps each tab name to its display label in registration order, which is also the order in
     * which the tabs are drawn.
     */
    private LinkedHashMap<String, String> mTabMap = new LinkedHashMap<String, String>();

    /**
     * Maps each tab name to the query string its TabTag gave; createLink uses it, and only the
     * first registration of a name stores one.
     */
    private Map<String, String> mTabNameToQuerystringMap = new HashMap<String, String>();

    //store the index of the user selected tab.
    private int mSelectedTabNum;
    private String mHeader;
    private boolean mForceHeaderRow = false;
    // Name of the first registered tab
    private String mFirstTabName;
    /**
     * When true, the selected tab is read from and saved to a session map keyed by project GUID,
     * stored under mUniqueSessionAttributeName.
     */
    private Boolean mRetainSelectionInSession = false;
    private String mUniqueSessionAttributeName;

    public Boolean getRetainSelectionInSession() {
        return mRetainSelectionInSession;
    }

    public void setRetainSelectionInSession(Boolean retainSelectionInSession) {
        mRetainSelectionInSession = retainSelectionInSession;
    }

    public String getUniqueSessionAttributeName() {
        return mUniqueSessionAttributeName;
    }

    public void setUniqueSessionAttributeName(String uniqueSessionAttributeName) {
        mUniqueSessionAttributeName = uniqueSessionAttributeName;
    }

    /**
     * Any value other than a case-insensitive "true", including null, turns the forced header row
     * off.
     */
    public void setForceHeaderRow(String forceHeaderRow) {
        mForceHeaderRow = Boolean.parseBoolean(forceHeaderRow);
    }

    public void setTabContent(String aTabContent) {
        mTabContent = aTabContent;
    }

    public String getSelectedTab() {
        return mSelectedTab;
    }

    public void setSelectedTab(String aSelectedTab) {
        mSelectedTab = aSelectedTab;
    }

    public void setHeader(String header) {
        mHeader = header;
    }

    public String getHeader() {
        return mHeader;
    }

    /**
     * The selection is set here, before the body runs, so that each child TabTag can compare its
     * name with it while registering; a request value wins over the one saved in the session, and
     * with neither the selection stays as set on the tag.
     */
    @Override
    public int doStartTag() throws JspException {
        // signal the tab tag to evaluate.
        pageContext.getRequest().setAttribute(TAB_CHECK_KEY, "true");

        // check whether the user has selected any tab
        String selectedTabName = getSelectedTabNameFromRequest();

        // if the user has selected any tab, make it the selected tab
        if (selectedTabName != null) {
            setSelectedTab(selectedTabName);
        }
        // Otherwise, if selections are retained in the session and one is stored for this project,
        // restore it
        else if (mRetainSelectionInSession &&
                pageContext.getSession().getAttribute(mUniqueSessionAttributeName) != null) {
            // The session value is a map from project GUID to tab name, in the form doEndTag
            // writes it.
            Map<String, String> tabsMap =
                    (Map) pageContext.getSession().getAttribute(mUniqueSessionAttributeName);
            String projectId = RequestUtil.getProjectKey(pageContext.getRequest()).getGuid();
            // Nothing is restored when the map has no entry for the current project's GUID.
            if (tabsMap != null && tabsMap.get(projectId) != null) {
                String selectedTab = tabsMap.get(projectId);
                setSelectedTab(selectedTab);
            }
        }
        return EVAL_BODY_BUFFERED;
    }

    // Check request for selectedTab. First check as a parameter and then as an attribute of the request.
    private String getSelectedTabNameFromRequest() {
        // A request parameter wins over a request attribute of the same name.
        if (pageContext.getRequest().getParameter("selectedTab") != null) {
            return pageContext.getRequest().getParameter("selectedTab");
        } else if (pageContext.getRequest().getAttribute("selectedTab") != null) {
            return (String) pageContext.getRequest().getAttribute("selectedTab");
        }
        return null;
    }

    /**
     * Runs after each pass over the body. If no registered tab matched the selection, the first
     * registered tab is chosen and its position 1 is recorded, and the body is evaluated again so
     * that this child can buffer its content; on that pass the selection is found and SKIP_BODY
     * ends the loop.
     */
    public int doAfterBody() throws JspException {
        if (!mTabMap.containsKey(getSelectedTab())) {
            setSelectedTab(mFirstTabName);
            mSelectedTabNum = 1;
            return EVAL_BODY_AGAIN;
        }
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        StringBuilder results = new StringBuilder();
        String tabHeader = null;

        // preparing extra tab header, if present
        if (!StringUtil.isEmpty(getHeader())) {
            tabHeader = getHeader();
        }

        // overriding specific css class in ProjectCategory tab
        if (!StringUtil.isEmpty(getSelectedTab()) && getSelectedTab().equals("projectcategories")) {
            results.append("<div class=\"ctf-tab-wrap project-categories-wrap\"> ");
        } else {
            results.append("<div class=\"ctf-tab-wrap\"> ");
        }

        results.append("<table class=\"TabTable\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n <tr>");
        // Add Tabs to Table
        results.append(generateTabs());
        // Add Empty Cell with background graphics in table row
        results.append(
                "<td width=\"100%\" background=\"/sf-images/tabs/horiz_notab_background.gif\">&nbsp;</td>");
        results.append("</tr>");

        // The header row is shown unless the hide flag is set on the request; mForceHeaderRow
        // overrides that flag.
        if ((pageContext.getRequest().getAttribute(TAB_HIDE_HEADER_KEY) == null) || mForceHeaderRow == true) {
            // Add Another Row for Tab Header information
            results.append("<tr class=\"TabHeader\"><td colspan=\"");
            // The colspan is two cells per tab plus three, so three tabs give 2*3+3 = 9 columns.
            results.append((2 * mTabMap.size()) + 3);
            results.append("\" nowrap=\"true\" >");

            if (tabHeader != null) {
                results.append(tabHeader);
            }
            results.append("</td></tr>");
        }
        results.append("</table>");

        // add tab content
        results.append(mTabContent);

        results.append("</div>");

        // Everything is written at once here, because the tab bodies were buffered and the content
        // is only known after the body has run.
        ResponseUtils.write(pageContext, results.toString());

        // need to remove these after we're finished with them
        pageContext.getRequest().removeAttribute(TAB_CHECK_KEY);
        // Both request flags are removed so that a later tab layout in the same request starts
        // without them.
        pageContext.getRequest().removeAttribute(TAB_HIDE_HEADER_KEY);

        // If selections are retained in the session, store this project's selected tab there
        if (mRetainSelectionInSession) {
            String projectId = RequestUtil.getProjectKey(pageContext.getRequest()).getGuid();
            // The session map is copied, updated with this project's selection and stored back
            // while holding the session object's lock; this code never changes the stored map in
            // place.
            synchronized (pageContext.getSession()) {
                Map<String, String> tabsMap =
                        (Map) pageContext.getSession().getAttribute(mUniqueSessionAttributeName);
                tabsMap = (tabsMap == null) ? new HashMap<String, String>() : new HashMap<String, String>(tabsMap);
                tabsMap.put(projectId, mSelectedTab);
                pageContext.getSession().setAttribute(mUniqueSessionAttributeName, tabsMap);
            }
        }

        // Clears the selection, content, tabs and position so the next use of this instance starts
        // empty.
        release();
        return EVAL_PAGE;
    }

    /**
     * Walks the tabs in registration order with a 1-based counter and picks the cell builder by
     * position: a lone tab, the first, the last, or a middle one, which also receives its
     * position. For example, with tabs A, B and C, A is built as first, B as middle with 2, and C
     * as last.
     */
    private String generateTabs() throws JspException {
        int tabCount = 1;
        StringBuilder results = new StringBuilder();

        Iterator<Map.Entry<String, String>> i;
        for (i = mTabMap.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, String> entry = i.next();
            String tabName = entry.getKey();
            String tabString = entry.getValue();

            // The label of the "PluggableComponent" tab comes from the request attribute
            // "integratedAppTabName", with a fixed English label when that attribute is absent.
            if (tabName.equals("PluggableComponent")) {
                String integratedApplicationTabName =
                        (String) pageContext.getRequest().getAttribute("integratedAppTabName");
                if (integratedApplicationTabName == null) {
                    tabString = "Integrated Applications";
                } else {
                    tabString = integratedApplicationTabName;
                }
            }
            String Querystring = mTabNameToQuerystringMap.get(tabName);

            if (tabCount == 1 && mTabMap.size() == 1) {
                results.append(generateSingleTab(tabName, tabString, Querystring));
            }

            else if (tabCount == 1) {
                results.append(generateFirstTab(tabName, tabString, Querystring));
            }

            else if (tabCount == mTabMap.size()) {
                results.append(generateLastTab(tabName, tabString, Querystring));
            }

            else {
                results.append(generateMiddleTab(tabName, tabString, Querystring, tabCount));
            }
            results.append("\n");
            tabCount++;
        }

        return results.toString();
    }

    /**
     * A lone tab is always drawn with the active background image and the SelectedTabBody class,
     * whatever the selection is.
     */
    private String generateSingleTab(String tabName, String tabString, String tabQuerystring) throws JspException {
        StringBuilder results = new StringBuilder();
        String altText = MessageUtil.renderCommonString(pageContext, "tab.activeMiddle.text");
        results.append(
                "<td width=\"0\" background=\"/sf-images/tabs/tab_active_middle.gif\" class=\"SelectedTabBody\">");
        results.append("<a href=\"" + createLink(tabName, tabQuerystring) + "\" id=\"" + tabName + "\">" + tabString + "</a>");
        results.append("</td>");

        return results.toString();
    }

    /**
     * The first tab is marked active by comparing its name with the selection, and the active
     * state picks both its background image and its CSS class.
     */
    private String generateFirstTab(String tabName, String tabString, String tabQuerystring) throws JspException {
        String active = "inactive";
        String tabBody = "TabBody";
        String altText = MessageUtil.renderCommonString(pageContext, "tab.inactiveMiddle.text");
        if (tabName.equals(this.getSelectedTab())) {
            active = "active";
            tabBody = "SelectedTabBody";
            altText = MessageUtil.renderCommonString(pageContext, "tab.activeMiddle.text");
        }

        StringBuilder results = new StringBuilder();

        results.append("<td width=\"0\" background=\"/sf-images/tabs/tab_" + active + "_middle.gif\" class=\"" + tabBody + "\">");
        results.append("<a href=\"" + createLink(tabName, tabQuerystring) + "\" id=\"" + tabName + "\">" + tabString+ "</a>");
        results.append("</td>");
        return results.toString();
    }

    private String generateLastTab(String tabName, String tabString, String tabQuerystring) throws JspException {
        String active = "inactive";
        String previousActive = "inactive";
        String altText = "";
        String altMiddleText = "";
        String altLastText = "";
        String tabBody = "TabBody";
        altMiddleText = MessageUtil.renderCommonString(pageContext, "tab.inactiveMiddle.text");
        altLastText = MessageUtil.renderCommonString(pageContext, "tab.inactiveRight.text");
        // Like the first tab, the last tab is marked active by name rather than by position.
        if (tabName.equals(this.getSelectedTab())) {
            active = "active";
            tabBody = "SelectedTabBody";
            altMiddleText = MessageUtil.renderCommonString(pageContext, "tab.activeMiddle.text");
            altLastText = MessageUtil.renderCommonString(pageContext, "tab.activeRight.text");
        } else {
            if (this.mSelectedTabNum == this.mTabMap.size() - 1) {
                previousActive = "active";
            }
        }

        String tabGeneratedName = previousActive + "_" + active;

        if (tabGeneratedName.equals("inactive_active")) {
            altText = MessageUtil.renderCommonString(pageContext, "tab.activeLeft.text");
        }
        else if (tabGeneratedName.equals("active_inactive") || tabGeneratedName.equals("inactive_inactive")) {
            altText = MessageUtil.renderCommonString(pageContext, "tab.inactiveLeft.text");
        }

        StringBuilder results = new StringBuilder();

        results.append("<td width=\"0\" background=\"/sf-images/tabs/tab_" + active + "_middle.gif\" class=\"" + tabBody + "\" >");
        results.append("<a href=\"" + createLink(tabName, tabQuerystring) + "\" id=\"" + tabName + "\">" + tabString+ "</a>");
        results.append("</td>");

        return results.toString();
    }

    /**
     * Unlike the first and last tabs, a middle tab is marked active by its position:
     * currentTabNumber must equal mSelectedTabNum, which registerTab or doAfterBody set.
     */
    private String generateMiddleTab(String tabName, String tabString, String tabQuerystring, int currentTabNumber)
            throws JspException {
        String active = "inactive";
        String previousActive = "inactive";
        String altText = "";
        String altMiddleText = "";
        String tabBody = "TabBody";

        altMiddleText = MessageUtil.renderCommonString(pageContext, "tab.inactiveMiddle.text");
        if (currentTabNumber == this.mSelectedTabNum) {
            active = "active";
            tabBody = "SelectedTabBody";
            altMiddleText = MessageUtil.renderCommonString(pageContext, "tab.activeMiddle.text");

        }
        else {
            if (this.mSelectedTabNum == currentTabNumber - 1) {
                previousActive = "active";
            }
        }

        String tabGeneratedName = previousActive + "_" + active;

        if (tabGeneratedName.equals("inactive_active")) {
            altText = MessageUtil.renderCommonString(pageContext, "tab.activeLeft.text");
        }
        else if (tabGeneratedName.equals("active_inactive") || tabGeneratedName.equals("inactive_inactive")) {
            altText = MessageUtil.renderCommonString(pageContext, "tab.inactiveLeft.text");
        }

        StringBuilder results = new StringBuilder();

        results.append("<td width=\"0\" background=\"/sf-images/tabs/tab_" + active + "_middle.gif\" class=\"" + tabBody + "\"  >");
        results.append("<a href=\"" + createLink(tabName, tabQuerystring) + "\" id=\"" + tabName + "\">" + tabString+ "</a>");
        results.append("</td>");

        return results.toString();
    }

    /**
     * Starts from the current request URI and collects alternating name/value pairs: selectedTab
     * with this tab's name, plus version and teamId when the current request carries them, so
     * switching tabs keeps those two parameters; makeWidgetUrl builds the final URL from both.
     */
    private String createLink(String tabName, String tabQuerystring) throws JspException {
        List<String> linkParams = new ArrayList<String>();
        linkParams.add("selectedTab");
        linkParams.add(tabName);

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        String wikiPageVersion = request.getParameter("version");
        if (!StringUtil.isEmpty(wikiPageVersion)) {
            linkParams.add("version");
            linkParams.add(wikiPageVersion);
        }

        String teamId = request.getParameter("teamId");
        if (!StringUtil.isEmpty(teamId)) {
            linkParams.add("teamId");
            linkParams.add(teamId);
        }

        StringBuffer requestUrl = RequestUtil.getRequestUri(request);

        // Append the tab's own query string
        if (!StringUtil.isEmpty(tabQuerystring)) {
            // Only the tab's own URL-encoded query string is appended here; the collected pairs go
            // to makeWidgetUrl.
            requestUrl.append("?").append(StringUtil.encodeUrlParams(tabQuerystring));
        }

        return makeWidgetUrl(requestUrl, linkParams.toArray(new String[linkParams.size()]));
    }

    /** {@inheritDoc} */
    @Override
    public void release() {
        // Clears the per-use state so that the next use registers its tabs from scratch; a
        // position of 0 means no tab has matched the selection yet.
        super.release();
        setSelectedTab(null);
        setTabContent(null);
        setForceHeaderRow("false");
        mTabMap.clear();
        mFirstTabName = null;
        mSelectedTabNum = 0;
    }

    /**
     * Registers a tab with the tab layout tag.  For each unique tab registered,
     * a link will be added to switch to its content.
     *
     * @param tab The tab to register.
     * @throws JspException If an error occurs.
     */
    public void registerTab(TabTag tab) throws JspException {
        // Map.put returns null only for a name that was not stored before, or was stored with a
        // null label. A repeated name, as on the second body pass from doAfterBody, therefore
        // keeps its first position and query string and only has its label replaced.
        if (mTabMap.put(tab.getTabName(), tab.evaluateName()) == null) {

            // Grab the first tab, so it can be defaulted to at the end if an invalid
            // selected tab is provided.
            if (mFirstTabName == null) {
                mFirstTabName = tab.getTabName();
            }

            mTabNameToQuerystringMap.put(tab.getTabName(), tab.getQuerystring());
            if (tab.getTabName().equals(this.getSelectedTab())) {
                // The position is the 1-based count of tabs registered so far, so a selected tab
                // that registers third gets 3; it stays 0 until the selected tab registers or
                // doAfterBody falls back to the first tab.
                this.mSelectedTabNum = mTabMap.size();
            }
        }
    }
}
