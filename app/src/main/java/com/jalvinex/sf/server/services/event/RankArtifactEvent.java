package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.RestrictedCoreService;
import com.jalvinex.sf.server.apps.tracker.ChangeRankInfo;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditableEvent;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Event object for recording an artifact rank change
 */
public class RankArtifactEvent extends Event implements AuditableEvent {
    /** Default SUID. */
    private static final long  serialVersionUID     = -530089175287197018L;

    /** <code>RankArtifactEvent</code> event category. */
    public static final String RANK_ARTIFACT_CATEGORY = "RankArtifact";

    /** <code>UPDATE</code> event operation. */
    public static final String UPDATE               = "update";


    private ChangeRankInfo mChangeRankInfo;
    /**
     * Every rank event is audited with SET_RANK. Nothing here changes it.
     */
    private AuditChangeStatus mAuditChangeStatus = AuditChangeStatus.SET_RANK;


    /**
     * Constructor.
     * @param eventCategory The event category
     * @param eventOperation The event operation code
     * @param changeRankInfo The change rank info.
     */
    public RankArtifactEvent(String eventCategory, String eventOperation, ChangeRankInfo changeRankInfo) {
        super(eventCategory, eventOperation);
        mChangeRankInfo = changeRankInfo;

    }

    /**
     * @see com.jalvinex.sf.server.services.event.Event#getObjectId()
     */
    @Override
    public ObjectKey getObjectId() {
        // The event's object is the artifact being ranked, not the planning folder.
        return mChangeRankInfo.getArtfToRankKey();
    }
    /**
     * @see com.jalvinex.sf.server.services.event.Event#isEventOnTemplate()
     */
    @Override
    public boolean isEventOnTemplate() {
        return false;
    }
    
    /**
     * @see com.jalvinex.sf.server.services.auditing.AuditableEvent#getAuditingChanges()
     */
    @Override
    public Collection getAuditingChanges() {
        Collection changes = new ArrayList();
        AuditingPropertyType type   = AuditingPropertyType.RANK;
        String          oldValue    = null;
        // The audit value has the form "<fromAbove>,<folder path>", for example "true,Release 1 >
        // Sprint 2". It is ",...", or "true," with an empty path, when the path cannot be built.
        // There is never an old value.
        String          newValue    = mChangeRankInfo.isFromAbove() + "," + getPfFullPath(mChangeRankInfo.getPlanningFolderKey().getGuid());
        changes.add(new AuditChange("Rank", type, oldValue, newValue));
        return changes;
    }
    /**
     *
     * @return attachment
     */
    @Override
    public AttachmentDO[] getAttachments() {
        // Rank changes carry no attachments.
        return null;
    }

    /**
     * Send event for rank changes.
     *
     * @param changeRankInfo The change rank info.
     */
    public static void notifyRankArtifactEvent(ChangeRankInfo changeRankInfo) {

        notifyUpdate(changeRankInfo);
    }

    /**
     * Sends event for an artifact rank change.
     * @param changeRankInfo The change rank info.
     */
    public static void notifyUpdate(ChangeRankInfo changeRankInfo) {

        RankArtifactEvent event =
            new RankArtifactEvent(RANK_ARTIFACT_CATEGORY, UPDATE, changeRankInfo);
        event.notifyEvent();
    }
    /**
     *
     * @return auditingOperation
     */
    @Override
    public String getAuditingOperation() {
        return this.getEventOperation();
    }

    /**
     *
     * @return comment
     */
    @Override
    public String getComment() {
        // Rank changes carry no comment.
        return null;
    }

    /**
     *
     * @return AuditChangeStatus
     */
    @Override
    public AuditChangeStatus getAuditChangeStatus() {
        return mAuditChangeStatus;
    }

    /**
     * Builds the planning folder path by walking up the parent planning folders,
     * joined with " > ". Returns an empty string if the id is empty or a folder is missing.
     */
    private String getPfFullPath(String pfId) {

        RestrictedCoreService svc = ServiceUtilRestrictedIF.getCoreService();
        try {
            // An empty id returns "" before any service lookup.
            if (StringUtil.isEmpty(pfId)) {
                return "";
            }

            FolderDO pfFolder = svc.getFolderData(new PlanningFolderKey(pfId), true, new UserSessionKey[0]);
            StringBuilder fullPath = new StringBuilder();
            // The starting folder's title is always included, whatever its type.
            fullPath.append(pfFolder.getTitle());

            pfFolder = svc.getFolderData(pfFolder.getParentFolderId(), true, new UserSessionKey[0]);
            // The walk continues upward while the parent is a planning folder. The first parent of
            // another type stops it, and its title is not included. For example, "Release 1" above
            // "Sprint 2" gives "Release 1 > Sprint 2".
            while (pfFolder.getType().equals(PlanningFolderType.getType())) {
                fullPath.insert(0, pfFolder.getTitle() + " > ");
                pfFolder = svc.getFolderData(pfFolder.getParentFolderId(), true, new UserSessionKey[0]);
            }

            return fullPath.toString();
        } catch (NoSuchObjectException e) {
            // If any folder along the chain is missing, the whole path becomes "", not a partial
            // path.
            return "";
        }
    }

    @Override
    public SfKey getKey() {
        // The key is the ranked artifact's key, the same as getObjectId().
        return getObjectId();
    }
}
