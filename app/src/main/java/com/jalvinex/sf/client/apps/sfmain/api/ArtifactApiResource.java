/*
 * Serves API requests on one tracker artifact. It loads the artifact through the tracker service
 * and writes it as single-quoted JavaScript object text. It also checks edit parameters, applies
 * them and saves, and answers sub-actions: comments, assignable users, statuses, flex fields and
 * dependencies. The overridden hooks share the artifact returned by getObjectDO. handleEdit sets
 * mSaved and convertToEditJSON reads it, so the edit answer reports success only after handleEdit
 * has run on the same instance and stored the artifact.
 */
package com.jalvinex.sf.client.apps.sfmain.api;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.services.comment.CommentRow;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.tracker.TrackerConstants;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import javax.servlet.http.HttpServletRequest;

/**
 * API Requests to tracker artifacts are handled by this resource class.
 */
public class ArtifactApiResource  extends ObjectApiResource {
    
    // Class variables -----------------------------------------------------

    private static final Logger smLogger = Logger.getLogger( ArtifactApiResource.class );

    /**
     * Action names are matched against resourceAction in handleResourceAction with String.equals,
     * so the match is exact and case-sensitive.
     */
    private static final String OBJECT_ACTION_COMMENTS = "comments";
    private static final String OBJECT_ACTION_DEPENDENCIES = "dependencies";
    private static final String OBJECT_ACTION_ASSIGNEDTO = "assignedTo";
    private static final String OBJECT_ACTION_STATUSUS = "statuses";
    private static final String OBJECT_ACTION_FIELDS = "fields";

    // Instance variables --------------------------------------------------

    private TrackerService mTrackerApp;
    /**
     * Supplies the allowed values for status, group, customer and category, and the display type
     * of each flex field.
     */
    private FieldService fieldService;
    // Set once handleEdit has stored the artifact; only then does the edit answer report success.
    private boolean mSaved;

    // Construct / Destroy -------------------------------------------------

    /**
     * Instantiate the services referenced by this object.
     */
    public ArtifactApiResource() {
        // Both services are fetched once per instance and reused by every call this resource
        // makes.
        mTrackerApp = ServiceUtil.getTrackerService();
        fieldService = ServiceUtil.getFieldService();
    }

    @Override
    public Operation getViewOperation() {
        return ArtifactType.CATEGORY_VIEW.VIEW;
    }

    @Override
    public Operation getEditOperation() {
        return ArtifactType.CATEGORY_EDIT.EDIT;
    }
    
    @Override
    public Path getPath() {
        // The cast holds only while getObjectDO returns the ArtifactDO loaded by
        // retrieveDataObject.
        ArtifactDO objectDO = (ArtifactDO)getObjectDO();
        return objectDO.getPath();
    }

    @Override
    protected boolean isSupportedOperationType( int opType ) {
        // 1 = view, 2 = edit
        return (opType == 1) || (opType == 2);
    }

    @Override
    protected ObjectDO retrieveDataObject( UserSessionKey sessionKey, ObjectKey objectKey ) {
        try {
            // The session key is wrapped in a one-element array, the form every service call in
            // this class uses.
            return mTrackerApp.getArtifactData( (ArtifactKey)objectKey, new UserSessionKey[] {sessionKey} );
        } catch ( NoSuchObjectException noObjectExc ) {
            // A missing artifact is not thrown upward: the resource is marked invalid and null is
            // returned, so callers must handle a null data object.
            markAsInvalid();
            return null;
        }
    }
    
    @Override
    protected void handleEdit(HttpServletRequest request, UserSessionKey sessionKey, ObjectKey objectKey, Queue<String> cmdQueue) throws NoSuchObjectException {
        // Every parameter is optional, and null means that property is left unchanged.
        String priority = request.getParameter("priority");
        String comment = request.getParameter("comment");
        String title = request.getParameter("title");
        String description = request.getParameter("description");
        String assignedToUsername = request.getParameter("assignedTo");
        String status = request.getParameter("status");
        String group = request.getParameter("group");
        String customer = request.getParameter("customer");
        String category = request.getParameter("category");
        String estimatedEffort = request.getParameter("estimatedEffort");
        String actualEffort = request.getParameter("actualEffort");

        // Setters change this in-memory artifact in place. Nothing is stored until
        // setArtifactDataWithAttachments, so a later failed check leaves earlier changes on the
        // object but unsaved.
        ArtifactDO artifactDO = (ArtifactDO)getObjectDO();
        // goodEdit gates each step in turn: priority, title, description, assignee, status, group,
        // customer, category, the two efforts, then flex fields. The first invalid value skips all
        // later steps and the save.
        boolean goodEdit = true;
        
        // Give up if the priority is not a known value
        if (goodEdit && priority != null) {
            // goodEdit is cleared so that only a match in PRIORITY_ARRAY restores it. "3" is
            // applied only if 3 is in the array, while "high" or "" throws NumberFormatException
            // and the edit is rejected.
            goodEdit = false;
            try {
                int priorityVal = Integer.valueOf(priority);
                for (int i=0; i<TrackerConstants.PRIORITY_ARRAY.length; i++) {
                    int prio = TrackerConstants.PRIORITY_ARRAY[i];
                    if (prio == priorityVal) {
                        artifactDO.setPriority(prio);
                        goodEdit = true;
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                // goodEdit stays false
            }
        }
        if (goodEdit && title != null) {
            // Title and description are taken as given, with no check on content or length.
            artifactDO.setTitle(title);
        }
        if (goodEdit && description != null) {
            artifactDO.setDescription(description);
        }
        // When the requested assignee equals the current one, the permission lookup and the setter
        // are both skipped.
        if (goodEdit && assignedToUsername != null && !assignedToUsername.equals(artifactDO.getAssignedTo())) {
            // "nobody" is accepted directly, without checking it against the user list.
            if (!"nobody".equals(assignedToUsername)) {
                goodEdit = false;
                // Same permission query as handleAssignedTo, so the users offered by the
                // assignedTo action are exactly the usernames accepted here. The match is exact
                // and case-sensitive.
                UserList<UserRow> membersList = getAccessControlService().listUsersWithPermissionOnObject( 
                        objectKey, ArtifactType.CATEGORY_EDIT.EDIT, false, false, true, true, true, true,
                        new UserSessionKey[] { sessionKey } );
                for (UserRow userRow:membersList) {
                    if (userRow.getUsername().equals(assignedToUsername)) {
                        artifactDO.setAssignedTo(assignedToUsername);
                        goodEdit = true;
                        break;
                    }
                }
            } else {
                artifactDO.setAssignedTo("nobody");
            }
        }
        if (goodEdit && status != null) {
            goodEdit = false;
            // Status must equal one of the values of the artifact's "status" field. Its class is
            // copied from the same matched value, so status and statusClass stay paired.
            FieldDO statusFieldDO = fieldService.getFieldData(artifactDO.getFolderId(), "status", new UserSessionKey[]{sessionKey});
            FieldValueDO[] statusValues = statusFieldDO.getFieldValues();
            for (FieldValueDO statusValue : statusValues) {
                if (statusValue.getValue().equals(status)) {
                    artifactDO.setStatus(statusValue.getValue());
                    artifactDO.setStatusClass(statusValue.getValueClass());
                    goodEdit = true;
                    break;
                }
            }
        }
        if (goodEdit && group != null) {
            // Same pattern as status: the group must exactly equal one of the listed values of the
            // "group" field, or the edit is rejected.
            goodEdit = false;
            FieldDO fieldDO = fieldService.getFieldData(artifactDO.getFolderId(), "group", new UserSessionKey[]{sessionKey});
            FieldValueDO[] fieldValueDOs = fieldDO.getFieldValues();
            for (FieldValueDO fieldValueDO : fieldValueDOs) {
                if (fieldValueDO.getValue().equals(group)) {
                    artifactDO.setGroup(fieldValueDO.getValue());
                    goodEdit = true;
                    break;
                }
            }
        }
        if (goodEdit && customer != null) {
            // Customer is checked against the "customer" field's values, the same way as group.
            goodEdit = false;
            FieldDO fieldDO = fieldService.getFieldData(artifactDO.getFolderId(), "customer", new UserSessionKey[]{sessionKey});
            FieldValueDO[] fieldValueDOs = fieldDO.getFieldValues();
            for (FieldValueDO fieldValueDO : fieldValueDOs) {
                if (fieldValueDO.getValue().equals(customer)) {
                    artifactDO.setCustomer(fieldValueDO.getValue());
                    goodEdit = true;
                    break;
                }
            }
        }
        if (goodEdit && category != null) {
            // Category is checked against the "category" field's values, the same way as group.
            goodEdit = false;
            FieldDO fieldDO = fieldService.getFieldData(artifactDO.getFolderId(), "category", new UserSessionKey[]{sessionKey});
            FieldValueDO[] fieldValueDOs = fieldDO.getFieldValues();
            for (FieldValueDO fieldValueDO : fieldValueDOs) {
                if (fieldValueDO.getValue().equals(category)) {
                    artifactDO.setCategory(fieldValueDO.getValue());
                    goodEdit = true;
                    break;
                }
            }
        }
        // Effort must parse as an int. "2.5" or "" rejects the whole edit, but there is no range
        // check, so "-4" is accepted.
        if (goodEdit && estimatedEffort != null) {
            try {
                int estimatedEffortVal = Integer.valueOf(estimatedEffort);
                artifactDO.setEstimatedEffort(estimatedEffortVal);
            } catch (NumberFormatException e) {
                goodEdit = false;
            }
        }
        if (goodEdit && actualEffort != null) {
            try {
                int actualEffortVal = Integer.valueOf(actualEffort);
                artifactDO.setActualEffort(actualEffortVal);
            } catch (NumberFormatException e) {
                goodEdit = false;
            }
        }
        if (goodEdit) {
            // Flex fields are read only after all fixed fields have passed. The tracker's field
            // map, not the request, decides which parameter names are looked at.
            Map fieldsMap = mTrackerApp.getFlexFieldMap((TrackerKey)artifactDO.getFolderId(), new UserSessionKey[]{sessionKey});
            ValueMap flexFields = artifactDO.getFlexFields();
            for (Iterator it = fieldsMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                String fieldName = (String) entry.getKey();
                FieldDO fieldDO = (FieldDO) entry.getValue();
                // only enabled dropdown and text flex fields are updated
                if (!fieldDO.getIsDisabled() && (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType())
                        || FieldDisplayType.TEXT.equals(fieldDO.getFieldDisplayType()))) {
                    // The parameter name is built as fields[name], for example fields[Severity]. A
                    // missing parameter leaves that field unchanged, and a value given for a
                    // dropdown is not checked against its options.
                    String fieldValue = request.getParameter("fields[" + fieldName + "]");
                    if (fieldValue != null) {
                        flexFields.putValue(fieldName, fieldValue);
                    }
                }
            }
            // The comment parameter is passed with the save and may be null. A failed save is
            // logged at debug level and leaves mSaved false, so the answer reports no success.
            try {
                // One call stores all the setter changes and flex values together with the
                // comment.
                mTrackerApp.setArtifactDataWithAttachments(artifactDO, comment, null, new UserSessionKey[]{sessionKey});
                mSaved = true;
            } catch (Exception e) {
                if (smLogger.isDebugEnabled()) {
                    // Only the artifact's guid is logged; the exception itself is dropped.
                    smLogger.debug("failed to edit: " + objectKey.getGuid());
                }
            }
        }
    }
    
    @Override
    protected void convertToViewJSON(StringBuffer buf) {
        // The base class writes its properties first. Each addition below begins with ",\n", which
        // relies on super having written at least one property.
        super.convertToViewJSON(buf);
        ArtifactDO objectDO = (ArtifactDO)getObjectDO();
        // Strings go through js() before being placed in single quotes. The numeric priority and
        // efforts are appended directly but still quoted, so the client gets strings such as
        // priority:'3'.
        buf.append( ",\n" ).append("description:'")
                .append(js(objectDO.getDescription())).append("'");
        buf.append( ",\n" ).append("status:'")
                .append(js(objectDO.getStatus())).append("'");
        buf.append( ",\n" ).append("statusClass:'")
                .append(js(objectDO.getStatusClass())).append("'");
        buf.append( ",\n" ).append("priority:'")
                .append(objectDO.getPriority()).append("'");
        buf.append( ",\n" ).append("assignedTo:'")
                .append(js(objectDO.getAssignedTo())).append("'");
        buf.append( ",\n" ).append("category:'")
                .append(js(objectDO.getCategory())).append("'");
        buf.append( ",\n" ).append("group:'")
                .append(js(objectDO.getGroup())).append("'");
        buf.append( ",\n" ).append("customer:'")
                .append(js(objectDO.getCustomer())).append("'");
        buf.append( ",\n" ).append("estimatedEffort:'")
                .append(objectDO.getEstimatedEffort()).append("'");
        buf.append( ",\n" ).append("actualEffort:'")
                .append(objectDO.getActualEffort()).append("'");
        {
            // Only dropdown and text flex fields are written here, matching the kinds handleEdit
            // accepts. This side does not filter out disabled fields.
            ValueMap flexFields = objectDO.getFlexFields();
            buf.append(",\n").append("fields:{");
            boolean appendedValue = false;
            for (Iterator it = flexFields.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                String fieldName = (String) entry.getKey();
                try {
                    // Each entry costs one field-service lookup to learn its display type.
                    FieldDO fieldDO = fieldService.getFieldData(objectDO.getFolderId(), fieldName, new UserSessionKey[]{getSessionKey()});
                    if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType())
                            || FieldDisplayType.TEXT.equals(fieldDO.getFieldDisplayType())) {
                        // appendedValue puts commas only between written entries, so skipped
                        // fields leave no stray comma. An empty map gives fields:{}.
                        if (appendedValue) {
                            buf.append(",");
                        }
                        // Each stored flex value is a String array, and only its first element is
                        // shown. A null value is sent as an empty string.
                        String fieldValue = ((String[]) entry.getValue())[0];
                        if (fieldValue == null) {
                            fieldValue = "";
                        }
                        buf.append("'").append(js(fieldName)).append("':'").append(js(fieldValue)).append("'");
                        appendedValue = true;
                    }
                } catch (NoSuchObjectException nsfe) {
                    // fields that cannot be looked up are skipped
                }
            }
            buf.append("}");
        }
    }

    
    
    @Override
    protected void handleResourceAction( StringBuffer buf, String resourceAction, Queue<String> cmdQueue ) {
        try {
            // The superclass handles the action first. The names below add artifact-specific
            // actions, and any other name not answered by the superclass marks the resource invalid.
            int lengthBeforeBase = buf.length();
            // The buffer length is taken before super runs so the final branch can tell whether
            // super wrote anything for this action.
            super.handleResourceAction( buf, resourceAction, cmdQueue );
            if (OBJECT_ACTION_FIELDS.equals(resourceAction)) {
                // Flex fields and statuses are delegated to TrackerApiResource's static helpers,
                // using the artifact's folder id as the tracker key.
                TrackerKey trackerKey = (TrackerKey) ((ArtifactDO) getObjectDO()).getFolderId();
                TrackerApiResource.handleFlexFields(buf, getSessionKey(), trackerKey, cmdQueue);
            } else if (OBJECT_ACTION_COMMENTS.equals(resourceAction)) {
                handleComments(buf);
            } else if (OBJECT_ACTION_ASSIGNEDTO.equals(resourceAction)) {
                handleAssignedTo(buf);
            } else if (OBJECT_ACTION_STATUSUS.equals(resourceAction)) {
                TrackerKey trackerKey = (TrackerKey) ((ArtifactDO) getObjectDO()).getFolderId();
                TrackerApiResource.handleStatuses(buf, getSessionKey(), trackerKey);
            } else if (OBJECT_ACTION_DEPENDENCIES.equals(resourceAction)) {
                handleDependencies(buf);
            } else if (buf.length() == lengthBeforeBase) {
                markAsInvalid();
            }
        } catch ( NoSuchRelationshipException nsrExc ) {
            // Either lookup failure marks the resource invalid. Any text already written to buf is
            // left in place.
            markAsInvalid();
        } catch (NoSuchObjectException nsoExc) {
            markAsInvalid();
        }
    }

    @Override
    protected void convertToEditJSON( StringBuffer buf ) {
        // SUCCESS is written only when handleEdit stored the artifact. Otherwise nothing is
        // appended and the edit answer body stays empty.
        if (mSaved) {
            buf.append("code:'SUCCESS'");
        }
	}

	private void handleComments( StringBuffer buf ) {
        // Comments are listed for the artifact's own id with the current session's key.
        ObjectKey objectKey = getObjectDO().getId();
        
        CommentList commentList = ServiceUtil.getCommentService().listComments( objectKey,
                new UserSessionKey[] { getSessionKey() } );

        buf.append( "objectId:'").append( objectKey.getGuid() ).append("'");
        buf.append( ", comments:[" );

        // A comma goes before every entry except the first, so an empty list gives comments:[].
        for ( int ii = 0; ii < commentList.size(); ii++ ) { 
            CommentRow commentRow = (CommentRow)commentList.get( ii );
            
            if ( ii != 0 ) {
                buf.append( ", " );
            }
            buf.append( "{" ).append( "comment:'" ).append( js( commentRow.getDescription() ) ).append( "'" );
            buf.append( ", " ).append( "created_by:'" ).append( js( commentRow.getCreatedBy() ) ).append( "'" );
            // The creation date is formatted with ApiConstants.FORMATTER and then escaped like the
            // other strings.
            buf.append( ", " ).append( "created_date:'" ).append( js( ApiConstants.FORMATTER.format( commentRow.getDateCreated() ) ) ).append( "'" );
            buf.append( "}" );
        }

        buf.append( "]" );
    }

    private void handleAssignedTo( StringBuffer buf ) throws NoSuchObjectException {
        ObjectKey objectKey = getObjectDO().getId();
    
        // Same permission query as the assignee check in handleEdit, so this list is the set of
        // usernames that edit will accept.
        UserList membersList = getAccessControlService().listUsersWithPermissionOnObject( 
                objectKey, ArtifactType.CATEGORY_EDIT.EDIT, false, false, true, true, true, true,
                new UserSessionKey[] { getSessionKey() } );

        buf.append("objectId:'").append(objectKey.getGuid()).append("'");
        buf.append(", users:[");
        for (int ii = 0; ii < membersList.size(); ii++) {
            UserRow userRow = (UserRow)membersList.get(ii);
            if (ii != 0) {
                buf.append(", ");
            }
            buf.append("{").append("username:'");
            buf.append(js(userRow.getUsername())).append("'");
            buf.append(", ").append("fullname:'");
            buf.append(js(userRow.getFullName())).append("'");
            buf.append("}");
        }
        buf.append("]");
    }

    private void handleDependencies( StringBuffer buf ) throws NoSuchObjectException, NoSuchRelationshipException {
        ObjectKey objectKey = getObjectDO().getId();

        buf.append( "objectId:'").append( objectKey.getGuid() ).append("'");
        buf.append( ", dependencies:{" );

        // A key that is not an ArtifactKey gives an empty dependencies:{} object.
        if ( objectKey instanceof ArtifactKey ) {
            ArtifactKey artifactKey = (ArtifactKey)objectKey;
            ArtifactDependencyList parentList = mTrackerApp.getParentDependencyList( artifactKey, false,
                    new UserSessionKey[] { getSessionKey() } );
            for ( int ii = 0; ii < parentList.size(); ii++ ) { 
                ArtifactDependencyRow relationshipRow = (ArtifactDependencyRow)parentList.get( ii );

                // The "parents:[" key is opened at the first row only, so an empty parent list
                // writes no parents key at all.
                if ( ii == 0 ) {
                    buf.append( "parents:[" );
                } else {
                    buf.append( ", " );
                }
                buf.append( "{" ).append( "objectId:'" );
                buf.append( relationshipRow.getOriginId().getGuid() ).append( "'" );
                buf.append( ", " ).append( "objectTitle:'" );
                buf.append( js( relationshipRow.getOriginTitle() ) ).append( "'" );
                buf.append( ", " ).append( "objectStatus:'" );
                buf.append( js( relationshipRow.getOriginStatus() ) ).append( "'" );
                buf.append( ", " ).append( "objectStatusClass:'" );
                buf.append( js( relationshipRow.getOriginStatusClass() ) ).append( "'" );
                buf.append( ", " ).append( "comment:'" );
                // Parent entries also take the forward description, the same getter the child
                // entries use.
                buf.append( js( relationshipRow.getForwardDescription() ) ).append( "'" );
                buf.append( "}" );
            }

            ArtifactDependencyList childList = mTrackerApp.getChildDependencyList( artifactKey, false, false,
                    new UserSessionKey[] { getSessionKey() } );
            
            // The parents array is closed only if it was opened, and the comma is added only when
            // children follow. With 2 parents and 0 children the result is {parents:[..]}; with 0
            // parents and 1 child it is {children:[..]}.
            if ( (parentList.size() > 0) ) {
                buf.append("]");
                if ( (childList.size() > 0) ) {
                    buf.append(",");
                }
            }
            
            for ( int ii = 0; ii < childList.size(); ii++ ) { 
                ArtifactDependencyRow relationshipRow = (ArtifactDependencyRow)childList.get( ii );
            
                if ( ii == 0 ) {
                    // Like parents, the children key is written only when the child list has at
                    // least one row.
                    buf.append( "children:[" );
                } else {
                    buf.append( ", " );
                }
                buf.append( "{" ).append( "objectId:'" );
                buf.append( relationshipRow.getTargetId().getGuid() ).append( "'" );
                buf.append( ", " ).append( "objectTitle:'" );
                buf.append( js( relationshipRow.getTargetTitle() ) ).append( "'" );
                buf.append( ", " ).append( "objectStatus:'" );
                buf.append( js( relationshipRow.getTargetStatus() ) ).append( "'" );
                buf.append( ", " ).append( "objectStatusClass:'" );
                buf.append( js( relationshipRow.getTargetStatusClass() ) ).append( "'" );
                buf.append( ", " ).append( "comment:'" );
                buf.append( js( relationshipRow.getForwardDescription() ) ).append( "'" );
                buf.append( "}" );
            }

            // Closes the children array only when it was opened above.
            if ( (childList.size() > 0) ) {
                buf.append("]");
            }
        }

        // Closes the dependencies object in every case, including the non-artifact case.
        buf.append( "}" );
    }
    
}
