package com.jalvinex.sf.client.apps.sfmain.api;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Queue;

import javax.servlet.http.HttpServletRequest;

/**
 * Serves an item or folder as a brace-wrapped object literal. Subclasses override the fetch, the
 * path and the view output for their own types.
 */
public class ObjectApiResource extends AbstractApiResource {

    // Object-specific operations

    /**
     * Return the "view" operation for this object's type.
     */
    @Override
    public Operation getViewOperation() {
        // The operation is looked up by name on the object's own type, so that type must define
        // "view.view".
        return getObjectDO().getType().findOperationByName("view.view");
    }

    /**
     * Return the "edit" operation for this object's type.
     */
    @Override
    public Operation getEditOperation() {
        return getObjectDO().getType().findOperationByName("edit.edit");
    }

    /**
     * Return the path.
     */
    @Override
    public Path getPath() {
        // Only items and folders carry a path here; any other object type yields null.
        ObjectDO objectDO = getObjectDO();
        if (objectDO instanceof ItemDO) {
            return ((ItemDO) objectDO).getPath();
        } else if (objectDO instanceof FolderDO) {
            return ((FolderDO) objectDO).getPath();
        }
        return null;
    }

    /**
     * Convert the result to JSON.
     */
    @Override
    public String toJSON() {
        // The braces are appended even when the resource is invalid, so an invalid request still
        // returns "{}".
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        if (!isInvalid()) {
            // Op type 1 is view. When commands are pending, the first queued word selects a
            // sub-resource. Op type 2 emits the edit output. Any other type marks the resource
            // invalid, and the reply stays "{}".
            switch (getOpType()) {
                case 1:
                    Queue<String> cmdQueue = getCmdQueue();
                    if (!cmdQueue.isEmpty()) {
                        // poll() removes the action name before the call, so the handler sees only
                        // the words after it. For example, "fields","priority" leaves just
                        // "priority" in the queue.
                        handleResourceAction(buf, cmdQueue.poll(), cmdQueue);
                    } else {
                        convertToViewJSON(buf);
                    }
                    break;

                case 2:
                    convertToEditJSON(buf);
                    break;

                default:
                    markAsInvalid();
                    break;
            }
        }
        buf.append("}");
        return buf.toString();
    }

    @Override
    protected boolean isSupportedOperationType(int opType) {
        // Of all op types, only view (1) is reported as supported by this class.
        switch (opType) {
            case 1:
                return true;

            default:
                return false;
        }
    }

    @Override
    protected ObjectDO retrieveDataObject(UserSessionKey sessionKey, ObjectKey objectKey) {
        try {
            // Keys other than ItemKey or FolderKey return null without marking the resource
            // invalid. A missing object also returns null but marks it invalid.
            if (objectKey instanceof ItemKey) {
                return getCoreService().getItemData(((ItemKey) objectKey), sessionKey);
            } else if (objectKey instanceof FolderKey) {
                return getCoreService().getFolderData(((FolderKey) objectKey), sessionKey);
            }
        } catch (NoSuchObjectException nse) {
            markAsInvalid();
        }
        return null;
    }

    /**
     * Handles a view request.
     *
     * @param request http request
     * @param sessionKey user session key
     * @param objectKey key of the viewed object
     * @param cmdQueue input data values
     */
    @Override
    protected void handleView(HttpServletRequest request, UserSessionKey sessionKey,
                              ObjectKey objectKey, Queue<String> cmdQueue)
    {
        // reserved for subclasses
    }

    /**
     * Handles an edit request.
     *
     * @param request http request
     * @param sessionKey user session key
     * @param objectKey save updated values into this object key
     * @param cmdQueue input data values
     * @throws NoSuchObjectException thrown when the object was not found
     */
    @Override
    protected void handleEdit(HttpServletRequest request, UserSessionKey sessionKey,
                              ObjectKey objectKey, Queue<String> cmdQueue)
            throws NoSuchObjectException
    {
        // reserved for subclasses
    }

    /**
     * Convert the result of the view operation into JSON.
     *
     * @param buf data is appended to this buffer
     */
    @Override
    protected void convertToViewJSON(StringBuffer buf) {
        ObjectDO objectDO = getObjectDO();
        // The first field has no leading separator because toJSON has just written "{". Every
        // later field, here and in subclasses, must start with ",\n".
        buf.append("id:'").append(objectDO.getId().getGuid()).append("'");
        buf.append(",\n").append("type:'").append(js(objectDO.getType().getObjectTypeName())).append("'");
        buf.append(",\n").append("created_by:'");
        buf.append(js(objectDO.getCreatedBy())).append("'");
        buf.append(",\n").append("created_date:'");
        buf.append(js(ApiConstants.FORMATTER.format(objectDO.getCreatedDate()))).append("'");
        buf.append(",\n").append("last_modified_by:'");
        buf.append(js(objectDO.getLastModifiedBy())).append("'");
        buf.append(",\n").append("last_modified_date:'");
        buf.append(js(ApiConstants.FORMATTER.format(objectDO.getLastModifiedDate()))).append("'");
        buf.append(",\n").append("version:'").append(objectDO.getVersion()).append("'");
        // Items add title, name, project and folder. Folders add title, description, project,
        // parent folder and contained type.
        if (objectDO instanceof ItemDO) {
            ItemDO itemDO = (ItemDO) objectDO;
            buf.append(",\n").append("title:'").append(js(itemDO.getTitle())).append("'");
            buf.append(",\n").append("name:'").append(js(itemDO.getName())).append("'");
            buf.append(",\n").append("project_id:'").append(itemDO.getProjectId().getGuid()).append("'");
            buf.append(",\n").append("folder_id:'").append(itemDO.getFolderId().getGuid()).append("'");
        } else if (objectDO instanceof FolderDO) {
            FolderDO folderDO = (FolderDO) objectDO;
            buf.append(",\n").append("title:'").append(js(folderDO.getTitle())).append("'");
            buf.append(",\n").append("description:'").append(js(folderDO.getDescription())).append("'");
            buf.append(",\n").append("project_id:'").append(folderDO.getProjectId().getGuid()).append("'");
            buf.append(",\n").append("parent_folder_id:'");
            buf.append(folderDO.getParentFolderId().getGuid()).append("'");
            buf.append(",\n").append("contained_type:'");
            buf.append(js(folderDO.getContainedType().getObjectTypeName())).append("'");
        }
    }

    /**
     * Only "associations" is handled here; any other action leaves buf untouched.
     */
    protected void handleResourceAction(StringBuffer buf, String resourceAction, Queue<String> cmdQueue) {
        if ("associations".equals(resourceAction)) {
            try {
                // The relationship lookup runs before anything is appended, so if it throws, the
                // reply stays "{}".
                handleAssociations(buf);
            } catch (NoSuchObjectException e) {
                // ignored
            }
        }
    }

    /**
     * Convert the result of the edit operation into JSON.
     *
     * @param buf data is appended to this buffer
     */
    @Override
    protected void convertToEditJSON(StringBuffer buf) {
        // reserved for subclasses
    }

    /**
     * Fills the array with the associations to the current object.
     *
     * @param buf where to return the associations
     * @throws NoSuchObjectException thrown when the object was not found
     */
    private void handleAssociations(StringBuffer buf)
            throws NoSuchObjectException {
        // Each relationship row may have this object at either end. The entry reports the other
        // end: a row from A to B listed for B yields A's GUID.
        ObjectKey objectKey = getObjectDO().getId();
        GenericRelationshipList relationshipList =
                ServiceUtil.getRelationshipService().listGenericRelationships(objectKey, getSessionKey());
        buf.append("objectId:'").append(objectKey.getGuid()).append("'");
        buf.append(", associations:[");
        for (int i = 0; i < relationshipList.size(); i++) {
            GenericRelationshipRow relationshipRow = (GenericRelationshipRow) relationshipList.get(i);
            // A comma goes before every entry but the first, so an object without relationships
            // gives associations:[].
            if (i != 0) {
                buf.append(", ");
            }
            buf.append("{").append("objectId:'");
            // Determines the object to return
            if (objectKey.equals(relationshipRow.getOriginId())) {
                buf.append(relationshipRow.getTargetId().getGuid()).append("'");
            } else if (objectKey.equals(relationshipRow.getTargetId())) {
                buf.append(relationshipRow.getOriginId().getGuid()).append("'");
            }
            buf.append(", ").append("description:'");
            // The forward description is used whichever end this object is on.
            buf.append(js(relationshipRow.getForwardDescription())).append("'");
            buf.append(", ").append("created_by:'").append(js(relationshipRow.getCreatedBy())).append("'");
            buf.append(", ").append("created_date:'");
            buf.append(js(ApiConstants.FORMATTER.format(relationshipRow.getDateCreated()))).append("'");
            buf.append("}");
        }
        buf.append("]");
    }
}
