package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.RestrictedCoreService;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PageComponentType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Event for indicating changes to Items
 */
public class ItemEvent extends ObjectEvent {


    private static final long serialVersionUID = 1956673934316609556L;

    /** Base ItemEvent category - any item event belongs to this category plus a specific item type
     * 
     */
    public static final String ITEM_CATEGORY = ObjectEvent.OBJECT_CATEGORY + ".item";
    
    private ProjectDO mProjectData;
    private FolderDO mFolderData;
    private boolean mIgnoreStatUpdate;
    
    /** Internal constructor used by static methods for creating new Instances.
     * 
     * @param eventOperation The Event Operation code
     * @param originalDO The current data object
     * @param updateDO  Pending update
     * @param comment Attached comment
     * @param attachments Attached attachments
     * @param status Indicates whether original field values have been overwritten.
     * @param ignoreStatUpdate Flag whether to allow statistical update
     */
    private ItemEvent(String eventOperation, ItemDO originalDO, ItemDO updateDO, String comment, 
            AttachmentDO[] attachments, AuditChangeStatus status, boolean ignoreStatUpdate) {
        // The category comes from the item's type: a type named "Task" gives ITEM_CATEGORY +
        // ".Task". originalDO.getType() is called here, before ObjectEvent's own null check on
        // originalDO.
        super(getEventCategory(originalDO.getType()), eventOperation, originalDO, updateDO, comment, attachments, status);
        mIgnoreStatUpdate = ignoreStatUpdate;
        
        RestrictedCoreService svc = ServiceUtilRestrictedIF.getCoreService();
        // This tests the parameter, not getUpdateDO(). ObjectEvent has already put originalDO in
        // place of a null updateDO, so the field is never null here.
        if (updateDO == null && PageComponentType.getType().equals(originalDO.getType())) {
            try {
                //cache the folder!
                mFolderData = svc.getFolderData(originalDO.getFolderId(), new UserSessionKey[0]);
            } catch (NoSuchObjectException e) {
                // A failed lookup aborts construction, so notifyItemEvent never reaches
                // notifyEvent() for this item.
                throw new SfSystemException(e);
            }
        }        
    }
    
    /** Returns the project owning the item, looking it up once and caching it.
     * 
     * @return ProjectDO object for item
     */
    public ProjectDO getProjectData() {
        // After construction getUpdateDO() is non-null unless setUpdatedDO(null) was called, so
        // this mostly checks the cache. The project comes from the update DO and is fetched only
        // once. A later setUpdatedDO does not refresh it.
        if (getUpdateDO() != null && mProjectData == null) {
            RestrictedCoreService svc = ServiceUtilRestrictedIF.getCoreService();
            try {
                mProjectData = svc.getProjectData(((ItemDO)getUpdateDO()).getProjectId(), new UserSessionKey[0]);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } 
        }
        return mProjectData;
    }
    
    /** Returns the folder owning the item, looking it up once and caching it.
     * 
     * @return FolderDO object for item
     */
    public FolderDO getFolderData() {
        // The folder is taken from the update DO, so after a move it is the destination folder.
        // For a page component created with a null updateDO, the constructor has already cached
        // the folder of originalDO.
        if (getUpdateDO() != null && mFolderData == null) {
            RestrictedCoreService svc = ServiceUtilRestrictedIF.getCoreService();
            try {
                mFolderData = svc.getFolderData(((ItemDO)getUpdateDO()).getFolderId(), new UserSessionKey[0]);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } 
        }
        return mFolderData;
    }    
    
    public boolean isIgnoreStatUpdate() {
        return mIgnoreStatUpdate;
    }
    
    private static void notifyItemEvent(String eventOperation, ItemDO originalDO, ItemDO updateDO, String comment, 
            AttachmentDO[] attachments, AuditChangeStatus status, boolean projectDeleteContext) {
        // The statistics flag is read once, when the event is built, and travels with the event.
        boolean ignoreStatUpdate = ServiceUtilRestrictedIF.getCoreService().isIgnoreStatistics(new UserSessionKey[0]);
        ItemEvent event = new ItemEvent(eventOperation, originalDO, updateDO, comment, attachments, status, ignoreStatUpdate);
        // The flag must be set before notifyEvent() so that listeners see it.
        event.setProjectDeleteContext(projectDeleteContext);
        event.notifyEvent();
    }
    
    /** Sends event for newly created object
     * @param itemDO Newly created object
     */
    public static void notifyCreate(ItemDO itemDO) {
        // On create, the same object is both original and update. getAuditingChanges then records
        // "$create" instead of a field diff.
        notifyItemEvent(CREATE, itemDO, itemDO, null, null, AuditChangeStatus.SET, false);
    }
    
    /**
     * sends event for newly created object with attachments
     * 
     * @param itemDO
     *            Newly created object
     * @param attachments
     *            Attachments of the object
     */
    public static void notifyCreate(ItemDO itemDO, AttachmentDO[] attachments) {
        notifyItemEvent(CREATE, itemDO, itemDO, null, attachments, AuditChangeStatus.SET, false);
    }    
    
    /** Sends event for deleting object
     * @param itemDO Deleted object
     */
    public static void notifyDelete(ItemDO itemDO) {
        notifyDelete(itemDO, false);
    }
    
    /**
     * sends event for deleting object
     *
     * @param itemDO
     *            Deleted object
     * @param projectDeleteContext
     *            Deleting object during project delete action.
     */
    public static void notifyDelete(ItemDO itemDO,
        boolean projectDeleteContext) {
        // On delete, the same object is passed twice as well. Auditing records "$delete" with the
        // object's guid as the old value.
        notifyItemEvent(DELETE, itemDO, itemDO, null, null, AuditChangeStatus.SET, projectDeleteContext);
    }

    /**
     * sends event for updated object
     * @param originalDO Original object values made persistent
     * @param updateDO   Updated object values being made persistent
     */
    public static void notifyUpdate(ItemDO originalDO, ItemDO updateDO) {
        notifyUpdate(originalDO, updateDO, null, null, AuditChangeStatus.SET);
    }
    
    /** sends event for updated object
     * @param originalDO Original object values made persistent
     * @param updateDO   Updated object values being made persistent
     * @param comment    User comment attached with this transaction
     */
    public static void notifyUpdate(ItemDO originalDO, ItemDO updateDO, String comment) {
        notifyUpdate(originalDO, updateDO, comment, null, AuditChangeStatus.SET);
    }

    /** sends event for updated object
     * @param originalDO Original object values made persistent
     * @param updateDO   Updated object values being made persistent
     * @param comment    User comment attached with this transaction
     * @param status     Indicates whether original field values have been overwritten
     */
    public static void notifyUpdate(ItemDO originalDO, ItemDO updateDO, String comment, AuditChangeStatus status) {
        notifyUpdate(originalDO, updateDO, comment, null, status);
    }    
    
    /**
     * sends event for updated object
     * @param originalDO Original object values made persistent
     * @param updateDO   Updated object values being made persistent
     * @param comment    User comment attached with this transaction
     * @param attachments  Attachments attached with this transaction
     */
    public static void notifyUpdate(ItemDO originalDO, ItemDO updateDO, String comment, AttachmentDO[] attachments) {
        notifyUpdate(originalDO, updateDO, comment, attachments, AuditChangeStatus.SET);
    }
    
    /**
     * sends event for updated object
     * @param originalDO Original object values made persistent
     * @param updateDO   Updated object values being made persistent
     * @param comment    User comment attached with this transaction
     * @param attachments  Attachments attached with this transaction
     * @param status     Indicates whether original field values have been overwritten
     */
    public static void notifyUpdate(ItemDO originalDO, ItemDO updateDO, String comment, AttachmentDO[] attachments, AuditChangeStatus status) {
        notifyItemEvent(UPDATE, originalDO, updateDO, comment, attachments, status, false);
    }
    
    /** sends event for changed item folder
     * @param originalDO Original object values made persistent
     * @param updatedDO  Updated object values being made persistent
     */
    public static void notifyMove(ItemDO originalDO, ItemDO updatedDO) {
        // MOVE is audited like UPDATE, as a diff of originalDO against updatedDO.
        notifyItemEvent(MOVE, originalDO, updatedDO, null, null, AuditChangeStatus.SET, false);
    }
    
    /**
     * sends event for cloned item
     * @param originalDO Original object being cloned
     * @param comment    User comment attached with this transaction, includes source and destination folders
     */
    public static void notifyCloned(ItemDO originalDO, String comment) {
        // The comment becomes the new value of the "$cloned" audit entry.
        notifyItemEvent(CLONED, originalDO, originalDO, comment, null, AuditChangeStatus.SET, false);
    }
    
    public static String getEventCategory(ObjectType type) {
        // The result has the form "object.item.<type name>". ITEM_CATEGORY already includes the
        // "object" prefix.
        return ITEM_CATEGORY + '.'  + type.getObjectTypeName();
    }

    @Override
    public boolean isEventOnTemplate() {
        String templatePath = ProjectPath.TEMPLATES_BRANCH.getPathString();
        // This check is to avoid the exception when the event is deleting the
        // root project itself.
        if (!getProjectData().getPath().isRootProject() && templatePath.equals(
            getProjectData().getPath().getParentProjectPath().getProjectPathString())) {
            return true;
        }
        return false;
    }    
}
