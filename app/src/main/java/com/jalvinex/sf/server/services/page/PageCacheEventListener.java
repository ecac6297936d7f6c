/*
 * Clears page caches when pages or their components change. The filter from getEventFilter passes
 * only page, page app folder and page component events whose operation is listed, and notifyEvent
 * then removes entries from three caches. The project page list cache is keyed by project key, the
 * hidden-page cache by project path string, and the per-page component cache by page key. The
 * listener keeps no state and never rebuilds an entry; it only removes them.
 */
package com.jalvinex.sf.server.services.page;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.cache.service.CacheService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.PageComponentType;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;

public class PageCacheEventListener
        implements EventListener {
    /**
     * Clears the page caches affected by the given event
     *
     */
    public void notifyEvent(Event event)
            throws SfApplicationException {
        CacheService cacheService = ServiceUtil.getCacheService();

        if (event instanceof FolderEvent) {
            // Category string for page folder events. Page app folder events fall outside it, so
            // they skip every page-specific branch below.
            String pageCategory = FolderEvent.getEventCategory(PageType.getType());
            FolderEvent folderEvent = (FolderEvent) event;

            // A reorderItem on a page removes only that page's component cache. It is the one
            // passing folder event that leaves the project page cache alone. The update DO must be
            // a PageDO here, or the cast throws ClassCastException.
            if (folderEvent.eventInCategory(pageCategory) && "reorderItem"
                    .equals(folderEvent.getEventOperation())) {
                PageDO pageDO = (PageDO) folderEvent.getUpdateDO();
                cacheService.removeCachedObject("PageComponentCache",
                        pageDO.key());
            } else {
                // Every other passing folder event ends up here, including page reorder and page
                // app folder reorder, which remove nothing beyond this project page cache.
                ProjectDO projectDO = folderEvent.getProjectData();

                cacheService.removeCachedObject("ProjectPageCache",
                        projectDO.key());

                // For page delete, create and move the hidden-page cache is removed too. It is
                // keyed by the project path string, not by the project key used just above.
                if (folderEvent.eventInCategory(pageCategory) && (
                        ("delete").equals(folderEvent.getEventOperation())
                                || ("create").equals(
                                        folderEvent.getEventOperation())
                                || ("move").equals(
                                        folderEvent.getEventOperation()))) {
                    cacheService.removeCachedObject("PageHiddenCache",
                            projectDO.getPath().getProjectPathString());
                }

                // if this is a page update and the page visibility is being
                // toggled, remove project page hidden cache
                else if (folderEvent.eventInCategory(pageCategory) && (
                        ("update").equals(folderEvent.getEventOperation()))) {
                    // Both snapshots must be PageDOs. Example: visible true before and false after
                    // removes the hidden-page cache for the project path and then the page's
                    // component cache. An update that leaves visibility unchanged removes only the
                    // component cache.
                    PageDO originalPageDO = (PageDO) folderEvent
                            .getOriginalDO();
                    PageDO updatePageDO = (PageDO) folderEvent.getUpdateDO();

                    if (originalPageDO.getVisible() != updatePageDO
                            .getVisible()) {
                        cacheService.removeCachedObject(
                                "PageHiddenCache",
                                projectDO.getPath().getProjectPathString());
                    }

                    cacheService.removeCachedObject("PageComponentCache",
                            updatePageDO.key());
                }
            }
        }

        // page component event
        else if (event instanceof ItemEvent) {
            // The update DO is cast to PageComponentDO. Its folder id is the key of the page that
            // holds the component.
            ItemEvent itemEvent = (ItemEvent) event;
            PageComponentDO pageComponentDO = (PageComponentDO) itemEvent
                    .getUpdateDO();

            PageKey pageKey = (PageKey) pageComponentDO.getFolderId();
            cacheService.removeCachedObject("PageComponentCache", pageKey);

            // A moved component also leaves its original page, whose component cache is dropped
            // as well.
            if ("move".equals(itemEvent.getEventOperation())) {
                PageComponentDO originalComponentDO = (PageComponentDO) itemEvent
                        .getOriginalDO();
                cacheService.removeCachedObject("PageComponentCache",
                        (PageKey) originalComponentDO.getFolderId());
            }
        }
    }

    /**
     * let EventService know that this listener only
     * wants to be notified with events related to the
     * category
     */
    public EventFilter getEventFilter() {
        // A new filter is made on each call. It reads no fields, so every instance behaves the
        // same.
        return new PageCacheEventFilter();
    }

    /**
     * EventFilter that will only pass page, page component and
     * page app folder events whose operations affect the page caches
     */
    class PageCacheEventFilter
            implements EventFilter {
        /**
         * The category checks form an else-if chain, so an event is judged by the first category
         * it matches. Page events pass for delete, create, move, reorder, update and reorderItem.
         * Page app folder events pass only for reorder. Component events pass for the page
         * operations except reorderItem.
         */
        public boolean filterPass(Event event)
                throws EventFilterException {
            String pageCategory = FolderEvent.getEventCategory(
                    PageType.getType());
            String pageCompCategory = ItemEvent.getEventCategory(
                    PageComponentType.getType());
            String pageAppFolderCategory = FolderEvent.getEventCategory(
                    PageAppFolderType.getType());

            if (event.eventInCategory(pageCategory)) {
                if (event.getEventOperation().equals("delete")) {
                    return true;
                } else if (event.getEventOperation().equals("create")) {
                    return true;
                } else if (event.getEventOperation().equals("move")) {
                    return true;
                } else if (event.getEventOperation().equals("reorder")) {
                    return true;
                } else if (event.getEventOperation().equals("update")) {
                    return true;
                } else if (event.getEventOperation().equals("reorderItem")) {
                    return true;
                }
            } else if (event.eventInCategory(pageAppFolderCategory)) {
                if (event.getEventOperation().equals("reorder")) {
                    return true;
                }
            } else if (event.eventInCategory(pageCompCategory)) {
                if (event.getEventOperation().equals("delete")) {
                    return true;
                } else if (event.getEventOperation().equals("create")) {
                    return true;
                } else if (event.getEventOperation().equals("move")) {
                    return true;
                } else if (event.getEventOperation().equals("reorder")) {
                    return true;
                } else if (event.getEventOperation().equals("update")) {
                    return true;
                }
            }

            // An unlisted category, or an unlisted operation within a listed category, is
            // rejected.
            return false;
        }
    }
}
