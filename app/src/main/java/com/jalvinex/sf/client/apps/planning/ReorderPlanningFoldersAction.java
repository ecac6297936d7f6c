/*
 * Supplies the planning-specific pieces of the generic folder reordering flow in
 * AbstractReorderFoldersAction. These pieces are the form action and module names, the resource
 * bundle and message keys, and the list of planning folders under the current folder path. They
 * also include the admin permission check, the title and icon shown for the parent folder, a
 * factory for a correctly typed key array and the service call that stores the new order. The key
 * array factory and the store call are meant to be used together: the store call casts its array
 * to PlanningFolderKey[], and the factory creates exactly that type.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.client.apps.sfmain.AbstractReorderFoldersAction;
import com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

/**
 * An Action that manages the reordering of Planning Folders
 */
public class ReorderPlanningFoldersAction extends AbstractReorderFoldersAction
{

    /**
     * Names used by the reorder form. The keys returned by the title and error methods below are
     * message keys looked up in the "planning" bundle.
     */
    public String getReorderFormAction()
    {
        return "reorderFolders";
    }

    public String getReorderModule()
    {
        return "planning";
    }

    public String getApplicationBundle()
    {
        return "planning";
    }

    public String getTitleKey()
    {
        return "reorder_planning_folder.title";
    }

    public String getSelectTitleKey()
    {
        return "reorder_planning_folders.folders";
    }

    public String getInsufficientObjectsErrorKey()
    {
        return "reorder_planning_folders.error.insufficient_folders";
    }

    public CustomDataList getObjectList() throws RBACPermissionDeniedException
    {
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        try
        {
            // Lists the planning folders under the current folder path with the session key. A
            // search syntax error is rethrown wrapped in the unchecked SfSystemException, so
            // callers only have to declare the permission exception.
            return planningApp.listPlanningFolders(getFolderPath(), null, false, new UserSessionKey[]{getSessionKey()});
        }
        catch (SearchQuerySyntaxException e)
        {
            throw new SfSystemException(e);
        }
    }

    public void checkPermissions(HttpServletRequest request) throws RBACPermissionDeniedException
    {

        ProjectPath projectPath = getProjectPath();
        FolderPath appFolderPath = PlanningApplication.getApplicationFolder(projectPath);
        // Reordering needs the admin right on the project's planning application folder. A missing
        // right throws RBACPermissionDeniedException out of this method.
        AccessControl.checkPermission(request, PlanningAppFolderType.CATEGORY_ADMIN.ADMIN, appFolderPath);
        // When the current folder is the trackers folder, the request's folder path is switched to
        // the planning application folder.
        if (PlanningFolderUtil.isTrackersFolder(getFolderPath()))
        {
            RequestProcessor.setFolderPath(request, appFolderPath);
        }
    }

    public ReorderObjectsAction.ParentInformation getParentInformation(HttpServletRequest request)
    {
        String planningFolderTitle = null;
        FolderPath selectedFolderPath = getFolderPath();
        String imgSource = null;
        // The root planning folder has no stored folder data, so its title comes from a helper
        // that reads the request, and it gets the plain folder icon.
        if (PlanningFolderUtil.isRootPlaningFolder(selectedFolderPath))
        {
            planningFolderTitle = PlanningFolderUtil.getRootPlanningFolderTitle(request);
            imgSource = "/sf-images/pngs/folder_closed.png";
        }
        else
        {
            PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
            PlanningFolderDO planningFolderData = planningApp.getPlanningFolderData(getFolderPath(), new UserSessionKey[]{getSessionKey()});
            planningFolderTitle = planningFolderData.getTitle();
            // The icon follows the folder type string: "release" and "iteration" get their own
            // active icons, and any other value falls back to the closed folder icon.
            switch (planningFolderData.getPlanningFolderType().getValue())
            {
                case "release":
                    imgSource = "/sf-images/pngs/release_active.png";
                    break;
                case "iteration":
                    imgSource = "/sf-images/pngs/iteration_active.png";
                    break;
                default:
                    imgSource = "/sf-images/pngs/folder_closed.png";
                    break;
            }
        }

        // The last two arguments are the icon's width and height, 16 by 16.
        return new ReorderObjectsAction.ParentInformation("reorder_planning_folder.parent_folder",
                            planningFolderTitle,
                            imgSource,
                            16,
                            16);
    }

    /**
     * The array's runtime type is PlanningFolderKey[], so the cast in reorderObjectsBackEndCall
     * succeeds for arrays made here. A plain FolderKey[] passed there would fail the cast.
     */
    protected FolderKey[] createFolderKeyInstance(int size)
    {
        return new PlanningFolderKey[size];
    }

    /**
     * Stores the order given by subfolderKeys as the display order of the folders directly under
     * folderPath.
     */
    protected void reorderObjectsBackEndCall(FolderPath folderPath, FolderKey[] subfolderKeys)
    {
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        planningApp.setPlanningFolderDisplayOrder(folderPath,
                (PlanningFolderKey[])subfolderKeys,
                new UserSessionKey[]{getSessionKey()});
    }
}
