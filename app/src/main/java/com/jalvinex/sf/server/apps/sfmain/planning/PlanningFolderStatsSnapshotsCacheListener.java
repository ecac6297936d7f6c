/*
 * Evicts a planning folder's entry from "PlanningFolderStatsSnapshotsCache" when a folder event
 * means its cached stats snapshots no longer fit. The filter from getEventFilter passes only
 * folder events for the planning folder type. notifyEvent then evicts on "delete", and on "update"
 * only when the start or end date of the original object differs from that of the updated one.
 * Other operations leave the cache as is.
 */
package com.jalvinex.sf.server.apps.sfmain.planning;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.cache.service.CacheService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventCategoryFilter;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PlanningFolderType;

/**
 * The cache has a configured time to live which is fairly long. However the entries need to be flushed when one of the
 * following events occur:
 * 1) A planning folder is deleted
 * 2) The start date of the planning folder changes
 * 3) The end date of the planning folder changes.
 * 
 */
public class PlanningFolderStatsSnapshotsCacheListener implements EventListener {

    /**
     * The casts assume the filter has let through only folder events; the key always comes from
     * the original object.
     */
    public void notifyEvent(Event event) throws SfApplicationException {
        FolderEvent folderEvent = (FolderEvent) event;
        FolderDO objectDO = (FolderDO) folderEvent.getOriginalDO();
        if (objectDO instanceof PlanningFolderDO) {
            PlanningFolderKey pfKey = null;
            if (folderEvent.getEventOperation().equals("delete")) {
                pfKey = ((PlanningFolderDO) objectDO).key();
            } else if (folderEvent.getEventOperation().equals("update")) {
                PlanningFolderDO original = (PlanningFolderDO) objectDO;
                PlanningFolderDO updated = (PlanningFolderDO) folderEvent.getUpdateDO();
                // The comparison uses != on what the getters return, not equals.
                if (original.getStartDate() != updated.getStartDate() ||
                        original.getEndDate() != updated.getEndDate()) {
                    pfKey = original.key();
                }
            }
            // pfKey stays null for creates, other operations and updates that leave both dates
            // alone, so no eviction happens then.
            if (pfKey != null) {
                CacheService cacheService = ServiceUtil.getCacheService();
                cacheService.removeCachedObject("PlanningFolderStatsSnapshotsCache", pfKey);
            }
        }
    }

    public EventFilter getEventFilter() {
        return new PlanningFolderStatsSnapshotsEventFilter();
    }

    static class PlanningFolderStatsSnapshotsEventFilter extends EventCategoryFilter {
        public boolean filterPass(Event event) {
            // Events outside the "object.folder" category are rejected before the FolderEvent
            // cast, so that cast cannot fail here.
            if (event.eventInCategory("object.folder")) {
                FolderEvent folderEvent = (FolderEvent) event;
                return PlanningFolderType.getType().equals(folderEvent.getObjectType());
            }
            return false;
        }
    }
}
