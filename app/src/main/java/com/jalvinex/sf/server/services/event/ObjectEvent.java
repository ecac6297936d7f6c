package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditableEvent;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.SfKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Abstract superclass for implementing object Event subclasses
 */
public abstract class ObjectEvent extends Event implements AuditableEvent {

    private static final long serialVersionUID = 3422844242530081021L;

    /** Object event type category.
     * 
     */
    public static final String OBJECT_CATEGORY = "object";

    /**
     * Event Operation code for object creation
     */
    public static final String CREATE = "create";

    /**
     * Event Operation code for object deletion
     */
    public static final String DELETE = "delete";

    /**
     * Event Operation code for object update
     */
    public static final String UPDATE = "update";

    /**
     * Event Operation code for item being moved to another planning folder or moved around within the same planning
     * folder, as a result of DND on the Taskboard or Backlog.
     */
    public static final String MOVE = "move";

    /**
     * Event Operation code for item being re-ordered within its own planning folder as a result of DND on the Taskboard
     * or Backlog.
     */
    public static final String REORDER = "reorder";

    /**
     * Event Operation code for cloned object
     */
    public static final String CLONED = "cloned";

    /**
     * Separator used to join the guids of added attachments into one audit value.
     */
    protected static final String STRING_DELIMITER = new String(new char[] { '\n' });

    private ObjectDO mOriginalDO;

    private ObjectDO mUpdateDO;

    private String mComment;

    private AttachmentDO[] mAttachments;

    private AuditChangeStatus mAuditChangeStatus;

    /** Constructs a new event with no comment or attachments.
     * @param eventCategory Describes the data object type.
     * @param eventOperation Expected event operation
     * @param originalDO Original (pre-update) data object
     * @param updateDO Updated (post-update) data object
     */
    public ObjectEvent(String eventCategory, String eventOperation, ObjectDO originalDO, ObjectDO updateDO) {
        this(eventCategory, eventOperation, originalDO, updateDO, null, null, AuditChangeStatus.SET);
    }

    /** Constructor
     * @param eventCategory Describes the data object type.
     * @param eventOperation Expected event operation
     * @param originalDO Event payload (data object)
     * @param updateDO Updated (post-update) data object
     * @param comment Comment attached with this event. Specify null to attach no comment;
     *        an empty string counts as a comment.
     * @param attachments Attachments attached with this event. Specify null to have no attachments.
     *        Use single-length array if one attachment.
     * @param status Indicates whether changes overwrite at least one original field value.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public ObjectEvent(String eventCategory, String eventOperation, ObjectDO originalDO, ObjectDO updateDO, String comment, AttachmentDO[] attachments, AuditChangeStatus status) {
        super(eventCategory, eventOperation);
        // The original DO is checked before the update DO. Both must be full objects, not light
        // weight ones.
        if (originalDO == null) {
            throw new IllegalArgumentException("Must specify original DO object for ObjectEvent!");
        }
        if (originalDO.getLightWeight()) {
            throw new IllegalArgumentException("Can not use a light weight object");
        }
        mOriginalDO = originalDO;
        mUpdateDO = updateDO;
        // A null update DO means "unchanged", so getUpdateDO() returns the original until
        // setUpdatedDO replaces it.
        if (mUpdateDO == null) {
            mUpdateDO = originalDO;
        } else if (updateDO.getLightWeight()) {
            throw new IllegalArgumentException("Can not use a light weight object");
        }
        mComment = comment;
        mAttachments = attachments;
        mAuditChangeStatus = status;
    }

    /** Returns the type of object being Updated.
     * @return Object Type Identifier
     */
    public ObjectType getObjectType() {
        return mOriginalDO.getType();
    }

    /**
     * @return The data object payload associated with this event.
     */
    public ObjectDO getOriginalDO() {
        return mOriginalDO;
    }

    /**
     * @return The updated data object associated with this event.
     */
    public ObjectDO getUpdateDO() {
        return mUpdateDO;
    }

    /** Returns ID of event payload
     * @return Key of the original object
     */
    @Override
    public ObjectKey getObjectId() {
        return mOriginalDO.getId();
    }

    @Override
    public String getAuditingOperation() {
        return getEventOperation();
    }

    /** Returns any text comment entered in the user interface as part of
     * an update operation.
     * @return Attached Comment
     */
    @Override
    public String getComment() {
        return mComment;
    }

    /** Returns true if text comment is attached as part of an update operation
     * @return True Comment is present
     */
    public boolean hasComment() {
        // An empty string counts as a comment; only null means none.
        return mComment != null;
    }

    /** Returns attachments entered in the user interface as part of
     * an update operation.
     * @return Attached Attachments
     */
    @Override
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public AttachmentDO[] getAttachments() {
        return mAttachments;
    }

    /** Returns true if attachments are attached as part of an update operation
     * @return True Attachments are present
     */
    public boolean hasAttachments() {
        // Null and zero-length arrays both mean no attachments.
        return mAttachments != null && mAttachments.length != 0;
    }

    @Override
    public AuditChangeStatus getAuditChangeStatus() {
        return mAuditChangeStatus;
    }

    /* (non-Javadoc)
     * @see com.jalvinex.sf.server.services.auditing.AuditableEvent#getAuditingChanges()
     */
    @Override
    public Collection getAuditingChanges() {
        Collection auditChangeList = null;
        String operation = getEventOperation();
        // The auditing property type is looked up by type name plus "Key". For example, a type
        // named "Document" gives "DocumentKey".
        String objTypeName = getObjectType().getObjectTypeName() + "Key";

        // Only UPDATE and MOVE produce a field diff. Other operations, such as REORDER, leave the
        // list null unless attachments follow. In that case this method returns null.
        if (operation.equals(ObjectEvent.UPDATE) || operation.equals(ObjectEvent.MOVE)) {
            auditChangeList = this.mOriginalDO.auditableChanges(mUpdateDO);
        } else if (operation.equals(ObjectEvent.CREATE)) {
            auditChangeList = new ArrayList();
            auditChangeList.add(new AuditChange("$create", AuditingPropertyType.lookup(objTypeName), null,
                    this.getObjectId().getGuid()));
        } else if (operation.equals(ObjectEvent.DELETE)) {
            auditChangeList = new ArrayList();
            auditChangeList.add(new AuditChange("$delete", AuditingPropertyType.lookup(objTypeName), this
                    .getObjectId().getGuid(), null));
        } else if (CLONED.equals(operation)) {
            auditChangeList = new ArrayList();
            auditChangeList.add(new AuditChange("$cloned", AuditingPropertyType.STRING, null, this.mComment));
        }

        // Handle attachments last
        if (mAttachments != null && mAttachments.length != 0) {
            if (auditChangeList == null) {
                auditChangeList = new ArrayList();
            }
            String[] attachmentsAdded = new String[mAttachments.length];
            boolean isAttachmentDeleted = false;

            // The array keeps the same indexes as mAttachments. Slots for deleted attachments stay
            // null.
            for (int i = 0; i < mAttachments.length; i++) {
                AttachmentDO attachmentData = mAttachments[i];
                if (attachmentData.getDeleted()) {
                    isAttachmentDeleted = true;
                    auditChangeList.add(new AuditChange("$delete_attachment", AuditingPropertyType.lookup(objTypeName),
                            attachmentData.getFileName(), null));
                } else {
                    attachmentsAdded[i] = attachmentData.getId().getGuid();
                }
            }
            // If even one attachment in the array is deleted, no "$add_attachment" entry is
            // written at all. This holds even for the non-deleted attachments.
            if (!isAttachmentDeleted) {
                auditChangeList.add(new AuditChange("$add_attachment", AuditingPropertyType.STRINGARRAY, null,
                        StringUtil.join(attachmentsAdded, STRING_DELIMITER)));
            }
        }

        return auditChangeList;
    }

    /**
     * A generic ObjEvent is never an event on template. This method should be
     * overridden on the subclass if there exists any event, which is supposed to
     * be recognized as event on a template object.
     * 
     * @return True - if the event is recieved as event on a template. False - If the event is an event on
     *         actual object Default false.
     */
    @Override
    public boolean isEventOnTemplate() {
        return false;
    }

    /** Event keys are the Objects they represent
     * @return Object of object being modified
     */
    @Override
    public SfKey getKey() {
        // The event key is the same as getObjectId(), the original DO's id.
        return mOriginalDO.getId();
    }

    /** Used to update the event to reflect actual changes.
     * @param o The updated data object
     * @return The immediately preceding mUpdated object
     */
    public ObjectDO setUpdatedDO(ObjectDO o) {
        // Accepts any value, including null. The previous update DO is returned to the caller.
        ObjectDO old = mUpdateDO;
        mUpdateDO = o;
        return old;
    }

}
