/*
 * Writes an audit entry for each auditable event raised inside an active transaction, then records
 * that the current user accessed the object. Events with no comment, no changes and no attachments
 * are dropped. The exceptions are page update events whose version changed, which are saved with a
 * fixed comment, and page reorderItem events. After the entry is written, recent access is updated
 * unless skipped, and the user's guid is added to a set kept in the cache service. getEventFilter
 * supplies the filter that limits which events reach notifyEvent.
 */
package com.jalvinex.sf.server.apps.sfmain.auditing;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditableEvent;
import com.jalvinex.sf.server.services.core.NoActiveTransactionException;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PageComponentType;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AuditingEventListener implements EventListener {

    private static final Logger smLogger = Logger.getLogger(AuditingEventListener.class);

    /**
     * Events that are not AuditableEvent are ignored, with no logging.
     */
    public void notifyEvent(Event event) throws SfApplicationException {
        if ( event instanceof AuditableEvent) {

            CoreService coreService = ServiceUtil.getCoreService();
            CacheService cacheService = ServiceUtil.getCacheService();

            // verify that there is an active transaction
            try {
                // Called only for its exception, and the key is discarded. Without a transaction a
                // warning is logged and nothing is written.
                coreService.getTransactionKey();
            }
            catch (NoActiveTransactionException e) {
                smLogger.warn("NO ACTIVE TRANSACTION: (" + event.getEventCategory() + "," + event.getEventOperation() + ")");
                return;
            }

            AuditableEvent auditableEvent = (AuditableEvent)event;
            // verify that object id is not null
            if(auditableEvent.getObjectId() == null) {
                smLogger.error("NO AUDITING OBJECT ID: (" + event.getEventCategory()  + "," + event.getEventOperation() + ")");
                return;
            }

            ObjectKey objectKey = auditableEvent.getObjectId();
            String operation = auditableEvent.getAuditingOperation();
            String comment = auditableEvent.getComment();
            AttachmentDO[] attachments = auditableEvent.getAttachments();
            Collection auditChanges = auditableEvent.getAuditingChanges();
            AuditChangeStatus auditStatus = auditableEvent.getAuditChangeStatus();

            // An event counts as empty only when the comment is blank and the changes and
            // attachments are null or empty.
            if (StringUtil.isEmpty(comment) && (auditChanges == null || auditChanges.size() == 0) &&
                        (attachments == null || attachments.length == 0)) {
                if (objectKey.getObjectType() instanceof PageType && "update".equals(event.getEventOperation())) {
                    FolderEvent folderEvent = (FolderEvent) auditableEvent;
                    // Equal versions on the original and updated object mean the update changed
                    // nothing, so no entry is written. A changed version is saved with a fixed
                    // comment.
                    if (folderEvent.getOriginalDO().getVersion() == folderEvent.getUpdateDO().getVersion()) {
                        return;
                    } else {
                        comment = "Page component updated"; 
                    }
                } else if (objectKey.getObjectType() instanceof PageType && "reorderItem".equals(event.getEventOperation())) {
                    // allow through even though no changes
                } else {
                    return;
                }
            }

            AuditingService auditingService = ServiceUtil.getAuditingService();
            // The operation stored here comes from getAuditingOperation. The checks above test
            // getEventOperation, which is read separately.
            auditingService.createAuditEntry(objectKey, operation, auditChanges, comment, auditStatus);

            // Recent access is skipped when the event asks to bypass it, for deletes, and for page
            // component objects.
            if (!event.isBypassingRecentAccessUpdate() && !"delete".equals(event.getEventOperation()) && !(objectKey.getObjectType() instanceof PageComponentType)) {
                AuthenticationService authenticationService = ServiceUtil.getAuthenticationService();
                User user = authenticationService.getCurrentUserPOJO();
                boolean updateRecentAccess = true;
                // Object events on templates do not update recent access.
                if (auditableEvent instanceof ObjectEvent) {
                    // Only ObjectEvent instances can opt out, when they act on a template. All
                    // other events update recent access.
                    updateRecentAccess = !auditableEvent.isEventOnTemplate();
                }
                if (updateRecentAccess) {
                    auditingService.updateRecentAccess(new UserKey(user.getId()), objectKey);
                    // Remember in the local cache which users have had their recent access updated.
                    synchronized (AuditingEventListener.class) {
                        // Locking on the class serialises this read-copy-put among listeners in
                        // this JVM, so two users added at the same time are not lost. The same
                        // string is used as both the cache region and the key.
                        Set<String> userSet = (Set<String>) cacheService.getCachedObject("RecentAccessCache", "RecentAccessCache");
                        // A copy is changed and put back, so the prune job's walk over the cached
                        // set is never disturbed.
                        userSet = userSet == null ? new HashSet<String>() : new HashSet<String>(userSet);
                        userSet.add(new UserKey(user.getId()).getGuid());
                        cacheService.putCachedObject("RecentAccessCache", "RecentAccessCache", userSet);
                    }
                }
            }
        }
    }

    /**
     * Returns event filter which is used by service to only notify listener of events of the appropriate types.
     * @return event filter for this listener.
     */
    public EventFilter getEventFilter() {
        // Returns a new filter on each call.
        return new AuditingEventFilter();
    }
}
