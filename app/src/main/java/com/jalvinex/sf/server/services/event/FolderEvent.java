/*
 * Sends notifications for folder create, delete, update, move and both kinds of reorder through
 * the inherited notifyEvent. The category is built from the folder's object type, so listeners can
 * subscribe to one kind of folder or to all of them. The constructor loads the project of the
 * updated folder. isEventOnTemplate then reads that project to tell whether the folder sits in a
 * project directly under the templates branch.
 */
package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.RestrictedCoreService;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Event indicative of object operations on folders.
 */
public class FolderEvent
    extends ObjectEvent
{
    private static final long serialVersionUID = 7916016282610237890L;

    public static final String FOLDER_CATEGORY = "object.folder";
    private ProjectDO mProjectData;

    public static final String REORDER_ITEM = "reorderItem";

    private FolderEvent(String folderOperation,
                        FolderDO originalDO,
                        FolderDO updateDO)
    {
        // The category is taken from originalDO, so originalDO must be non-null. For example, a
        // type named docs gives object.folder.docs, which eventInCategory("object.folder") also
        // matches.
        super(getEventCategory(originalDO.getType()), folderOperation, originalDO, updateDO);

        // With a null updateDO the project stays null. A missing project is rethrown unchecked as
        // SfSystemException, so no event is sent.
        if (updateDO != null)
        {
            RestrictedCoreService coreService = ServiceUtilRestrictedIF.getCoreService();

            try
            {
                mProjectData = coreService.getProjectData(updateDO.getProjectId());
            }
            catch (NoSuchObjectException e)
            {
                throw new SfSystemException(e);
            }
        }
    }

    public ProjectDO getProjectData()
    {
        return mProjectData;
    }

    /**
     * Passes projectDeleteContext as false, so only the two-argument notifyDelete can set that
     * flag.
     */
    private static void notifyFolderEvent(String folderOperation,
                                          FolderDO originalDO,
                                          FolderDO updateDO)
    {
        notifyFolderEvent(folderOperation, originalDO, updateDO, false);
    }

    private static void notifyFolderEvent(String folderOperation,
                                          FolderDO originalDO,
                                          FolderDO updateDO,
                                          boolean projectDeleteContext)
    {
        FolderEvent folderEvent = new FolderEvent(folderOperation, originalDO, updateDO);
        // The flag is set after construction but before notifyEvent, so listeners see it on the
        // event they receive.
        folderEvent.setProjectDeleteContext(projectDeleteContext);
        folderEvent.notifyEvent();
    }

    public static String getEventCategory(ObjectType type)
    {
        return FOLDER_CATEGORY + Event.CATEGORY_SEPARATOR + type.getObjectTypeName();
    }

    public static void notifyCreate(FolderDO folderDO)
    {
        notifyFolderEvent("create", folderDO, folderDO);
    }

    public static void notifyDelete(FolderDO folderDO)
    {
        notifyFolderEvent("delete", folderDO, folderDO);
    }

    public static void notifyDelete(FolderDO folderDO, boolean projectDeleteContext)
    {
        notifyFolderEvent("delete", folderDO, folderDO, projectDeleteContext);
    }

    public static void notifyUpdate(FolderDO originalDO, FolderDO updateDO)
    {
        notifyFolderEvent("update", originalDO, updateDO);
    }

    public static void notifyMove(FolderDO originalDO, FolderDO updateDO)
    {
        notifyFolderEvent("move", originalDO, updateDO);
    }

    /**
     * Both reorder operations pass the parent folder as the original and the updated object.
     * "reorder" and REORDER_ITEM are separate operation names, and listeners must tell them apart.
     */
    public static void notifyReorderFolder(FolderDO parentFolderDO)
    {
        notifyFolderEvent("reorder", parentFolderDO, parentFolderDO);
    }

    public static void notifyReorderItem(FolderDO parentFolderDO)
    {
        notifyFolderEvent(REORDER_ITEM, parentFolderDO, parentFolderDO);
    }

    /**
     * True only when the project is not the root and its parent's path string equals the templates
     * branch path. For example, a project whose parent path is the templates branch gives true.
     * The method reads mProjectData, so it depends on an event built with a non-null updated
     * folder.
     */
    @Override
    public boolean isEventOnTemplate()
    {
        final String templatePath = ProjectPath.TEMPLATES_BRANCH.getPathString();

        if (!this.mProjectData.getPath().isRootProject() &&
            templatePath.equals(this.mProjectData.getPath().getParentProjectPath().getProjectPathString()))
        {
            return true;
        }

        return false;
    }
}
