/*
 * Keeps per-project activity counts current as an asynchronous Event2 listener. For item, folder
 * or project events wrapped in an ObjectEvent, it works out which project the change belongs to
 * and increments that project's count through CoreService. On a move, it also credits the project
 * the object came from. A project create only seeds the activity record. All CoreService calls run
 * inside a system-user transaction that is cleared in a finally block.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.event.ProjectEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SfKey;

/**
 * This class keeps track of project activity (activity entries and update count)
 */
public class ProjectActivityListener implements AsynchronousEvent2Listener
{
    private static final Logger smLogger = Logger.getLogger(ProjectActivityListener.class);
    /**
     * Fetched once in the constructor and used for every event this listener handles.
     */
    private CoreService coreService = null;

    /**
     * Create the Event2 listener and get access to the CoreService
     */
    public ProjectActivityListener()
    {
        this.coreService = ServiceUtil.getCoreService();
    }

    /**
     * Updates the ProjectActivity records
     *
     * @param id the key of the event that is to processed (unused)
     * @param event the event to process
     */
    public void notifyAsynchronousEvent( SfKey id, Event2 event )
    {
        // Only the wrapped old-style event carries the object data. An Event2 without one, or with
        // a non-ObjectEvent, is ignored, and no transaction is opened for it.
        Event oldEvent = event.getOldEvent();
        if ( oldEvent != null && oldEvent instanceof ObjectEvent )
        {
            // The transaction is set up before any CoreService call, and the finally block clears
            // it whether the increments succeed or throw, so the context is never left behind when
            // this method exits.
            TransactionUtil.createSystemUserTransaction();
            try
            {
                ObjectEvent objectEvent = (ObjectEvent) oldEvent;

                // projectKey and projectPath name the project credited for the change; the old
                // pair is filled only on a move. Both pairs stay null for events outside the three
                // categories, for a project create, and for project operations other than create
                // and update, and then nothing is incremented.
                ProjectKey projectKey = null;
                ProjectPath projectPath = null;

                ProjectKey oldProjectKey = null;
                ProjectPath oldProjectPath = null;

                // calculate the actual update project id
                if ( objectEvent.eventInCategory("object.item") )
                {
                    // The cast relies on events in the "object.item" category being ItemEvents;
                    // the folder and project branches rely on the same kind of match.
                    ItemEvent itemEvent = (ItemEvent) objectEvent;
                    ItemDO itemDO = (ItemDO) itemEvent.getUpdateDO();
                    projectKey = itemDO.getProjectId();
                    projectPath = itemDO.getPath().getProjectPath();

                    // handle any 'move' case
                    if ( itemEvent.getEventOperation().equals("move") )
                    {
                        // On a move, getOriginalDO() gives the object as it was before the move,
                        // so the source project is credited as well as the destination. If the
                        // move stays inside one project, both keys are equal and that project's
                        // count rises by two.
                        itemDO = (ItemDO) itemEvent.getOriginalDO();
                        oldProjectKey = itemDO.getProjectId();
                        oldProjectPath = itemDO.getPath().getProjectPath();
                    }
                }
                else if ( objectEvent.eventInCategory("object.folder") )
                {
                    // calculate the actual update project id
                    FolderEvent folderEvent = (FolderEvent) objectEvent;
                    FolderDO folderDO = (FolderDO) folderEvent.getUpdateDO();
                    projectKey = folderDO.getProjectId();
                    projectPath = folderDO.getPath().getProjectPath();

                    // handle any 'move' case
                    if ( folderEvent.getEventOperation().equals("move") )
                    {
                        folderDO = (FolderDO) folderEvent.getOriginalDO();
                        oldProjectKey = folderDO.getProjectId();
                        oldProjectPath = folderDO.getPath().getProjectPath();
                    }
                }
                else if ( objectEvent.eventInCategory("object.project") )
                {
                    ProjectEvent projectEvent = (ProjectEvent) objectEvent;
                    ProjectDO projectDO = (ProjectDO) projectEvent.getUpdateDO();
                    // A create only seeds the activity record. projectPath stays null, so the new
                    // project is not also counted as updated.
                    if ( projectEvent.getEventOperation().equals("create") )
                    {
                        // create the initial record for the ProjectActivity
                        coreService.createProjectActivityEntry(projectDO.getPath());
                    }
                    else if ( projectEvent.getEventOperation().equals("update") )
                    {
                        // count the update against the project itself
                        projectKey = projectDO.key();
                        projectPath = projectDO.getPath();
                    }
                    // other project operations are ignored
                }

                // don't update the activity for any special branches
                if ( projectPath != null && !ProjectPath.isSpecialBranch(projectPath) )
                {
                    try
                    {
                        // update the activity record
                        coreService.incrementProjectActivityCount(projectKey);
                    }
                    catch (NoSuchObjectException e)
                    {
                        // A missing project is logged at info level and skipped, so the
                        // source-project increment that follows still runs. Other exceptions leave
                        // the method after the finally block clears the transaction.
                        smLogger.info("Failed to increment project activity for unknown or deleted project: " + projectKey);
                    }
                }

                // don't update the activity for any special branches
                if ( oldProjectPath != null && !ProjectPath.isSpecialBranch(oldProjectPath) )
                {
                    try
                    {
                        // update the activity record
                        coreService.incrementProjectActivityCount(oldProjectKey);
                    }
                    catch (NoSuchObjectException e)
                    {
                        smLogger.info("Failed to increment project activity for unknown or deleted project: "+oldProjectKey);
                    }
                }
            }
            finally
            {
                TransactionUtil.clearTransactionContext();
            }
        }
    }
}
