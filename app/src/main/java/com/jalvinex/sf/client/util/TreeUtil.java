/*
 * Builds folder and team navigation trees for the web client, stores them in CacheManager under
 * their tree id, and keeps the set of nodes a user has expanded in a cookie. The shorter
 * getDynamicTree overloads fill in defaults and delegate to the eleven-argument version. That
 * version resolves the link base from the request, fetches active status ids for planning trees
 * only, describes the row columns with a TreeDescriptor and lets DynamicTree build the nodes.
 * rebuildTree loads a fresh folder list from the document or planning service, runs it through
 * that same path, and then can merge the expanded-node ids read back from the tree's cookie.
 * Cookie names are the fixed prefix plus the tree id, so each tree id gets its own cookie.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.common.TeamForgeCookie;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.team.TeamList;
import com.jalvinex.sf.server.services.team.TeamRow;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TreeUtil
{
    /**
     * Document tree type; selects the document folder service in rebuildTree and the DOC_TREE
     * cache group when the tree is built.
     */
    public static final String   TYPE_DOCMAN              = "docman";

    /**
     * Planning tree type; besides its own cache group and service, this type is the only one that
     * causes active status ids to be fetched for the descriptor.
     */
    public static final String   TYPE_PLANNING            = "planning";

    /**
     * Team tree type; only getDynamicTeamTree stores trees under this type, in the TEAM_TREE cache
     * group.
     */
    public static final String   TYPE_TEAM                = "team";

    /**
     * Prefix of the cookie name that holds a tree's expanded nodes
     */
    public static final String   TREE_COOKIE_NAME_PREFIX  = "OpenedNodes_";

    /**
     * Shortcut that fixes both noRootHighlight and filterActive to false before delegating to the
     * full overload.
     */
    public static DynamicTree getDynamicTree(
            final HttpServletRequest request,
            final String treeId,
            final String treeType,
            final FolderList folderList,
            final String module,
            final String action,
            final String params,
            final boolean noRootFolding,
            final boolean persistOpening)
    {
        return getDynamicTree(
                request,
                treeId,
                treeType,
                folderList,
                module,
                action,
                params,
                noRootFolding,
                persistOpening,
                false,
                false);
    }

    /**
     * Shortcut that fixes only noRootHighlight to false and passes the caller's filterActive
     * through.
     */
    public static DynamicTree getDynamicTree(
            final HttpServletRequest request,
            final String treeId,
            final String treeType,
            final FolderList folderList,
            final String module,
            final String action,
            final String params,
            final boolean noRootFolding,
            final boolean persistOpening,
            final boolean filterActive)
    {
        return getDynamicTree(
                request,
                treeId,
                treeType,
                folderList,
                module,
                action,
                params,
                noRootFolding,
                persistOpening,
                false,
                filterActive);
    }

    /**
     * Builds a folder tree from folderList and caches it for docman and planning types; other
     * types are built and returned without being stored.
     */
    public static DynamicTree getDynamicTree(
            final HttpServletRequest request,
            final String treeId,
            final String treeType,
            final FolderList folderList,
            String module,
            final String action,
            final String params,
            final boolean noRootFolding,
            final boolean persistOpening,
            final boolean noRootHighlight,
            final boolean filterActive)
    {
        final ProjectPath projectPath = RequestUtil.getProjectPath(request);
        // A null module falls back to the request's modulePath attribute, so one of the two must
        // be set for the link base to name a module.
        if (module == null)
            module = (String) request.getAttribute("modulePath");
        // Link base is context path, slash and module; e.g. context /sf and module docman give
        // /sf/docman, and buildTree receives that with action appended, such as
        // /sf/docman/do/listDocuments.
        final String linkBase = request.getContextPath() + "/" + module;

        final DynamicTree tree = new DynamicTree(request, projectPath, false);
        // Left null for every type except planning, so the descriptor carries no status ids for
        // those trees.
        List<ObjectKey> activeStatusIds = null;
        if (TYPE_PLANNING.equals(treeType))
        {
            activeStatusIds = PlanningFolderUtil.getActiveStatusIds(RequestUtil.getUserSessionKey(request), projectPath);
        }
        // Maps each folder row's id, parent id, title and path-string columns for the tree
        // builder; the fifth column is left null for folder trees.
        TreeDescriptor treeDescriptor = new TreeDescriptor(
                treeId,
                "id",
                "parentFolderId",
                "title",
                null,
                "pathString",
                activeStatusIds,
                filterActive);

        // not showing context menu
        tree.buildTree(
                treeDescriptor,
                treeType,
                folderList,
                linkBase + action,
                params,
                noRootHighlight,
                noRootFolding,
                persistOpening);

        // The cache group follows the tree type, and the tree id is the key, so building the same
        // id again replaces the earlier entry in that group.
        if (TYPE_DOCMAN.equals(treeType))
        {
            CacheManager.storeObject(CacheGroup.DOC_TREE, request, treeId, tree);
        }
        else if (TYPE_PLANNING.equals(treeType))
        {
            CacheManager.storeObject(CacheGroup.PLANNING_TREE, request, treeId, tree);
        }

        return tree;
    }

    /**
     * Team counterpart of getDynamicTree: builds from a team list using the team parent and owner
     * columns and caches only when the type is team.
     */
    public static DynamicTree getDynamicTeamTree(
            final HttpServletRequest request,
            final String treeId,
            final String treeType,
            final TeamList<TeamRow> teamList,
            String module,
            final String action,
            final String params,
            final boolean noRootFolding,
            final boolean persistOpening,
            final boolean noRootHighlight,
            final boolean filterActive,
            final boolean showContextualMenu)
    {
        final ProjectPath projectPath = RequestUtil.getProjectPath(request);
        if (module == null)
            module = (String) request.getAttribute("modulePath");
        final String linkBase = request.getContextPath() + "/" + module;

        // Unlike folder trees, whose contextual menu is always off, the menu flag here comes from
        // the caller.
        final DynamicTree tree = new DynamicTree(request, projectPath, showContextualMenu);

        TreeDescriptor treeDescriptor = new TreeDescriptor(
                treeId,
                "id",
                "parentTeamId",
                "title",
                "teamOwnerId",
                filterActive);

        tree.buildTeamTree(
                request,
                treeDescriptor,
                treeType,
                teamList,
                linkBase + action,
                params,
                noRootHighlight,
                noRootFolding,
                persistOpening);

        if (TYPE_TEAM.equals(treeType))
        {
            CacheManager.storeObject(CacheGroup.TEAM_TREE, request, treeId, tree);
        }
        return tree;
    }

    /**
     * Adds each '&'-separated entry of the tree's cookie to openedNodes and returns that same set;
     * e.g. the value n1&n4 adds n1 and n4. With no cookies or no cookie of that name the set comes
     * back unchanged, and only the first cookie with the matching name is read.
     */
    public static Set getExpandedNodesFromCookie(
            final HttpServletRequest request,
            final String treeId, final Set openedNodes)
    {
        String cookieName = TREE_COOKIE_NAME_PREFIX + treeId;
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
        {
            for (int i = 0; i < cookies.length; i++)
            {
                if (cookieName.equals(cookies[i].getName()))
                {
                    String cookie = cookies[i].getValue();
                    // An empty cookie value splits into one empty string, which is then added to
                    // the set like any other id.
                    String[] divIds = cookie.split("&");
                    if (divIds != null)
                    {
                        for (int j = 0; j < divIds.length; j++)
                        {
                            String divId = divIds[j];
                            openedNodes.add(divId);
                        }
                    }
                    break;
                }
            }
        }
        return openedNodes;
    }

    /**
     * Stores the already joined node list as the cookie value; an empty string sends no cookie at
     * all, so whatever cookie the client already holds is not replaced.
     */
    public static void setOpenedNodesInCookie(
            final HttpServletResponse response,
            final String treeId,
            final String openedNodes,
            final int expiration)
    {

        // sets the cookie that holds the tree's expanded nodes
        if (!openedNodes.isEmpty())
        {
            Cookie cookie = new TeamForgeCookie(TREE_COOKIE_NAME_PREFIX + treeId, openedNodes);
            // Max age is in seconds; the -1 that getCookieExpiry can return makes it a
            // browser-session cookie under the servlet Cookie rules.
            cookie.setMaxAge(expiration);
            cookie.setPath("/sf");
            response.addCookie(cookie);
        }
    }

    /**
     * Reloads the folder list for a docman or planning tree and rebuilds it; any other type ends
     * in SfSystemException. useCookie is both the persistOpening flag for the build and the switch
     * for merging cookie nodes afterwards.
     */
    public static DynamicTree rebuildTree(
            final String treeType,
            final String treeId,
            final HttpServletRequest request,
            final UserSessionKey sessionKey,
            final ProjectPath projectPath,
            final boolean useCookie,
            final boolean includePfInfo)
            throws RBACPermissionDeniedException
    {
        DynamicTree tree = null;

        try
        {
            String action;
            String module;
            FolderList folderList;
            if (TYPE_DOCMAN.equals(treeType))
            {
                folderList = ServiceUtil.getDocumentService().listDocumentFoldersBasic(
                        projectPath,
                        null,
                        new UserSessionKey[]
                            { sessionKey });
                action = "/do/listDocuments";
                module = TYPE_DOCMAN;
            }
            else if (TYPE_PLANNING.equals(treeType))
            {
                PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
                folderList = planningApp.listPlanningFoldersBasicFolderLevel(
                        projectPath,
                        null,
                        includePfInfo,
                        new UserSessionKey[]
                            { sessionKey });
                action = "/do/viewPlanningFolder";
                module = TYPE_PLANNING;
            }
            else
            {
                // SfSystemException is thrown here without being declared, so it propagates
                // unchecked past the catch below.
                throw new SfSystemException("unknown tree type");
            }

            // Exposes the freshly loaded list to later readers of this request under the
            // folderList attribute.
            request.setAttribute("folderList", folderList);
            // The treeId is used to identify the cache-Object(documentTree)
            tree = getDynamicTree(request, treeId, treeType, folderList, module, action, null, true, useCookie, false);
        }
        catch (final SearchQuerySyntaxException e)
        {
            // Search syntax errors are wrapped, leaving callers with the declared permission
            // exception or an unchecked SfSystemException.
            throw new SfSystemException(e);
        }
        if (useCookie)
        {
            // The cookie reader adds into the set returned by getOpenedNodes; its return value is
            // not kept, so the merge lands only in that set.
            Set openedNodes = tree.getOpenedNodes();
            getExpandedNodesFromCookie(request, treeId, openedNodes);
        }

        return tree;
    }

    /**
     * Returns -1 (a session cookie) when only session cookies are configured, otherwise the given expiration.
     * 
     * @param expiration
     *            the expiration to use when persistent cookies are allowed
     */
    public static int getCookieExpiry(final int expiration)
    {
        boolean sessionCookiesOnly = false;
        SessionManager.getUserSessionKey(SfActionServlet.getRequest().getSession());
        sessionCookiesOnly = SfConfiguration.getConfiguration().getSessionCookiesOnly();
        // Starts at -1 so that a sessionCookiesOnly configuration keeps the session-cookie value;
        // with the flag off, expiration 3600 is returned as 3600.
        int cookieExpiration = -1;
        if (!sessionCookiesOnly)
        {
            cookieExpiration = expiration;
        }
        return cookieExpiration;
    }

}
