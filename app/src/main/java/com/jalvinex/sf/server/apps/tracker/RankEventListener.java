/*
 * Reacts to artifact and planning folder events by asking a rank helper bean to adjust artifact
 * ranks; the bean is obtained from CDI for each event and destroyed afterwards. An artifact update
 * passes the before and after objects to the planning folder change handler, and a delete passes
 * the artifact key. A folder event passes the before and after folders to the move handler. When a
 * handler reports a rank overflow, the whole project is reshuffled and the handler is retried
 * once; a second overflow becomes a system error. The nested filter limits delivery to artifact
 * updates and deletes and to planning folder moves.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactRankHelperBean;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.PlanningFolderType;

import java.lang.annotation.Annotation;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * Keeps artifact ranks up to date when an artifact's planning
 * folder changes, an artifact is deleted or a planning folder
 * is moved.
 */
public class RankEventListener implements EventListener {

    private static final Logger smLogger = Logger.getLogger(RankEventListener.class);

    /**
     * @see EventListener#notifyEvent(Event)
     */
    public void notifyEvent(Event event) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("in start notifyEvent");
        }
        // A fresh helper instance is obtained per event; the finally block releases it even when a
        // handler throws.
        Instance<ArtifactRankHelperBean> instance = CDI.current().select(ArtifactRankHelperBean.class,
                new Annotation[0]);
        ArtifactRankHelperBean rankHelper = instance.get();
        try {
            if (event.eventInCategory("object.item")) {
                if ("update".equals(event.getEventOperation())) {
                    // These casts rely on the filter letting through only artifact item events.
                    ArtifactDO origArtf = (ArtifactDO) ((ItemEvent) event).getOriginalDO();
                    ArtifactDO updatedArtf = (ArtifactDO) ((ItemEvent) event).getUpdateDO();
                    try {
                        rankHelper.handlePlanningFolderChange(origArtf, updatedArtf);
                    } catch (OverflowRankException e) {
                        try {
                            if (smLogger.isDebugEnabled()) {
                                smLogger.debug("OverflowRankException encountered while doing handlePlanningFolderChange");
                            }
                            // Reshuffling the project's ranks frees room before the single retry.
                            rankHelper.reshuffleProject(origArtf.getProjectId().getGuid());
                            // A second overflow on this retry is wrapped as a system error by the
                            // inner catch.
                            rankHelper.handlePlanningFolderChange(origArtf, updatedArtf);
                        } catch (OverflowRankException f) {
                            throw new SfSystemException(f);
                        }
                    }
                } else if ("delete".equals(event.getEventOperation())) {
                    ArtifactDO origArtf = (ArtifactDO) ((ItemEvent) event).getOriginalDO();
                    // A delete needs only the artifact's key.
                    rankHelper.handleArtifactDelete(origArtf.key());
                }
            } else if (event.eventInCategory("object.folder")) {
                // Any folder-category event that reaches here is treated as a move; the filter
                // passes only planning folder moves.
                FolderDO origPlanningFolder = (FolderDO) ((FolderEvent) event).getOriginalDO();
                FolderDO updatedPlanningFolder = (FolderDO) ((FolderEvent) event).getUpdateDO();
                try {
                    rankHelper.handlePlanningFolderMove(origPlanningFolder, updatedPlanningFolder);
                } catch (OverflowRankException e) {
                    try {
                        if (smLogger.isDebugEnabled()) {
                            smLogger.debug("OverflowRankException encountered while doing handlePlanningFolderMove");
                        }
                        rankHelper.reshuffleProject(origPlanningFolder.getProjectId().getGuid());
                        rankHelper.handlePlanningFolderMove(origPlanningFolder, updatedPlanningFolder);
                    } catch (OverflowRankException f) {
                        throw new SfSystemException(f);
                    }
                }
            }
        } finally {
            instance.destroy(rankHelper);
        }
        if (smLogger.isDebugEnabled()) {
            // Not logged when a handler throws, since the exception leaves before this point.
            smLogger.debug("end notifyEvent");
        }
    }

    /**
     * @see EventListener#getEventFilter()
     */
    public EventFilter getEventFilter() {
        // A new filter is returned on each call; it holds no state.
        return new RankEventFilter();
    }

    /**
     * Inner class to filter rank events
     */
    public static class RankEventFilter implements EventFilter {

        /**
         * @see EventFilter#filterPass(Event)
         */
        public boolean filterPass(Event event) throws EventFilterException {
            // Filter on events that are update or delete item events
            // for artifacts
            if (event.eventInCategory("object.item")) {
                ItemEvent itemEvent = (ItemEvent) event;
                // Item events pass only for artifacts with an update or delete operation.
                return (ArtifactType.getType().equals(itemEvent.getObjectType()))
                        && (event.getEventOperation().equals("update") || event.getEventOperation().equals(
                                "delete"));
            }
            // Filter on events that are move folder events
            // for planning folder
            if (event.eventInCategory("object.folder")) {
                FolderEvent folderEvent = (FolderEvent) event;
                // Folder events pass only for planning folders with a move operation.
                return (PlanningFolderType.getType().equals(folderEvent.getObjectType()))
                        && (event.getEventOperation().equals("move"));
            }
            // Every other event category is rejected.
            return false;
        }
    }
}
