/*
 * Writes the opening of a table header row for an artifact listing: a thead, a row and a single
 * cell that holds a right-aligned toolbar, then leaves the tag body inside that cell, and doEndTag
 * closes all three elements. doStartTag runs the steps in a fixed order. It sets the
 * team-preference mode from the teamId request parameter, copies the tag attributes into working
 * lists, and then appends the toolbar pieces that the string flags switch on: the Columns button
 * with its dropdown menu of saved column preferences, the rows button, the sort/rank mode buttons
 * and the list/tree view buttons. It writes nothing for the filter area; setFilterDetails only
 * publishes filter labels, links and lists as request attributes for the body to render. The
 * column-preference list holds FolderPreferenceRow objects in folder mode and
 * TeamArtifactsViewPreference objects in team mode, and every loop over it casts by that mode.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.common.preferences.FolderColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.FolderPreferenceRow;
import com.jalvinex.sf.server.services.search.SearchOrFilterRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Most tag attributes are kept as strings and compared with "true" or mode names, so a null or
 * unexpected value simply turns the matching toolbar piece off. The toolbar pieces are built as
 * separate strings and joined by doStartTag.
 */
public class HeaderRowTag extends BaseHandlerTag {

    private static final long serialVersionUID = 9060870466293834643L;

    /**
     * Parsed with Integer.parseInt on each doStartTag, so a value that is not a number throws
     * NumberFormatException. Only values above 1 emit a colspan attribute. release resets it to
     * "1".
     */
    private String mColspan = "1";
    private boolean mIgnoretabstatus;
    /**
     * A value equal to "true", ignoring case, renders the rows button. Only null, and not "false",
     * makes the Columns button take the last-button class.
     */
    private String mConfigureButton;
    private String mName;
    private String mAction;
    /**
     * A value equal to "true", ignoring case, renders both the Columns button and its
     * folderPreferences menu. The default of "false" leaves both out.
     */
    private String mConfigureColumns = "false";
    private String mConfigureColumnsLink;
    private String mSaveConfigureColumns;

    /**
     * Raw list set by the tag attribute. evaluateExpressions copies it into mFolderPreferences
     * before any menu code reads it.
     */
    private List mSelectColumnsList;
    /**
     * Never null after evaluateExpressions. Its element type must match
     * isTeamArtifactsViewPreference, or the casts in getDefaultPreference and
     * getFolderPreferencesElements throw ClassCastException.
     */
    private List mFolderPreferences;

    private List mSavedFilterListValues;
    /**
     * Filled from mSavedFilterListValues by a cast to ArrayList, and may be null. setFilterDetails
     * shortens the names of its SearchOrFilterRow elements in place and then publishes the list as
     * a request attribute.
     */
    private List mSavedFilterList; //actual data structure what is being used now

    private String mSaveFilterLink;
    private String mLoadFilterLink;
    private String mDeleteFilterLink;

    private String mApplyOrRemoveFilterLink;
    private String mFilterKey;
    private String mSaveFilterEnabled;

    /**
     * A value of "false" hides the filter button, but only when no saved filter list was supplied;
     * see setFilterDetails.
     */
    private String mGenerateFilterIcon;
    /**
     * doStartTag calls generateListAndTreeView whenever this is non-null, but that method emits
     * markup only when the value is exactly "true".
     */
    private String mGenerateListAndTreeView = "false";
    /**
     * Exactly "true" means the page currently shows the tree view. The list/tree buttons then mark
     * the tree as active, and the toggle link carries treeview=false.
     */
    private String mTreeView = "false";
    /**
     * Only "sortMode" and "rankMode" render the mode buttons; any other value, including null,
     * leaves them out.
     */
    private String mTreeViewMode;
    /**
     * Exactly "true" makes the default and saved-preference menu items call the page's resubmit
     * script instead of following a URL or submitting selectArtifactsForm.
     */
    private String mResubmit = "false";

    /**
     * Message keys, all rendered from the TRACKER_VIEW bundle name through
     * MessageUtil.renderString.
     */
    private static final String FILTERS_DELETE_LINK =
            "list.artifacts.savedFiltersList.delete.message";
    private static final String FILTERS_SAVE_LINK =
            "list.artifacts.savedFiltersList.save.message";
    private static final String FILTERS_CLEAR_LINK =
            "list.artifacts.savedFiltersList.clear.message";
    private static final String SELECT_COLUMNS_DELETE =
            "list.artifacts.selectColumns.delete.message";
    private static final String SELECT_COLUMNS_TEAMFORGE_DEFAULT =
            "list.artifacts.selectColumns.teamforge.default.message";
    private static final String SELECT_COLUMNS_DEFAULT =
            "list.artifacts.selectColumns.default.message";
    private static final String SELECT_COLUMNS_SAVE =
            "list.artifacts.selectColumns.save.message";
    private static final String SELECT_COLUMNS_CONFIGURE =
            "list.artifacts.selectColumns.configure.message";
    private static final String SELECT_COLUMNS =
            "list.artifacts.selectColumns.button";
    private static final String ROWS_LINK =
            "list.artifacts.rows.button";

    /**
     * Accepted values for mIsPlanningFolderOrTrackerView. TRACKER_VIEW also serves throughout as
     * the bundle name passed to MessageUtil and as the tracker web application name.
     */
    public static final String TRACKER_VIEW = "tracker";
    public static final String PLANNING_FOLDER_VIEW = "plf";

    /**
     * Only PLANNING_FOLDER_VIEW changes anything: generateListAndTreeView then targets the
     * planning application instead of the tracker listing.
     */
    private String mIsPlanningFolderOrTrackerView = TRACKER_VIEW;
    /**
     * Reset at the start of every doStartTag from whether the teamId parameter is non-empty. The
     * team-specific URLs and the casts of preference elements all follow it.
     */
    private boolean mIsTeamArtifactsViewPreference = false;

    public String getColspan() {
        return mColspan;
    }

    public void setColspan(String colspan) {
        mColspan = colspan;
    }

    public boolean getIgnoretabstatus() {
        return mIgnoretabstatus;
    }

    public void setIgnoretabstatus(boolean ignoretabstatus) {
        mIgnoretabstatus = ignoretabstatus;
    }

    public String getConfigureButton() {
        return mConfigureButton;
    }

    public void setConfigureButton(String bool) {
        mConfigureButton = bool;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public List getSavedFilterListValues() {
        return mSavedFilterListValues;
    }

    public void setSavedFilterListValues(List savedFilterListValues) {
        mSavedFilterListValues = savedFilterListValues;
    }

    public boolean isTeamArtifactsViewPreference() {
        return mIsTeamArtifactsViewPreference;
    }

    public void setIsTeamArtifactsViewPreference(boolean
                                                         isTeamArtifactsViewPreference) {
        mIsTeamArtifactsViewPreference = isTeamArtifactsViewPreference;
    }

    /**
     * The order matters. The team flag is set first, then the expressions are evaluated, and only
     * then are the menus built, because both the casts and the URLs depend on the flag and on the
     * non-null preference list. The buffer is written in a single call, and EVAL_BODY_INCLUDE lets
     * the body render inside the open cell.
     */
    public int doStartTag() throws JspException {
        ServletRequest request = pageContext.getRequest();
        // Uses the same test as the teamId checks in getSelectColumnsMenu, so the delete and view
        // URLs and the teamId query parameter stay consistent with each other.
        setIsTeamArtifactsViewPreference(!StringUtil.isEmpty(request.getParameter("teamId")));
        evaluateExpressions();
        // Publishes the form name and action so that other tags or the body can find the filter
        // form.
        pageContext.getRequest().setAttribute("_FILTER_FORM", getName());
        pageContext.getRequest().setAttribute("_FILTER_ACTION", getAction());
        // The first header tag in a request that carries _tabCheck, and that does not ignore tab
        // status, sets _tabShowHeader and takes the TabHeader style class. Later header tags in
        // the same request see the attribute and keep their own style.
        if (request.getAttribute("_tabShowHeader") == null
                && !getIgnoretabstatus()
                && request.getAttribute("_tabCheck") != null) {
            request.setAttribute("_tabShowHeader", "true");
            setStyleClass("TabHeader");
        }

        StringBuffer results = new StringBuffer("<thead><tr");


        results.append(prepareStyles());
        results.append("><td ");
        // For example, colspan "3" writes colspan="3". "1" or "0" writes no attribute, and "abc"
        // throws NumberFormatException before any output is written.
        if (Integer.parseInt(getColspan()) > 1) {
            results.append(" colspan=\"");
            results.append(getColspan());
            results.append("\"");
        }
        results.append(">");
        results.append("<div class=\"AlignRight\">");
        // Records whether the Columns button came first, so that the rows button takes the
        // FirstButton class only when it is the leftmost button.
        boolean noColumns = true;
        if (getConfigureColumns() != null && "true".equals(getConfigureColumns().
                toLowerCase())) {
            results.append(generateSelectcolumns((HttpServletRequest) request));
            noColumns = false;
        }
        if (getConfigureButton() != null && "true".equals(getConfigureButton().
                toLowerCase())) {
            results.append(generateConfigureButton((HttpServletRequest) request,
                    noColumns));
        }
        // The mode buttons open a second right-aligned div by closing the first one early. The
        // closing tag after the list/tree buttons then closes this new div.
        if (getTreeViewMode() != null && ("sortMode".equals(getTreeViewMode()) ||
                "rankMode".equals(getTreeViewMode()))) {
            results.append("</div><div class=\"AlignRight\">");
            results.append(generateModeButton((HttpServletRequest) request));
        }
        // True for the default "false" as well. The call is harmless then, because
        // generateListAndTreeView returns an empty string unless the flag is "true".
        if (mGenerateListAndTreeView != null) {
            results.append(generateListAndTreeView((HttpServletRequest) request));
        }
        results.append("</div>");
        // The menu is placed after the toolbar div. Its element id folderPreferences is the name
        // that the Columns button's onclick and onkeydown handlers pass in order to open it.
        if (getConfigureColumns() != null && "true".equals(getConfigureColumns().
                toLowerCase())) {
            results.append(getSelectColumnsMenu((HttpServletRequest) request));
        }

        // Writes no markup; it only stores request attributes, which must exist before the body
        // included by EVAL_BODY_INCLUDE reads them.
        setFilterDetails((HttpServletRequest) request);

        ResponseUtils.write(pageContext, results.toString());
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Builds the Columns button as a one-row table of icon, label and down arrow inside a div.
     * Clicking the div or pressing a key on it opens the folderPreferences menu through page
     * script.
     */
    private String generateSelectcolumns(HttpServletRequest request){
        String selectColumnsText = MessageUtil.renderString(request,
                TRACKER_VIEW, SELECT_COLUMNS);
        // The button always carries FirstButton. It also gets last-button only when no configure
        // button attribute was set at all, meaning nothing follows it in the toolbar.
        String lastButton = "\" ";
        if (getConfigureButton() == null) {
            lastButton = " last-button\" ";
        }
        StringBuffer result = new StringBuffer();
        String clickMe =
                " onclick=\"return buttonClick(this, 'folderPreferences')\" ";
        String keypress =
                "onkeydown=\"getChar({button: this, menuName: 'folderPreferences'}, event)\"";
        // The localized "columns" text serves as both the title attribute and the alt text of the
        // icon.
        String colTxt =
                MessageUtil.renderString(request, "sfmain", "icon.columns.text");
        String title = " title=\"" + colTxt + "\" ";
        return result.append("<div class=\"FilterAppButton FirstButton")
                .append(lastButton)
                .append(clickMe)
                .append(keypress)
                .append(title)
                .append(" id=\"ChooseColumns\">")
                .append(
                        "<table class=\"AppButtonTable\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">")
                .append("<tr>")
                .append("<td class=\"AppButtonPadding\"> ")
                .append("<img src=\"/sf-images/icons/table/icon_Columns.png\" ")
                .append("width=\"16\" height=\"16\" alt=\""
                        + colTxt + "\" border=\"0\" /></td>")
                .append("<td class=\"AppButtonText\">").append(selectColumnsText)
                .append("</td>")
                .append("<td class=\"AppButtonPaddingRight\">")
                .append("<a href=\"#\" id=\"columns-icon\"" + title + ">")
                .append("<img src=\"/sf-images/icons/table/icon_downArrow.gif\" ")
                .append("width=\"8\" height=\"16\" alt=\""
                        + MessageUtil.renderString(request, "sfmain",
                        "icon.downTriangle.text") + "\" /></a></td>")
                .append("</tr>").append("</table>")
                .append("</div>").toString();
    }

    /**
     * Builds the hidden dropdown menu for column preferences. It first picks the preference type,
     * the application, the actions and the system default columns and sort from the kind of folder
     * key, then builds the save, delete, view and default URLs, and then emits the menu items.
     * When saving is not enabled, only the configure item appears.
     */
    private String getSelectColumnsMenu(
            HttpServletRequest request) throws JspException {
        StringBuffer result = new StringBuffer();

        FolderKey folderKey = RequestUtil.getFolderKey(request);
        // Null when the request has no folder key. The planning and team branches below replace
        // this value with their own key.
        String folderKeyString = folderKey != null ? folderKey.getGuid() : null;
        String teamId = request.getParameter("teamId");

        UserSessionKey sessionKey =
                SessionManager.getUserSessionKey(request.getSession());
        MultiSortListPreferences listPrefs;

        // Planning-tree defaults are the starting values. Only the tracker branch overrides them,
        // so the team branch also compares against the planning-tree columns and sort.
        Set<String> defaultColumnsSet = TrackerUtil.getPlanningFolderTreeViewDefaultColumns();
        // The column order comes from the set's iteration order. That order matters because
        // compareSelectedColumnsToSystemDefault compares arrays position by position.
        String[] systemDefaultColumns = defaultColumnsSet.toArray(new String[defaultColumnsSet.size()]);
        String defaultSortColumns = TrackerUtil.getPFTreeViewDefaultSortColumn();
        String defaultSortOrders = TrackerUtil.getPFTreeViewDefaultSortOrder();

        PreferenceType preferenceType;
        String webApplication;
        String viewAction;
        String saveAction;
        String selectedColumnKey;

        // Anything that is neither a tracker key nor a planning folder key, including a null key,
        // is treated as a team view. For example, a tracker key selects TRACKER_COLUMNS, the
        // tracker defaults and the preferredColumns request attribute.
        if (folderKey instanceof TrackerKey) {
            preferenceType = PreferenceType.TRACKER_COLUMNS;
            webApplication = TRACKER_VIEW;
            viewAction = "/do/listArtifacts";
            saveAction = "/do/folderPreferenceNamePopUp";
            systemDefaultColumns = TrackerFieldsUtil.getDefaultColumns(request);
            selectedColumnKey = "preferredColumns";
            defaultSortColumns = TrackerFieldsUtil.getDefaultSortColumn();
            defaultSortOrders = TrackerFieldsUtil.getDefaultSortOrder();
        } else if (folderKey instanceof PlanningFolderKey) {
            preferenceType = PreferenceType.PLANNING_COLUMNS;
            webApplication = "planning";
            viewAction = "/do/viewPlanningFolder";
            saveAction = "/do/folderPreferenceNamePopUp";
            selectedColumnKey = "selectedColumns";
            ProjectPath projectPath = RequestUtil.getProjectPath(request);
            // Planning preferences are stored against the planning application folder of the
            // current project, not against the folder being viewed. The key is looked up through
            // the core service with the user's session key.
            folderKeyString = getCoreService()
                    .getFolderKey(
                            PlanningApplication.getApplicationFolder(projectPath),
                            new UserSessionKey[]{sessionKey}).getGuid();
        } else {
            preferenceType = PreferenceType.TEAM_COLUMNS;
            webApplication = "teams";
            viewAction = "/do/viewTeam";
            saveAction =  "/do/saveTeamArtifactsViewPreferencePopUp";
            selectedColumnKey = "selectedColumns";
            // Team preferences are keyed by the project key's GUID.
            folderKeyString = RequestUtil.getProjectKey(request).getGuid();
        }

        String contextPath = request.getContextPath();
        Path requestPath = RequestUtil.getRequestPath(request);
        String configure =
                MessageUtil.renderString(request, TRACKER_VIEW, SELECT_COLUMNS_CONFIGURE);
        String save = MessageUtil.renderString(request, TRACKER_VIEW, SELECT_COLUMNS_SAVE);
        String teamforgeDefaultColumns =
                MessageUtil.renderString(request, TRACKER_VIEW, SELECT_COLUMNS_TEAMFORGE_DEFAULT);
        String delete = MessageUtil.renderString(request, TRACKER_VIEW, SELECT_COLUMNS_DELETE);

        // The current sort comes from the listing preferences named artifactList for the chosen
        // application. Without them both strings stay empty, so later equals checks compare
        // against "" rather than null.
        listPrefs = MultiSortListPreferences
                .getPreferences(request, PreferenceType.LISTING,
                        "artifactList", webApplication);
        String currentSortColumns = "";
        String currentSortOrders = "";
        if (listPrefs != null) {
            // Lists become comma-joined strings. For example, sort columns [priority, id] give
            // "priority,id", which is the form the saved preferences and the defaults are compared
            // in.
            currentSortColumns = StringUtil.listToString(listPrefs.getSortColumns(), ",");
            currentSortOrders = StringUtil.listToString(listPrefs.getSortOrders(), ",");
        }
        // The save URL always points into /tracker, and only the action differs between team and
        // folder mode. teamId is added as the first and only query parameter.
        final StringBuilder saveUrl = new StringBuilder(UiUtil.generateUrl(contextPath,
                "/tracker", saveAction, requestPath, null));
        if (!StringUtil.isEmpty(teamId)) {
            saveUrl.append("?")
                    .append(StringUtil.encodeUrlParams("teamId=" + teamId));
        }
        // Team mode deletes team view preferences; every other case deletes folder preferences.
        String deleteAction = "/do/deleteFolderPreferences";
        if (isTeamArtifactsViewPreference()) {
            deleteAction = "/do/deleteTeamArtifactsViewPreferences";
        }
        String deleteUrl = UiUtil.generateUrl(contextPath, "/tracker", deleteAction, requestPath,
                null);
        if (!StringUtil.isEmpty(teamId)) {
            StringBuilder deleteUrlBuilder = new StringBuilder(deleteUrl);
            deleteUrlBuilder.append("?")
                    .append(StringUtil.encodeUrlParams("teamId=" + teamId));
            deleteUrl = deleteUrlBuilder.toString();
        }
        // Deleting makes sense only when at least one saved preference exists; otherwise a greyed,
        // unlinked Delete label is shown.
        boolean canDelete = (mFolderPreferences != null && mFolderPreferences.size() > 0);
        // The configure item opens getConfigureColumnsLink in a popup window. It is shown whether
        // or not saving is enabled.
        result.append("<div class=\"menu\" id=\"folderPreferences\">")
                .append("<a class=\"menuItem\" id=\"configureFolderPreferences\" href=\"")
                .append("javascript:NewWindow('").append(getConfigureColumnsLink())
                .append("', 'sfpcolumns', 637, 450, 'no');\" title=\"" + configure + "\">")
                .append("<img style=\"float: none;\" src=\"/sf-images/misc/pixel.gif\" alt=\"\"")
                .append(" width=\"14\" border=\"0\" align=\"absmiddle\" />")
                .append(configure)
                .append("</a>");

        // Compared ignoring case with "true". Any other value, or null, leaves the menu with only
        // the configure item.
        if (Boolean.TRUE.toString().equalsIgnoreCase(getSaveConfigureColumns())) {
            result.append("<span id=\"selectArtifactsForm_save\">")
                    .append("<a class=\"menuItem\" id=\"saveFolderPreferences\" href=\"")
                    .append("javascript:NewWindow('")
                    .append(saveUrl)
                    .append("', 'sfFolderPreferenceNamePopUp', 500, 285, 'no');\" title=\"" + save + "\">")
                    .append("<img style=\"float: none;\" src=\"/sf-images/misc/pixel.gif\" alt=\"\"")
                    .append(" width=\"14\" border=\"0\" align=\"absmiddle\" />")
                    .append(save)
                    .append("</a>")
                    .append("</span>");

            if (canDelete) {
                result.append("<span id=\"selectArtifactsForm_delete\">")
                        .append("<a class=\"menuItem\" id=\"deleteFolderPreferences\" href=\"")
                        .append("javascript:NewWindow('")
                        .append(deleteUrl)
                        .append("', 'sfdelfolderpreference', 400, 415, 'no');\" title=\"" + delete + "\">")
                        .append("<img style=\"float: none;\" src=\"/sf-images/misc/pixel.gif\"  alt=\"\"")
                        .append(" width=\"14\" border=\"0\" align=\"absmiddle\" />")
                        .append(delete)
                        .append("</a>")
                        .append("</span>");
            } else {
                // Disabled variant: the same icon and label, with no link, styled by
                // MenuItemDisabled.
                result.append("<span class=\"MenuItemDisabled\" >")
                        .append("<img style=\"float: none;\" src=\"/sf-images/misc/pixel.gif\" alt=\"\"")
                        .append(" width=\"14\" border=\"0\" align=\"absmiddle\" />")
                        .append(delete)
                        .append("</span>");
            }

            result.append("<div class=\"menuItemSep\"></div>");

            // The target for restoring the default columns, built for the application chosen
            // above. In team mode teamId is added so that the view stays on the same team.
            StringBuilder url = new StringBuilder (
                    UiUtil.generateUrl(request.getContextPath(), "/" + webApplication,
                            viewAction, RequestUtil.getRequestPath(request), null));
            if (isTeamArtifactsViewPreference()) {
                url.append("?")
                        .append(StringUtil.encodeUrlParams("teamId=" + teamId));
            }
            // The active saved configuration for this preference type and key. A missing
            // preference leaves the id null, which lets the default item be checked.
            FolderColumnPreferences currentPreference =
                    (FolderColumnPreferences) Preferences.getPreferences(
                            request, preferenceType, folderKeyString, webApplication);
            String currentPreferenceId = null;
            if (currentPreference != null) {
                currentPreferenceId = currentPreference.getConfigurationId();
            }

            result.append(
                            "<a class=\"menuItem\" id=\"defaultFolderPreferences\" ")
                    .append("title=\"" + teamforgeDefaultColumns + "\" href=\"");
            // Without resubmit, clicking the item points selectArtifactsForm at the view URL and
            // submits it with the _folderPreferenceRemove action. With resubmit, a page script
            // does the same through resubmit.
            if (!"true".equals(getResubmit())) {
                result.append(
                                "javascript:setFormAction('selectArtifactsForm', '")
                        .append(url)
                        .append("') && submitForm(document.selectArtifactsForm, "
                                + "'_folderPreferenceRemove');\">");
            } else {
                result.append(
                        "javascript:resubmit('folderPreferenceAction', '_folderPreferenceRemove');\">"
                );
            }
            result.append("<img src=\"/sf-images/");
            // The default item is checked only when no saved configuration is active and the
            // selected columns and the sort both match the system defaults. For example, default
            // columns with a changed sort order show no check.
            if (StringUtil.isEmpty(currentPreferenceId) && compareSelectedColumnsToSystemDefault(request, systemDefaultColumns,
                    selectedColumnKey, defaultSortColumns, currentSortColumns, defaultSortOrders, currentSortOrders)) {
                result.append("icons/check_11_by_11.gif\"");
                result.append(" alt=\"" + MessageUtil
                        .renderCommonString(request, "icon.check.text") + "\"");
            } else {
                result.append("misc/pixel.gif\"")
                        .append(" alt=\"\"");
            }
            result.append(" width=\"11\" border=\"0\" align=\"absmiddle\" style=\"float: none\" />&nbsp;");

            result.append(teamforgeDefaultColumns);

            // The "Default" label goes on the system default item only when none of the saved
            // preferences is flagged as default.
            if (getDefaultPreference() == null) {
                appendDefault(result, request);
            }
            result.append("</a>");

            //---render preference list---
            result.append(getFolderPreferencesElements(request, currentPreferenceId, webApplication, viewAction, currentSortColumns, currentSortOrders));

        }
        result.append("</div>");
        return result.toString();
    }

    /**
     * Returns the name of the first preference flagged as default, or null when there is none or
     * the list is empty. The cast of each element depends on the team flag.
     */
    private String getDefaultPreference() {
        for (Iterator iterator = mFolderPreferences.iterator(); iterator.hasNext();) {
            if (!isTeamArtifactsViewPreference()) {
                FolderPreferenceRow row = (FolderPreferenceRow)iterator.next();
                if (row.getDefaultPreference()) {
                    return row.getName();
                }
            } else {
                TeamArtifactsViewPreference teamPreference =
                        (TeamArtifactsViewPreference)iterator.next();
                if (teamPreference.isDefaultPreference()) {
                    return teamPreference.getName();
                }
            }
        }
        return null;
    }


    /**
     * Emits one menu link per saved preference, with a check mark for the active one, a "Default"
     * label for the flagged one and a project icon for shared ones. The URL's query string differs
     * by mode so that the preference id joins any teamId correctly.
     */
    private String getFolderPreferencesElements(HttpServletRequest request,
                                                String currentConfigurationId, String webApplication, String action, String sortColumns, String sortOrders)
            throws JspException {
        StringBuffer result = new StringBuffer("\n");
        // The system user's surrogate id is used to recognise shared team preferences. It is
        // fetched once per call, even in folder mode.
        UserDO systemUser = ServiceUtil.getUserService().getSystemUserData();
        final StringBuilder url =new StringBuilder(UiUtil.generateUrl(request.getContextPath(),
                "/" + webApplication, action, RequestUtil.getRequestPath(request), null, false));
        // Team mode already opens the query string here, which is why the team preference id below
        // is joined with "&" rather than "?".
        if (isTeamArtifactsViewPreference()) {
            url.append("?").append(StringUtil.encodeUrlParams("teamId=" + request.getParameter("teamId")));
        }

        for (Iterator iterator = mFolderPreferences.iterator(); iterator.hasNext();) {
            String name = null;
            String id = null;
            boolean isDefault = false;
            String savedSortOrders = null;
            String savedSortColumns = null;
            boolean isSharedPreference = false;
            String queryStringPreferenceId = null;
            if (!isTeamArtifactsViewPreference()) {
                final FolderPreferenceRow row = (FolderPreferenceRow)iterator.next();
                name = row.getName();
                id = row.getId().getGuid();
                isDefault = row.getDefaultPreference();
                savedSortColumns = row.getSortColumns();
                savedSortOrders = row.getSortOrders();
                // Folder preferences count as shared when their owner's user name is "system".
                // Team preferences are compared by the system user's surrogate id instead.
                isSharedPreference = row.getUserName().equals("system");
                // Folder-mode URLs have no query string yet, so the preference id starts one with
                // "?".
                queryStringPreferenceId = "?folderPreferenceId=";

            } else {
                TeamArtifactsViewPreference teamPreference =
                        (TeamArtifactsViewPreference)iterator.next();
                name = teamPreference.getName();
                // Team preference ids are numeric surrogate ids turned into strings. They are
                // compared with currentConfigurationId as text.
                id = Integer.toString(teamPreference.getSurrogateId());
                isDefault = teamPreference.isDefaultPreference();
                savedSortColumns = teamPreference.getSortColumns();
                savedSortOrders = teamPreference.getSortOrders();
                int userId = teamPreference.getUserSurrogateId();
                isSharedPreference = (userId == systemUser.getUserSurrogateId());
                queryStringPreferenceId = "&teamArtifactsViewPreferenceId=";
            }

            // Names are cut with StringUtil.cutString at 50 and then HTML-escaped, because they
            // appear both in the title attribute and as link text.
            final String displayName =
                    StringEscapeUtils.escapeHtml(StringUtil.cutString(name, 50, true));
            // Preferences without an id produce no menu item.
            if (id != null) {
                // Matching the id is not enough. The current listing sort must equal the sort
                // saved with the preference, so a user who re-sorts after loading a preference
                // loses the check mark.
                boolean isCurrentPreference = id.equals(currentConfigurationId) &&
                        sortColumns.equals(savedSortColumns) && sortOrders.equals(savedSortOrders);
                result.append("<a class=\"menuItem\" title=\"" + displayName + "\" href=\"");
                if (!"true".equals(getResubmit())) {
                    result.append(url).append(queryStringPreferenceId).append(id)
                            .append("\">");
                } else {
                    // Resubmit mode passes the raw id to the page script under the
                    // folderPreferenceId name, in both folder and team mode.
                    result.append("javascript:resubmit('folderPreferenceId','").append(id)
                            .append("')\">");
                }
                result.append("<img src=\"/sf-images/");
                if (isCurrentPreference) {
                    result.append("icons/check_11_by_11.gif\"");
                    result.append(" alt=\"" + MessageUtil
                            .renderCommonString(request, "icon.check.text") + "\"");
                } else {
                    result.append("misc/pixel.gif\"");
                    result.append(" alt=\"\"");
                }

                result.append(" width=\"11\" border=\"0\" align=\"absmiddle\" style=\"float: none\" />&nbsp;");
                result.append(displayName);
                if (isDefault) {
                    appendDefault(result, request);
                }
                if (isSharedPreference) {
                    result.append(
                                    "<img src=\"/sf-images/icons/projectConfig.gif\" ")
                            .append("width=\"17\" title=\"")
                            .append(MessageUtil.renderString(request, TRACKER_VIEW,
                                    "trackerPreferenceNamePopUp.img.project_default"))
                            .append("\" border=\"0\" align=\"absmiddle\" style=\"float: none\" />&nbsp;");
                }
                result.append("</a>").append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Renders the filter labels, works out whether the filter button shows and what the
     * apply/remove action is, shortens saved filter names, and stores all of these as request
     * attributes for the body. It returns nothing and writes no output.
     */
    private void setFilterDetails(HttpServletRequest request)
            throws JspException {
        String save = MessageUtil.renderString(request, TRACKER_VIEW,
                FILTERS_SAVE_LINK);
        String delete = MessageUtil.renderString(request, TRACKER_VIEW,
                FILTERS_DELETE_LINK);
        String chkText =
                MessageUtil.renderCommonString(request, "icon.check.text");
        String applFilterText = MessageUtil.renderString(request, "sfmain",
                "icon.applyFilters.text");
        boolean showFilterButton = true;

        // The button is hidden only when no saved filter list exists and, in addition, filtering
        // is disabled or the filter icon is set to "false". For example, with filtering disabled
        // but a saved list present, the button still shows.
        if ((!FilterManager.isFilteringEnabled(pageContext.getRequest()) || "false".
                equals(
                        mGenerateFilterIcon)) && null == mSavedFilterList) {
            showFilterButton = false;
        }
        // Without an explicit link, the action falls back to the form action plus "/" and the
        // request path. For example, "/do/listArtifacts" with path "projects.p/tracker.t" becomes
        // "/do/listArtifacts/projects.p/tracker.t".
        String theAction = getApplyOrRemoveFilterLink();
        if (StringUtils.isEmpty(theAction)) {
            theAction = (getAction());
            Path requestPath =
                    RequestUtil.getRequestPath(
                            pageContext.getRequest());
            if (requestPath != null) {
                theAction += ("/" + requestPath.getPathString());
            }
        }
        // The value is HTML-escaped first and JavaScript-escaped second, so that it can sit inside
        // a script string within an HTML attribute.
        theAction = StringEscapeUtils.escapeJavaScript(StringEscapeUtils
                .escapeHtml(theAction));

        // Shortens the names to 22 characters in place on the caller's row objects, so the change
        // is visible anywhere else the same list is used. Rows with a null id keep their names.
        if (mSavedFilterList != null) {
            for (Iterator iterator = mSavedFilterList.iterator(); iterator.
                    hasNext();) {
                SearchOrFilterRow searchOrFilterRow = (SearchOrFilterRow)
                        iterator
                                .next();
                if (searchOrFilterRow.getId() != null) {
                    String name = StringUtil.cutString(searchOrFilterRow
                            .getName(), 22,
                            true);
                    searchOrFilterRow.setName(name);
                }
            }
        }
        // The date pattern comes from the current user's data, so date inputs in the filter area
        // follow the user's format.
        final String datePattern = DateUtil
                .getDatePattern((HttpServletRequest)
                        pageContext.getRequest(),
                        RequestUtil.getUserData((HttpServletRequest)
                                pageContext.
                                        getRequest()));
        // These attribute names are the interface to the body content, so renaming any of them
        // breaks whatever reads them.
        request.setAttribute("save", save);
        request.setAttribute("delete", delete);
        request.setAttribute("chkText", chkText);
        request.setAttribute("applFilterText", applFilterText);
        request.setAttribute("showFilterButton",
                Boolean.valueOf(showFilterButton));
        request.setAttribute("theAction", theAction);
        request.setAttribute("formName", getName());
        request.setAttribute("filterRemove",
                MessageUtil.renderString(request, TRACKER_VIEW,
                        FILTERS_CLEAR_LINK));
        request.setAttribute("saveFilterLink", getSaveFilterLink());
        request.setAttribute("deleteFilterLink", getDeleteFilterLink());
        request.setAttribute("mSaveFilterEnabled", mSaveFilterEnabled);
        request.setAttribute("mSavedFilterList", mSavedFilterList);
        // The size is published as 0 when there is no saved filter list, so readers need not test
        // for null.
        request.setAttribute("mSavedFilterListSize", mSavedFilterList != null ?
                mSavedFilterList
                        .size() : 0);
        request.setAttribute("loadFilterLink", mLoadFilterLink);
        request.setAttribute("filterKey", getFilterKey());
        request.setAttribute("datePattern", datePattern);
    }


    /**
     * Builds the rows button. isFirst is true only when no Columns button precedes it, and the
     * button always carries last-button because nothing is appended after it in the same group.
     * Its label joins the rowLimit request attribute with the localized rows text.
     */
    private String generateConfigureButton(HttpServletRequest request,
                                           boolean isFirst) {
        String rows = MessageUtil.renderString(request, TRACKER_VIEW,
                ROWS_LINK);
        StringBuffer result = new StringBuffer();
        String rowLimit = (String) request.getAttribute("rowLimit");
        String firstClass = "";
        if (isFirst) {
            firstClass = " FirstButton";
        }

        // This handler also positions the configureTableMenu. The column button's handler does not
        // position its menu.
        String clickMe =
                "onclick=\"return buttonClickAndSetMenuPosition(this, 'configureTableMenu');\"";
        String keypress = " onkeydown=\"getChar({button: this, "
                + "menuName: 'configureTableMenu'}, event)\" ";
        String rowsTxt =
                MessageUtil.renderString(request, "sfmain", "icon.rows.text");
        String title = " title=\"" + rowsTxt + "\" ";

        return result.append("<div class=\"FilterAppButton")
                .append(firstClass)
                .append(" last-button\"  ")
                .append(clickMe)
                .append(keypress)
                .append(title)
                .append(" id=\"ChooseColumns\">")
                .append(
                        "<table class=\"AppButtonTable\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">")
                .append("<tr>").append(
                        "<td class=\"AppButtonPadding\">")
                .append("<img src=\"/sf-images/icons/table/icon_Rows.png\" width=\"16\" ")
                .append(" height=\"16\" border=\"0\" alt=\"" + rowsTxt + "\"></td>")
                .append("<td class=\"AppButtonText\">")
                .append(rowLimit + " " + rows)
                .append("</td>")
                .append("<td class=\"AppButtonPaddingRight\">")
                .append("<a href=\"#\" id=\"rows-icon\"" + title + ">")
                .append("<img src=\"/sf-images/icons/table/icon_downArrow.gif\" width=\"8\" height=\"16\" ")
                .append("alt=\"" + MessageUtil.renderString(request, "sfmain",
                        "icon.downTriangle.text") + "\"></a></td>")
                .append("</tr>")
                .append("</table>")
                .append("</div>")
                .toString();
    }

    /**
     * Builds the pair of sort/rank buttons for the planning tree. The current mode is shown as a
     * disabled "on" button and the other mode as a link to its planning action. For example, in
     * rankMode the Sort button links to viewPlanningFolderSort and Rank is disabled. Any other
     * mode returns an empty builder.
     */
    private StringBuilder generateModeButton(HttpServletRequest request) {
        StringBuilder result = new StringBuilder();

        String labelSort =
                MessageUtil.renderString(request, "tracker", "list.artifacts.sortmode.button");
        String lableRankMode =
                MessageUtil.renderString(request, "tracker", "list.artifacts.rankmode.button");

        if ("rankMode".equals(getTreeViewMode())) {
            // Two URLs are built for the same action, one with and one without the trailing false
            // argument. The first goes into the onclick script and the second into the link's
            // href.
            final String jsUrl =
                    UiUtil.generateUrl(request.getContextPath(), "/planning",
                            "/do/viewPlanningFolderSort", RequestUtil.getRequestPath(request), null);
            final String htmlUrl =
                    UiUtil.generateUrl(request.getContextPath(), "/planning",
                            "/do/viewPlanningFolderSort", RequestUtil.getRequestPath(request), null, false);
            result.append(generateAppButton(jsUrl, htmlUrl, labelSort,
                    "/sf-images/tracker/sortOff.png", true));
            result.append(generateDisabledButton(lableRankMode, "/sf-images/tracker/rankOn.png", false));
        } else if ("sortMode".equals(getTreeViewMode())) {

            final String jsUrl =
                    UiUtil.generateUrl(request.getContextPath(), "/planning",
                            "/do/viewPlanningFolderRank", RequestUtil.getRequestPath(request), null);
            final String htmlUrl =
                    UiUtil.generateUrl(request.getContextPath(), "/planning",
                            "/do/viewPlanningFolderRank", RequestUtil.getRequestPath(request), null, false);
            result.append(generateDisabledButton(labelSort, "/sf-images/tracker/sortOn.png", true));
            result.append(generateAppButton(jsUrl, htmlUrl,
                    lableRankMode, "/sf-images/tracker/rankOff.png", false));
        }

        return result;
    }


    /**
     * Builds an inactive ("Off") toolbar button. Clicking anywhere in the div or its label cell
     * goes to jsUrl, while the icon link goes to htmlUrl. isFirst adds FirstTLGButton to round the
     * leftmost button.
     */
    private StringBuilder generateAppButton(String jsUrl, String htmlUrl, String label, String icon, boolean isFirst) {
        StringBuilder result = new StringBuilder();
        result.append("<div class=\"TreeListGridButtonOff");
        if (isFirst) {
            result.append(" FirstTLGButton");
        }
        result.append("\"  onclick=\"window.location='")
                .append(jsUrl)
                .append("'\" id=\"ChooseColumns\">")
                .append("<table class=\"TLGButtonTable\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">")
                .append("<tr><td class=\"AppButtonPadding\"><a href=\"")
                .append(htmlUrl).append("\" title=\"" + label + "\"><img src=\"")
                .append(icon).append("\" border=\"0\" alt=\"")
                .append(label).append("\" /></a></td>")
                .append("<td class=\"AppButtonText\" onclick=\"window.location='")
                .append(jsUrl)
                .append("'\">").append(label).append("</td><td class=\"AppButtonPaddingRight\"></td></tr></table></div>");

        return result;
    }

    /**
     * Builds the active ("On") toolbar button for the current mode. It has no link or click
     * handler, so choosing the mode you are already in does nothing.
     */
    private StringBuilder generateDisabledButton(String label, String icon, boolean isFirst) {
        StringBuilder result = new StringBuilder();
        result.append("<div class=\"TreeListGridButtonOn");
        if (isFirst) {
            result.append(" FirstTLGButton");
        }
        result.append("\">")
                .append("<table class=\"TLGButtonTable\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">")
                .append("<tr><td class=\"AppButtonPadding\"><img src=\"")
                .append(icon).append("\" border=\"0\" alt=\"")
                .append(label)
                .append("\" /></td><td class=\"AppButtonText\">")
                .append(label)
                .append("</td><td class=\"AppButtonPaddingRight\"></td></tr></table></div>");
        return result;
    }

    /**
     * Builds the list and tree view buttons. The current view is drawn as an unlinked "On" button
     * and the other as a link that flips the treeview parameter. Nothing is emitted unless the
     * flag is "true".
     */
    private String generateListAndTreeView(HttpServletRequest request) {
        String application;
        String action;
        // Planning folders switch views through viewPlanningFolder, and every other value uses the
        // tracker listing.
        if (PLANNING_FOLDER_VIEW.equals(
                getIsPlanningFolderOrTrackerView())) {
            application = "/planning";
            action = "/do/viewPlanningFolder";
        } else {
            application = "/tracker";
            action = "/do/listArtifacts";
        }
        String theAction = UiUtil.generateUrl(request.getContextPath(),
                application, action, RequestUtil.getRequestPath(request), null, false);
        // The link always asks for the view not currently shown. For example, treeView "true"
        // produces "?treeview=false" (the list view), and any other value, including null,
        // produces "?treeview=true".
        if (!"true".equals(getTreeView())) {
            theAction = theAction + "?treeview=true";
        } else {
            theAction = theAction + "?treeview=false";
        }
        StringBuffer result = new StringBuffer();
        if ("true".equals(getGenerateListAndTreeView())) {
            if ("true".equals(getTreeView())) {
                // Tree view is active: the list button is a link that takes the first position,
                // and the tree button is the unlinked current one.
                result.append("<div class=\"TreeListGridButtonOff FirstTLGButton\" id=\"listOff\">")
                        .append("<table class=\"TLGButtonTable\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">")
                        .append("<tr>")
                        .append("<td class=\"AppButtonPadding\">")
                        .append("<a href = \""
                                + theAction + "\" id=\"listViewLink\">")
                        .append(
                                "<img src = \"/sf-images/icons/listOff.png\" border = \"0\" alt = \"\" />")
                        .append("</a></td><td class=\"AppButtonText\">")
                        .append("<a href = \""
                                + theAction + "\" id=\"listViewLink\">")
                        .append(MessageUtil.renderString(request, TRACKER_VIEW,
                                "list.artifacts.listview")).append("</a>")
                        .append("</td>")
                        .append("</tr></table></div>")
                        .append("<div class=\"TreeListGridButtonOn\" id=\"treeOn\">")
                        .append("<table class=\"TLGButtonTable\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">")
                        .append("<tr>")
                        .append("<td class=\"AppButtonPadding\">")
                        .append(
                                "<img src = \"/sf-images/icons/treeOn.png\" border = \"0\" alt = \"\" /></td>")
                        .append("<td class=\"AppButtonText\">")
                        .append(MessageUtil.renderString(request, TRACKER_VIEW,
                                "list.artifacts.treeview")).append("</td>");

            } else {
                // List view is active: the list button is unlinked and first, and the tree button
                // carries the link.
                result.append("<div class=\"TreeListGridButtonOn FirstTLGButton\" id=\"listOn\">")
                        .append("<table class=\"TLGButtonTable\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">")
                        .append("<tr>")
                        .append("<td class=\"AppButtonPadding\">")
                        .append(
                                "<img src = \"/sf-images/icons/listOn.png\" border = \"0\" alt = \"\" /></td>")
                        .append("<td class=\"AppButtonText\">")
                        .append(MessageUtil.renderString(request, TRACKER_VIEW,
                                "list.artifacts.listview")).append("</td>").append("</td></tr></table></div>")
                        .append("<div class=\"TreeListGridButtonOff\" id=\"treeOff\">")
                        .append("<table class=\"TLGButtonTable\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">")
                        .append("<tr>")
                        .append("<td class=\"AppButtonPadding\">")
                        .append("<a href = \""
                                + theAction + "\" id=\"treeViewLink\">")
                        .append(
                                "<img src = \"/sf-images/icons/treeOff.png\" border = \"0\" alt = \"\" />")
                        .append("</a></td><td class=\"AppButtonText\">")
                        .append("<a href = \""
                                + theAction + "\" id=\"treeViewLink\">")
                        .append(MessageUtil.renderString(request, TRACKER_VIEW,
                                "list.artifacts.treeview")).append("</a></td>");
            }
            // Closes the row, the table and the div of the second button that each branch leaves
            // open.
            result.append("</tr>")
                    .append("</table>")
                    .append("</div>");

        }
        return result.toString();
    }

    /**
     * Closes the cell, the row and the thead opened by doStartTag, after the body has rendered
     * inside the cell.
     */
    public int doEndTag() throws JspException {
        StringBuffer results = new StringBuffer();
        results.append("</td></tr></thead>");

        ResponseUtils.write(pageContext, results.toString());
        return EVAL_PAGE;
    }


    /**
     * Only the colspan is reset here. The other attributes keep their values until the container
     * sets them again.
     */
    public void release() {
        mColspan = "1";
        super.release();
    }

    /**
     * Must run before any menu code. A missing select-columns list becomes an empty list, so the
     * preference loops and getDefaultPreference run safely over zero items. The saved filter list
     * is cast to ArrayList, so any other List type fails with ClassCastException, while null stays
     * null.
     */
    private void evaluateExpressions() throws JspException {
        mFolderPreferences = getSelectColumnsList();
        if (mFolderPreferences == null) {
            mFolderPreferences = new ArrayList();
        }
        mSavedFilterList = (ArrayList) getSavedFilterListValues();
    }

    public String getConfigureColumns() {
        return mConfigureColumns;
    }

    public void setConfigureColumns(String configureColumns) {
        mConfigureColumns = configureColumns;
    }

    public String getConfigureColumnsLink() {
        return mConfigureColumnsLink;
    }

    public void setConfigureColumnsLink(String configureColumnsLink) {
        mConfigureColumnsLink = configureColumnsLink;
    }

    public String getSaveConfigureColumns() {
        return mSaveConfigureColumns;
    }

    public void setSaveConfigureColumns(String saveConfigureColumns) {
        mSaveConfigureColumns = saveConfigureColumns;
    }


    public String getSaveFilterLink() {
        return mSaveFilterLink;
    }

    public void setSaveFilterLink(String saveFilterLink) {
        mSaveFilterLink = saveFilterLink;
    }

    public String getLoadFilterLink() {
        return mLoadFilterLink;
    }

    public void setLoadFilterLink(String loadFilterLink) {
        mLoadFilterLink = loadFilterLink;
    }

    public String getDeleteFilterLink() {
        return mDeleteFilterLink;
    }

    public void setDeleteFilterLink(String deleteFilterLink) {
        mDeleteFilterLink = deleteFilterLink;
    }

    public String getApplyOrRemoveFilterLink() {
        return mApplyOrRemoveFilterLink;
    }

    public void setApplyOrRemoveFilterLink(String applyOrRemoveFilterLink) {
        mApplyOrRemoveFilterLink = applyOrRemoveFilterLink;
    }

    public String getFilterKey() {
        return mFilterKey;
    }

    public void setFilterKey(String filterKey) {
        mFilterKey = filterKey;
    }

    public String getSaveFilterEnabled() {
        return mSaveFilterEnabled;
    }

    public void setSaveFilterEnabled(String saveFilterEnabled) {
        mSaveFilterEnabled = saveFilterEnabled;
    }

    public String getGenerateFilterIcon() {
        return mGenerateFilterIcon;
    }

    public void setGenerateFilterIcon(String generateFilterIcon) {
        mGenerateFilterIcon = generateFilterIcon;
    }

    public List getSelectColumnsList() {
        return mSelectColumnsList;
    }

    public void setSelectColumnsList(List selectColumnsList) {
        mSelectColumnsList = selectColumnsList;
    }

    public String getGenerateListAndTreeView() {
        return mGenerateListAndTreeView;
    }

    public void setGenerateListAndTreeView(
            String generateListAndTreeView) {
        mGenerateListAndTreeView = generateListAndTreeView;
    }

    public String getTreeView() {
        return mTreeView;
    }

    public void setTreeView(String treeView) {
        mTreeView = treeView;
    }

    public String getTreeViewMode() {
        return mTreeViewMode;
    }

    public void setTreeViewMode(String treeViewMode) {
        mTreeViewMode = treeViewMode;
    }

    public void setResubmit(String resubmit) {
        mResubmit = resubmit;
    }

    public String getResubmit() {
        return mResubmit;
    }

    public String getIsPlanningFolderOrTrackerView() {
        return mIsPlanningFolderOrTrackerView;
    }

    public void setIsPlanningFolderOrTrackerView(
            String isPlanningFolderOrTrackerView) {
        mIsPlanningFolderOrTrackerView = isPlanningFolderOrTrackerView;
    }

    /**
     * Returns true only when both the sort columns and the sort orders equal the defaults, and the
     * request attribute under selectedColumnsKey holds a non-empty list equal, position by
     * position, to the default columns. For example, defaults [id, title] match [id, title] but
     * not [title, id]. A missing or empty list gives false. sortColumns and sortOrders must be
     * non-null; the only caller passes at least "".
     */
    public boolean compareSelectedColumnsToSystemDefault(final HttpServletRequest request, final String[] defaultColumnsList,
                                                          final String selectedColumnsKey, final String defaultSortColumns,
                                                          final String sortColumns, final String defaultSortOrders, final String sortOrders) {
        if (sortColumns.equals(defaultSortColumns) && sortOrders.equals(defaultSortOrders)) {
            List selectedColumnsList = (List) request.getAttribute(selectedColumnsKey);

            if (selectedColumnsList != null && !selectedColumnsList.isEmpty()) {
                String[] preferredColumnsArray = (String[]) selectedColumnsList.toArray(
                        new String[selectedColumnsList.size()]);
                if (Arrays.equals(preferredColumnsArray, defaultColumnsList)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Internal method to append "Default" text in the Select Columns dropdown.
     * @param result buffer
     * @param request http request, required for I18N
     */
    private void appendDefault(final StringBuffer result, HttpServletRequest request) {
        // A leading space separates the label from the preference name or the default-columns text
        // before it.
        result.append(" ")
                .append(MessageUtil.renderString(request, TRACKER_VIEW,
                        SELECT_COLUMNS_DEFAULT));
    }

    /**
     * Single access point for the core service, used to resolve the planning application folder
     * key.
     */
    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
