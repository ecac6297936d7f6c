/*
 * Answers expand and collapse requests for a cached folder tree of type docman, planning or team.
 * It first checks view permission for the requested tree type. It then looks up the DynamicTree in
 * the cache group for that type, by the client's treeId, and returns either HTML for the expanded
 * node or the result of hiding its children. A tree must already be cached, for example by
 * ListDocumentsAction, or the answer is "failed" and the client must reload. Expanded nodes are
 * saved in a cookie unless the client turns that off.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.DynamicTree;
import com.jalvinex.sf.client.util.TreeUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NavigateTreeAction extends AbstractAction
{
    /**
     * Both outcome codes are the same string, so the client sees "failed" whether permission was
     * denied or the tree was not in the cache.
     */
    private static final String OUTPUT_PERM_DENIED = "failed";
    private static final String NEED_RELOAD = "failed";
    private static final String DIV_ID = "divId";
    private static final String TREE_ID = "treeId";
    private static final String EXPAND = "expand";
    private static final String TREE_TYPE = "treeType";
    private static final String PERSIST_OPENING = "persistOpening";
    private static final String OUTPUT = "output";

    public ActionForward protectedExecute(ActionMapping mapping,
                                          ActionForm f,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
    {
        String divId = request.getParameter(DIV_ID);
        String expand = request.getParameter(EXPAND);
        String treeId = request.getParameter(TREE_ID);
        String treeType = request.getParameter(TREE_TYPE);
        String persistOpening = request.getParameter(PERSIST_OPENING);
        // The cookie is used unless the parameter is exactly "false". A missing parameter, or any
        // other value, keeps it on.
        final boolean useCookie = !Boolean.FALSE.toString().equals(persistOpening);

        String inlineFolderParameter = request.getParameter("field_row");

        // A non-empty field_row value is passed through to the view as a request attribute.
        if ( inlineFolderParameter != null && ! inlineFolderParameter.isEmpty() )
        {
            request.setAttribute("field_row", inlineFolderParameter);
        }

        ProjectPath projectPath = RequestUtil.getProjectPath(request);

        boolean hasPermission = false;
        DynamicTree tree = null;

        // Check the user's view permission for the requested tree type.
        if ("docman".equals(treeType))
        {
            FolderPath rootDocFolder = new FolderPath(DocManApplication.getApplicationFolder(getProjectPath()), "root");
            // Docman trees need only the general folder view permission. Planning and team trees
            // need view permission on the tracker application folder.
            hasPermission = AccessControl.hasGeneralPermission(request, DocumentFolderType.CATEGORY_VIEW.VIEW);
        }
        else if ("planning".equals(treeType) || "team".equals(treeType))
        {
            FolderPath appFolder = TrackerApplication.getApplicationFolder(projectPath);
            hasPermission = AccessControl.hasPermission(request,
                                                        TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                                                        appFolder);

        }

        // Any treeType other than the three known ones leaves hasPermission false and returns the
        // denied output.
        String output;
        if (hasPermission)
        {
            if ("docman".equals(treeType))
            {
                // Each tree type has its own cache group. The final else only runs for team trees,
                // because only the three known types get permission.
                tree = (DynamicTree)CacheManager.getObject(CacheGroup.DOC_TREE, request, treeId);
            } else if ("planning".equals(treeType))
            {
                tree = (DynamicTree)CacheManager.getObject(CacheGroup.PLANNING_TREE, request, treeId);
            } else
            {
                tree = (DynamicTree)CacheManager.getObject(CacheGroup.TEAM_TREE, request, treeId);
            }

            if (tree == null)
            {
               // A tree missing from the cache, for example after expiry or when the treeId is
               // wrong, gets the reload answer.
               output = NEED_RELOAD;
            }
            else if ("1".equals(expand))
            {
                // Only an expand value of exactly "1" expands the node. Any other value, including
                // none, collapses it.
                output = tree.expandNode(divId);
            }
            else
            {

                output = tree.hideChildren(divId);
            }
        }
        else
        {
            output = OUTPUT_PERM_DENIED;
        }
        request.setAttribute(OUTPUT, output);
        // set the opened status of the node in a cookie. This is to ensure the expanded nodes remain expanded after
        // a node is created/ deleted.
        if (hasPermission && tree != null && useCookie)
        {
            // The cookie is written only when a tree was actually found and changed. The expiry of
            // 86400 seconds is one day, the same as on the listing page.
            TreeUtil.setOpenedNodesInCookie(response, tree.getTreeId(), tree.getExpandedNodes(),
                                            TreeUtil.getCookieExpiry(86400));
        }

        // The output is returned through the mapping's input forward, which renders the "output"
        // attribute.
        return findInputForward(mapping);
    }
}
