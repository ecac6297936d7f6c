/*
 * Serves a small read and edit API over paths of the form go/<id>[/<action>[/<field>]]. process()
 * parses the path, resolves the object, checks permissions and, for an edit, applies request
 * parameters to an artifact and saves it. toJSON() then renders the outcome as a JavaScript object
 * literal. The two calls share state held in instance fields: the resolved key and data object,
 * the chosen action and field name, the operation type, the permission flags and mIsInvalid.
 * process must run before toJSON, because only process fetches the services and loads mObjectDO;
 * rejected or failed steps set mIsInvalid, which makes toJSON return {}.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.sfmain.api.ApiConstants;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.services.comment.CommentRow;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.tracker.TrackerConstants;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;
import com.jalvinex.sf.server.types.VersionedObject;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Each instance serves one request: process writes the fields and toJSON reads them, and nothing
 * resets them between calls.
 */
public class ApiCall {

    private static final Logger smLogger = Logger.getLogger(ApiAction.class);
    private static final String LOG_PREFIX = "[API] ";
    /**
     * Shared formatter used for every date written to the output: comment, association, creation
     * and modification dates.
     */
    private static final DateFormat FORMATTER = ApiConstants.FORMATTER;

    /**
     * Action names as they appear in the third path segment; associations is accepted for any
     * object, the others only for artifacts through ARTIFACT_SUPPORTED_ACTIONS.
     */
    private static final String OBJECT_ACTION_ASSOCIATIONS = "associations";
    private static final String OBJECT_ACTION_COMMENTS = "comments";
    private static final String OBJECT_ACTION_DEPENDENCIES = "dependencies";
    private static final String OBJECT_ACTION_ASSIGNEDTO = "assignedTo";
    private static final String OBJECT_ACTION_STATUSUS = "statuses";
    private static final String OBJECT_ACTION_FIELDS = "fields";
    /**
     * Actions allowed only when the resolved key is an ArtifactKey; filled once in the static
     * block below and only read afterwards.
     */
    private static final Set<String> ARTIFACT_SUPPORTED_ACTIONS = new HashSet<String>();

    static {
        ARTIFACT_SUPPORTED_ACTIONS.add(OBJECT_ACTION_COMMENTS);
        ARTIFACT_SUPPORTED_ACTIONS.add(OBJECT_ACTION_DEPENDENCIES);
        ARTIFACT_SUPPORTED_ACTIONS.add(OBJECT_ACTION_ASSIGNEDTO);
        ARTIFACT_SUPPORTED_ACTIONS.add(OBJECT_ACTION_STATUSUS);
        ARTIFACT_SUPPORTED_ACTIONS.add(OBJECT_ACTION_FIELDS);
    }

    /**
     * Service handles are looked up in process(), not in the constructor, so they stay null until
     * process has run.
     */
    private FieldService fieldService;
    private TrackerService mTrackerApp;
    private UserSessionKey mSessionKey;
    private HttpServletRequest mRequest;

    /**
     * Path after the API prefix, split on '/' in process; for example go/X/fields/F.
     */
    private String mPathInfo;

    /**
     * Resolved in process from the second path segment; every later lookup, permission check and
     * output uses this key.
     */
    private ObjectKey mObjectKey = null;
    /**
     * Loaded by retrieveDataObjectAndVerifyPermissions; its concrete type (artifact, item, folder
     * or project) selects the renderer in toJSON.
     */
    private ObjectDO mObjectDO = null;
    private UserDO mCurrentUserDO;

    /**
     * Both flags start false and become true only from hasPermission results; the edit flag is
     * evaluated only for artifacts during an edit.
     */
    private boolean mHasObjectViewPerm = false;
    private boolean mHasObjectEditPerm = false;

    /**
     * OPERATION_INVALID remains for HTTP methods other than GET, and for a POST without
     * submit=edit; process marks such calls invalid.
     */
    private static final int OPERATION_INVALID = 0;
    private static final int OPERATION_VIEW = 1;
    private static final int OPERATION_EDIT = 2;

    private int mOperationType = OPERATION_INVALID;
    /**
     * Once true, toJSON emits only {} whatever the other fields hold.
     */
    private boolean mIsInvalid = false;

    /**
     * Set only for an accepted action; null means the object itself is rendered.
     */
    private String mObjectAction = null;
    /**
     * Set only for the fields action; null there means list all field names instead of one field's
     * values.
     */
    private String mFieldName = null;

    /**
     * Only stores its inputs; nothing is resolved until process is called.
     */
    public ApiCall(HttpServletRequest request, UserSessionKey sessionKey, String pathInfo) {
        mRequest = request;
        mSessionKey = sessionKey;
        mPathInfo = pathInfo;
    }

    /**
     * Parses mPathInfo, resolves the object, picks view or edit from the HTTP method and checks
     * the matching permission. An allowed edit is run at once. Results are left in fields for
     * toJSON; nothing is returned.
     */
    public void process() {
        mTrackerApp = ServiceUtil.getTrackerService();
        fieldService = ServiceUtil.getFieldService();
        // Current user from the session; hasPermission uses it for every permission check.
        mCurrentUserDO = SessionManager.getUserData(mRequest);

        if (smLogger.isDebugEnabled()) {
            smLogger.debug(LOG_PREFIX + "called: " + mPathInfo);
        }

        // String.split drops trailing empty strings, so a path made only of slashes gives zero
        // segments. In that case no field is set and toJSON yields {}. A leading slash gives an
        // empty first segment, which is not go.
        String[] urlSplit = mPathInfo.split("/");
        if (urlSplit.length >= 1) {
            /*
             * Supported paths:
             * go/<objectid> - information about an object
             * go/<objectid>/associations - associations of an object
             * go/<artifactid>/<action> - comments, dependencies, assignedTo, statuses or fields of an artifact
             * go/<artifactid>/fields/<fieldname> - values of a single flex field
             */
            String actionType = urlSplit[0];
            // The first segment must be exactly go, case-sensitive; anything else is logged and
            // marked invalid.
            if ("go".equals(actionType)) {
                try {
                    // there should be at least two segments
                    if (urlSplit.length >= 2) {
                        // The second segment is turned into a key by ReservedParams. A
                        // NoSuchObjectException from here or from the next call lands in the catch
                        // below and marks the call invalid.
                        ObjectKey objectKey = ReservedParams.getSpecifiedObjectKey(mSessionKey, urlSplit[1]);
                        VersionedObject versionedObject = getCoreService().getVersionedObject(objectKey,
                                new UserSessionKey[]{mSessionKey});
                        // The key is taken from the versioned object rather than from the parsed
                        // value, so all later type checks use the key the core service returned.
                        mObjectKey = versionedObject.getObjectKey();
                        // if object action, is there a third path element?
                        if (urlSplit.length >= 3) {
                            String objectAction = urlSplit[2];
                            // Example: go/X/comments is accepted only if X resolves to an
                            // ArtifactKey, while go/X/associations is accepted for any object. An
                            // unknown action such as go/X/history marks the call invalid.
                            if (OBJECT_ACTION_ASSOCIATIONS.equals(objectAction) ||
                                    (mObjectKey instanceof ArtifactKey && ARTIFACT_SUPPORTED_ACTIONS.contains(objectAction))) {
                                // set object action
                                mObjectAction = objectAction;

                                // the fields action may name a single field
                                if (OBJECT_ACTION_FIELDS.equals(objectAction)) {
                                    // if there is a fourth path element to specify the field
                                    if (urlSplit.length >= 4) {
                                        // Segments after the fourth are ignored, so
                                        // go/X/fields/F/extra still selects field F.
                                        mFieldName = urlSplit[3];
                                    } else {
                                        mFieldName = null;
                                    }
                                }
                            } else {
                                if (smLogger.isDebugEnabled()) {
                                    smLogger.debug(LOG_PREFIX + "Unsupported object action: " + objectAction);
                                }
                                // Processing continues after this, but
                                // retrieveDataObjectAndVerifyPermissions then skips loading and
                                // leaves both permission flags false, so toJSON returns {}.
                                mIsInvalid = true;
                            }
                        }

                        // Get the operation to perform
                        if ("get".equalsIgnoreCase(mRequest.getMethod())) {
                            mOperationType = OPERATION_VIEW;
                        } else if ("post".equalsIgnoreCase(mRequest.getMethod())) {
                            if ("edit".equals(mRequest.getParameter("submit"))) {
                                mOperationType = OPERATION_EDIT;
                            }
                        }

                        // Called even for an invalid operation type so the data object is loaded.
                        // It does nothing if the call is already invalid.
                        retrieveDataObjectAndVerifyPermissions(mOperationType);

                        // Permission decides validity: a view without view permission or an edit
                        // without edit permission is invalid. Edit permission is only evaluated
                        // for artifacts, so an edit of a folder, project or plain item always ends
                        // invalid.
                        switch (mOperationType) {
                            case OPERATION_VIEW:
                                if (!mHasObjectViewPerm) {
                                    mIsInvalid = true;
                                }
                                break;
                            case OPERATION_EDIT:
                                if (mHasObjectEditPerm) {
                                    // The edit runs here inside process, so by the time toJSON
                                    // runs the save has either completed or set mIsInvalid.
                                    processArtifactEdit();
                                } else {
                                    mIsInvalid = true;
                                }
                                break;
                            default:
                                mIsInvalid = true;
                        }
                    } else {
                        // Only the go segment was given, as in the path go.
                        mIsInvalid = true;
                    }
                } catch (NoSuchObjectException e) {
                    if (smLogger.isDebugEnabled()) {
                        smLogger.debug(LOG_PREFIX + "Unrecognized path: " + mPathInfo);
                    }
                    // Raised when the second segment names no object or the object cannot be
                    // loaded; the call is marked invalid.
                    mIsInvalid = true;
                }
            } else {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug(LOG_PREFIX + "unsupported api type: " + actionType);
                }
                mIsInvalid = true;
            }
        }
    }

    /**
     * Applies recognised request parameters to the loaded artifact in a fixed order, validating
     * each, then saves once. goodEdit chains the checks: after the first rejected value every
     * later step is skipped and nothing is saved, though setters already called have changed the
     * in-memory artifact. Absent parameters leave their fields untouched.
     */
    private void processArtifactEdit() throws NoSuchObjectException {
        String priority = mRequest.getParameter("priority");
        String comment = mRequest.getParameter("comment");
        String title = mRequest.getParameter("title");
        String description = mRequest.getParameter("description");
        String assignedToUsername = mRequest.getParameter("assignedTo");
        String status = mRequest.getParameter("status");
        String group = mRequest.getParameter("group");
        String customer = mRequest.getParameter("customer");
        String category = mRequest.getParameter("category");
        String estimatedEffort = mRequest.getParameter("estimatedEffort");
        String actualEffort = mRequest.getParameter("actualEffort");

        // Reached only when edit permission was granted, which is evaluated only for ArtifactKey
        // objects.
        ArtifactDO artifactDO = (ArtifactDO) mObjectDO;

        boolean goodEdit = true;

        // Priority must parse as an int and equal one entry of TrackerConstants.PRIORITY_ARRAY.
        // For example, priority=abc fails parsing, and a number not in the array leaves goodEdit
        // false; either way the whole edit is rejected.
        if (goodEdit && priority != null) {
            goodEdit = false;
            try {
                int priorityVal = Integer.valueOf(priority).intValue();
                for (int i = 0; i < TrackerConstants.PRIORITY_ARRAY.length; i++) {
                    int prio = TrackerConstants.PRIORITY_ARRAY[i];
                    if (prio == priorityVal) {
                        artifactDO.setPriority(prio);
                        goodEdit = true;
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                goodEdit = false;
            }
        }
        if (goodEdit && title != null) {
            artifactDO.setTitle(title);
        }
        if (goodEdit && description != null) {
            artifactDO.setDescription(description);
        }
        if (goodEdit && assignedToUsername != null) {
            // An unchanged assignee is skipped without any permission query. The literal nobody is
            // stored directly. Any other name must appear in the user list below, otherwise the
            // edit is rejected.
            if (!assignedToUsername.equals(artifactDO.getAssignedTo())) {
                if (!"nobody".equals(assignedToUsername)) {
                    // the assignee must have edit permission on the object
                    goodEdit = false;

                    // Same query and flags as handleAssignedTo, so the names accepted here match
                    // those the assignedTo action offers.
                    UserList membersList = getAccessControlService().listUsersWithPermissionOnObject(mObjectKey, ArtifactType.CATEGORY_EDIT.EDIT, false, false, true, true, true, true, new UserSessionKey[]{mSessionKey});
                    for (Iterator iterator = membersList.iterator(); iterator.hasNext();) {
                        UserRow userRow = (UserRow) iterator.next();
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
        }
        // Status must exactly match one value of the status field in the artifact's folder, the
        // same list the statuses action returns. The matching value's class is copied too, so
        // status and statusClass stay consistent.
        if (goodEdit && status != null) {
            goodEdit = false;

            FieldDO statusFieldDO = fieldService.getFieldData(artifactDO.getFolderId(), "status", new UserSessionKey[]{mSessionKey});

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

        // Group, customer and category all follow one pattern: the value must equal one configured
        // value of the same-named field in the artifact's folder, otherwise the edit is rejected.
        if (goodEdit && group != null) {
            goodEdit = false;
            FieldDO fieldDO = fieldService.getFieldData(artifactDO.getFolderId(), "group", new UserSessionKey[]{mSessionKey});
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
            goodEdit = false;
            FieldDO fieldDO = fieldService.getFieldData(artifactDO.getFolderId(), "customer", new UserSessionKey[]{mSessionKey});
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
            goodEdit = false;
            FieldDO fieldDO = fieldService.getFieldData(artifactDO.getFolderId(), "category", new UserSessionKey[]{mSessionKey});
            FieldValueDO[] fieldValueDOs = fieldDO.getFieldValues();
            for (FieldValueDO fieldValueDO : fieldValueDOs) {
                if (fieldValueDO.getValue().equals(category)) {
                    artifactDO.setCategory(fieldValueDO.getValue());
                    goodEdit = true;
                    break;
                }
            }
        }

        // Efforts only need to parse as an int, with no range check, so for example -5 is stored
        // as given; a parse failure rejects the edit.
        if (goodEdit && estimatedEffort != null) {
            try {
                int estimatedEffortVal = Integer.valueOf(estimatedEffort).intValue();
                artifactDO.setEstimatedEffort(estimatedEffortVal);
            } catch (NumberFormatException e) {
                goodEdit = false;
            }
        }

        if (goodEdit && actualEffort != null) {
            try {
                int actualEffortVal = Integer.valueOf(actualEffort).intValue();
                artifactDO.setActualEffort(actualEffortVal);
            } catch (NumberFormatException e) {
                goodEdit = false;
            }
        }

        if (goodEdit) {
            // Flex fields are set only for enabled DROPDOWN or TEXT fields of the tracker, read
            // from parameters named fields[<name>]. For example, fields[Severity]=High stores High
            // under Severity.
            Map fieldsMap = mTrackerApp.getFlexFieldMap((TrackerKey) artifactDO.getFolderId(), new UserSessionKey[]{mSessionKey});
            ValueMap flexFields = artifactDO.getFlexFields();
            for (Iterator it = fieldsMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();

                String fieldName = (String) entry.getKey();
                FieldDO fieldDO = (FieldDO) entry.getValue();

                if (fieldDO.getIsDisabled()) {
                    continue;
                }

                if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType()) ||
                        FieldDisplayType.TEXT.equals(fieldDO.getFieldDisplayType())) {

                    // A missing parameter leaves the stored value unchanged; an empty one is
                    // stored as given.
                    String fieldValue = mRequest.getParameter("fields[" + fieldName + "]");
                    if (fieldValue != null) {
                        flexFields.putValue(fieldName, fieldValue);
                    }
                }
            }
            try {
                // Failures here are logged at debug level and mark the call invalid, so toJSON
                // answers code:'SUCCESS' only when the save went through.
                mTrackerApp.setArtifactDataWithAttachments(artifactDO, comment, null, new UserSessionKey[]{mSessionKey});
            } catch (Exception e) {
                mIsInvalid = true;
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("failed to edit: " + mObjectKey.getGuid());
                }
            }
        } else {
            // Any rejected value ends here, so toJSON returns {} rather than SUCCESS.
            mIsInvalid = true;
        }
    }

    /**
     * Loads the data object for mObjectKey by key type, records its path on the request through
     * RequestProcessor, and evaluates view permission, plus edit permission for artifacts during
     * an edit. Does nothing once the call is invalid.
     */
    private void retrieveDataObjectAndVerifyPermissions(int operationType) {
        if (!mIsInvalid) {
            try {
                if (mObjectKey instanceof ItemKey) {
                    // An artifact
                    if (mObjectKey instanceof ArtifactKey) {
                        ArtifactDO objectDO = mTrackerApp.getArtifactData((ArtifactKey) mObjectKey,
                                new UserSessionKey[]{mSessionKey});
                        RequestProcessor.setItemPath(mRequest, objectDO.getPath());
                        mObjectDO = objectDO;

                        if (OPERATION_EDIT == operationType) {
                            // Edit permission is looked up by the operation name edit.edit on the
                            // object's type, and only when the caller asked for an edit.
                            mHasObjectEditPerm = hasPermission(mObjectDO.getType().findOperationByName("edit.edit"));
                        }
                    } else {
                        ItemDO objectDO = getCoreService().getItemData((ItemKey) mObjectKey,
                                new UserSessionKey[]{mSessionKey});
                        RequestProcessor.setItemPath(mRequest, objectDO.getPath());
                        mObjectDO = objectDO;
                    }
                } else if (mObjectKey instanceof FolderKey) {
                    FolderDO objectDO = getCoreService().getFolderData((FolderKey) mObjectKey,
                            new UserSessionKey[]{mSessionKey});
                    RequestProcessor.setFolderPath(mRequest, objectDO.getPath());
                    mObjectDO = objectDO;
                } else if (mObjectKey instanceof ProjectKey) {
                    ProjectDO objectDO = getCoreService().getProjectData((ProjectKey) mObjectKey,
                            new UserSessionKey[]{mSessionKey});
                    RequestProcessor.setProjectPath(mRequest, objectDO.getPath());
                    mObjectDO = objectDO;
                }
                // View permission is checked for the object loaded by whichever branch above ran.
                mHasObjectViewPerm = hasPermission(mObjectDO.getType().findOperationByName("view.view"));
            } catch (NoSuchObjectException e) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug(LOG_PREFIX + "Error for " + mObjectKey, e);
                }
            }
        }
    }

    /**
     * Asks the access control service whether the session user may perform the operation on
     * mObjectKey; an unknown username counts as no permission rather than an error.
     */
    private boolean hasPermission(Operation operation) {
        try {
            return getAccessControlService().hasPermission(mCurrentUserDO.getUsername(), operation,
                    mObjectKey, new UserSessionKey[]{mSessionKey});
        } catch (InvalidUsernameException e) {
            return false;
        }
    }

    /**
     * Return JSON response for the requested object or object action
     *
     * @return JSON string
     */
    public String toJSON() {
        // Keys are unquoted and strings single-quoted, so the result is a JavaScript object
        // literal; js() escapes each string value to fit inside its quotes.
        StringBuffer buf = new StringBuffer();

        buf.append("{");

        // An invalid call returns {}, and a valid edit returns {code:'SUCCESS'}. A valid view
        // renders either the requested action or the object itself, chosen by its data type.
        if (!mIsInvalid) {
            if (mOperationType == OPERATION_VIEW) {
                try {
                    if (mObjectAction != null) {
                        performObjectAction(buf, mObjectAction);
                    } else {
                        if (mObjectDO instanceof ItemDO) {
                            // An artifact
                            if (mObjectKey instanceof ArtifactKey) {
                                ArtifactDO artifactDO = (ArtifactDO) mObjectDO;
                                convertArtifactToJSON(buf, artifactDO);
                            } else {
                                ItemDO itemDO = (ItemDO) mObjectDO;
                                convertToJSON(buf, itemDO);
                            }
                        } else if (mObjectDO instanceof FolderDO) {
                            FolderDO folderDO = (FolderDO) mObjectDO;
                            convertToJSON(buf, folderDO);
                        } else if (mObjectDO instanceof ProjectDO) {
                            ProjectDO projectDO = (ProjectDO) mObjectDO;
                            convertToJSON(buf, projectDO);
                        }
                    }
                } catch (NoSuchObjectException e) {
                    if (smLogger.isDebugEnabled()) {
                        smLogger.debug(LOG_PREFIX + "Error for " + mObjectKey, e);
                    }
                } catch (NoSuchRelationshipException e) {
                    if (smLogger.isDebugEnabled()) {
                        smLogger.debug(LOG_PREFIX + "Error for " + mObjectKey, e);
                    }
                }
            } else if (mOperationType == OPERATION_EDIT) {
                // return "{code:'SUCCESS'}"
                buf.append("code:'SUCCESS'");
            }
        }
        buf.append("}");

        return buf.toString();
    }

    /**
     * The fields action writes its own prefix, so only the other actions get objectId first. Each
     * of their handlers begins with ', ' to follow that prefix. An action name not listed here
     * appends nothing further.
     */
    private void performObjectAction(StringBuffer buf, String objectAction)
            throws NoSuchObjectException, NoSuchRelationshipException {
        if (OBJECT_ACTION_FIELDS.equals(objectAction)) {
            handleFlexFields(buf);
        } else {
            buf.append("objectId:'").append(mObjectKey.getGuid()).append("'");
            if (OBJECT_ACTION_COMMENTS.equals(objectAction)) {
                handleComments(buf);
            } else if (OBJECT_ACTION_ASSIGNEDTO.equals(objectAction)) {
                handleAssignedTo(buf);
            } else if (OBJECT_ACTION_STATUSUS.equals(objectAction)) {
                handleStatuses(buf);
            } else if (OBJECT_ACTION_ASSOCIATIONS.equals(objectAction)) {
                handleAssociations(buf);
            } else if (OBJECT_ACTION_DEPENDENCIES.equals(objectAction)) {
                handleDependencies(buf);
            }
        }
    }

    /**
     * Example output: , comments:[{comment:'a', created_by:'u', created_date:'...'}, ...]. An
     * object without comments gives comments:[].
     */
    private void handleComments(StringBuffer buf) {
        CommentList commentList = ServiceUtil.getCommentService().listComments(mObjectKey,
                new UserSessionKey[]{mSessionKey});
        buf.append(", comments:[");
        for (int i = 0; i < commentList.size(); i++) {
            CommentRow commentRow = (CommentRow) commentList.get(i);
            if (i != 0) {
                buf.append(", ");
            }
            buf.append("{").append("comment:'").append(js(commentRow.getDescription())).append("'");
            buf.append(", ").append("created_by:'").append(js(commentRow.getCreatedBy())).append("'");
            buf.append(", ").append("created_date:'");
            buf.append(js(FORMATTER.format(commentRow.getDateCreated()))).append("'");
            buf.append("}");
        }
        buf.append("]");
    }

    /**
     * Lists users holding the edit permission on the object, as username and full name.
     * processArtifactEdit uses the same query to validate a new assignee.
     */
    private void handleAssignedTo(StringBuffer buf) throws NoSuchObjectException {
        UserList membersList = getAccessControlService().listUsersWithPermissionOnObject(
                                mObjectKey, ArtifactType.CATEGORY_EDIT.EDIT, false, false, true, true, true, true,
                                new UserSessionKey[]{mSessionKey});
        buf.append(", users:[");
        for (int i = 0; i < membersList.size(); i++) {
            UserRow userRow = (UserRow) membersList.get(i);
            if (i != 0) {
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

    /**
     * Emits each configured value of the status field in the artifact's folder, with its value
     * class, in the order the field service returns them.
     */
    private void handleStatuses(StringBuffer buf) throws NoSuchObjectException {
        ArtifactDO artifactDO = (ArtifactDO) mObjectDO;
        FieldDO statusFieldDO = fieldService.getFieldData(artifactDO.getFolderId(), "status", new UserSessionKey[]{mSessionKey});

        FieldValueDO[] statusValues = statusFieldDO.getFieldValues();

        buf.append(", statuses:[");
        for (int i = 0; i < statusValues.length; i++) {
            FieldValueDO statusValue = statusValues[i];
            if (i != 0) {
                buf.append(", ");
            }
            buf.append("{").append("value:'");
            buf.append(js(statusValue.getValue())).append("'");
            buf.append(", ").append("valueClass:'");
            buf.append(js((statusValue.getValueClass()))).append("'");
            buf.append("}");
        }
        buf.append("]");
    }

    /**
     * Each relationship is reported from its other end: when this object is the origin, the
     * target's id is written, and when it is the target, the origin's id.
     */
    private void handleAssociations(StringBuffer buf) throws NoSuchObjectException {
        GenericRelationshipList relationshipList = ServiceUtil.getRelationshipService().listGenericRelationships(
                mObjectKey, new UserSessionKey[]{mSessionKey});
        buf.append(", associations:[");
        for (int i = 0; i < relationshipList.size(); i++) {
            GenericRelationshipRow relationshipRow = (GenericRelationshipRow) relationshipList.get(i);
            if (i != 0) {
                buf.append(", ");
            }
            buf.append("{").append("objectId:'");
            if (mObjectKey.equals(relationshipRow.getOriginId())) {
                buf.append(relationshipRow.getTargetId().getGuid()).append("'");
            } else if (mObjectKey.equals(relationshipRow.getTargetId())) {
                buf.append(relationshipRow.getOriginId().getGuid()).append("'");
            }
            buf.append(", ").append("description:'");
            buf.append(js(relationshipRow.getForwardDescription())).append("'");
            buf.append(", ").append("created_by:'").append(js(relationshipRow.getCreatedBy())).append("'");
            buf.append(", ").append("created_date:'");
            buf.append(js(FORMATTER.format(relationshipRow.getDateCreated()))).append("'");
            buf.append("}");
        }
        buf.append("]");
    }

    /**
     * Writes parents and children as separate arrays inside one object. Each key appears only when
     * its list is non-empty, and the comma between them only when both are. Example: two parents
     * and no children give dependencies:{parents:[{...}, {...}]}; neither gives dependencies:{}.
     */
    private void handleDependencies(StringBuffer buf) throws NoSuchObjectException, NoSuchRelationshipException {
        buf.append(", dependencies:{");
        // process accepts the dependencies action only for ArtifactKey objects, so this test
        // passes on every call that reaches it.
        if (mObjectKey instanceof ArtifactKey) {
            ArtifactKey artifactKey = (ArtifactKey) mObjectKey;
            ArtifactDependencyList parentList = mTrackerApp.getParentDependencyList(artifactKey, false,
                    new UserSessionKey[]{mSessionKey});
            ArtifactDependencyRow relationshipRow;
            for (int i = 0; i < parentList.size(); i++) {
                relationshipRow = (ArtifactDependencyRow) parentList.get(i);
                if (i == 0) {
                    buf.append("parents:[");
                } else {
                    buf.append(", ");
                }
                buf.append("{").append("objectId:'");
                // Parent rows describe the origin end of each dependency; child rows below
                // describe the target end.
                buf.append(relationshipRow.getOriginId().getGuid()).append("'");
                buf.append(", ").append("objectTitle:'");
                buf.append(js(relationshipRow.getOriginTitle())).append("'");
                buf.append(", ").append("objectStatus:'");
                buf.append(js(relationshipRow.getOriginStatus())).append("'");
                buf.append(", ").append("objectStatusClass:'");
                buf.append(js(relationshipRow.getOriginStatusClass())).append("'");
                buf.append(", ").append("comment:'");
                buf.append(js(relationshipRow.getForwardDescription())).append("'");
                buf.append("}");
            }

            ArtifactDependencyList childList = mTrackerApp.getChildDependencyList(artifactKey, false, false,
                    new UserSessionKey[]{mSessionKey});
            // The parents array is closed only after the child list is fetched, because the
            // separating comma depends on whether any children exist.
            if (parentList.size() > 0) {
                buf.append("]");
                if (childList.size() > 0) {
                    buf.append(",");
                }
            }

            for (int i = 0; i < childList.size(); i++) {
                relationshipRow = (ArtifactDependencyRow) childList.get(i);
                if (i == 0) {
                    buf.append("children:[");
                } else {
                    buf.append(", ");
                }
                buf.append("{").append("objectId:'");
                buf.append(relationshipRow.getTargetId().getGuid()).append("'");
                buf.append(", ").append("objectTitle:'");
                buf.append(js(relationshipRow.getTargetTitle())).append("'");
                buf.append(", ").append("objectStatus:'");
                buf.append(js(relationshipRow.getTargetStatus())).append("'");
                buf.append(", ").append("objectStatusClass:'");
                buf.append(js(relationshipRow.getTargetStatusClass())).append("'");
                buf.append(", ").append("comment:'");
                buf.append(js(relationshipRow.getForwardDescription())).append("'");
                buf.append("}");
            }
            if (childList.size() > 0) {
                buf.append("]");
            }
        }
        buf.append("}");
    }

    /**
     * With no field name, lists the object id and the names of enabled DROPDOWN and TEXT flex
     * fields. With a name, lists that field's values instead. An unknown or disabled field name
     * appends nothing, so the response is {}.
     */
    private void handleFlexFields(StringBuffer buf) throws NoSuchObjectException {
        ArtifactDO objectDO = (ArtifactDO) mObjectDO;

        Map flexFieldMap = mTrackerApp.getFlexFieldMap((TrackerKey) objectDO.getFolderId(),
                    new UserSessionKey[]{mSessionKey});

        // return a list of all field names
        if (mFieldName == null) {
            buf.append("objectId:'").append(mObjectKey.getGuid()).append("'");
            buf.append(", fieldNames:[");
            boolean firstField = true;
            for (Iterator iterator = flexFieldMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();

                String fieldName = (String) entry.getKey();
                FieldDO fieldDO = (FieldDO) entry.getValue();

                if (fieldDO.getIsDisabled()) {
                    continue;
                }

                if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType()) ||
                        FieldDisplayType.TEXT.equals(fieldDO.getFieldDisplayType())) {

                    if (!firstField) {
                        buf.append(",");
                    }
                    buf.append("'").append(js(fieldName)).append("'");
                    firstField = false;
                }
            }
            buf.append("]");
        } else {
            // return details for a specific flex field
            FieldDO fieldDO = (FieldDO) flexFieldMap.get(mFieldName);
            if (fieldDO != null) {
                if (fieldDO.getIsDisabled()) {
                    return;
                }

                FieldValueDO[] fieldValues = fieldDO.getFieldValues();

                buf.append("fieldName:'").append(js(fieldDO.getName())).append("'");
                buf.append(", fieldValues:[");

                // An optional dropdown gets an empty first choice. For example, values High and
                // Low on a non-required dropdown give fieldValues:['','High','Low']. Text fields
                // and required dropdowns get only their configured values.
                if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType()) && !fieldDO.getIsRequired()) {
                    buf.append("'',");
                }

                for (int i = 0; i < fieldValues.length; i++) {
                    FieldValueDO fv = fieldValues[i];
                    if (i != 0) {
                        buf.append(",");
                    }
                    buf.append("'").append(js(fv.getValue())).append("'");
                }
                buf.append("]");
            }
        }
    }

    /**
     * Writes the fields common to every object type, each after ',\n'. The id comes first with no
     * separator, and callers append their own fields with the same separator.
     */
    private void baseConvertToJSON(StringBuffer buf, ObjectDO objectDO) {
        buf.append("id:'").append(objectDO.getId().getGuid()).append("'");
        buf.append(",\n").append("type:'").append(js(objectDO.getType().getObjectTypeName())).append("'");
        buf.append(",\n").append("created_by:'");
        buf.append(js(objectDO.getCreatedBy())).append("'");
        buf.append(",\n").append("created_date:'");
        buf.append(js(FORMATTER.format(objectDO.getCreatedDate()))).append("'");
        buf.append(",\n").append("last_modified_by:'");
        buf.append(js(objectDO.getLastModifiedBy())).append("'");
        buf.append(",\n").append("last_modified_date:'");
        buf.append(js(FORMATTER.format(objectDO.getLastModifiedDate()))).append("'");
        buf.append(",\n").append("version:'").append(objectDO.getVersion()).append("'");
    }

    /**
     * Adds item fields after the common ones, including the owning project and folder ids.
     */
    private void convertToJSON(StringBuffer buf, ItemDO objectDO) {
        baseConvertToJSON(buf, objectDO);

        buf.append(",\n").append("title:'").append(js(objectDO.getTitle())).append("'");
        buf.append(",\n").append("name:'").append(js(objectDO.getName())).append("'");
        buf.append(",\n").append("project_id:'").append(objectDO.getProjectId().getGuid()).append("'");
        buf.append(",\n").append("folder_id:'").append(objectDO.getFolderId().getGuid()).append("'");
    }

    /**
     * Adds folder fields, including the parent folder id and the type of object the folder
     * contains.
     */
    private void convertToJSON(StringBuffer buf, FolderDO objectDO) {
        baseConvertToJSON(buf, objectDO);

        buf.append(",\n").append("title:'").append(js(objectDO.getTitle())).append("'");
        buf.append(",\n").append("description:'").append(js(objectDO.getDescription())).append("'");
        buf.append(",\n").append("project_id:'").append(objectDO.getProjectId().getGuid()).append("'");
        buf.append(",\n").append("parent_folder_id:'");
        buf.append(objectDO.getParentFolderId().getGuid()).append("'");
        buf.append(",\n").append("contained_type:'");
        buf.append(js(objectDO.getContainedType().getObjectTypeName())).append("'");
    }

    /**
     * Starts with the shared convertToJSON output, adds the tracker fields, then a fields object
     * of flex values. Priority and efforts are numbers but are quoted like every other value.
     */
    private void convertArtifactToJSON(StringBuffer buf, ArtifactDO objectDO) {
        convertToJSON(buf, objectDO);

        buf.append(",\n").append("description:'").append(js(objectDO.getDescription())).append("'");
        buf.append(",\n").append("status:'").append(js(objectDO.getStatus())).append("'");
        buf.append(",\n").append("statusClass:'").append(js(objectDO.getStatusClass())).append("'");
        buf.append(",\n").append("priority:'").append(objectDO.getPriority()).append("'");
        buf.append(",\n").append("assignedTo:'").append(js(objectDO.getAssignedTo())).append("'");
        buf.append(",\n").append("category:'").append(js(objectDO.getCategory())).append("'");
        buf.append(",\n").append("group:'").append(js(objectDO.getGroup())).append("'");
        buf.append(",\n").append("customer:'").append(js(objectDO.getCustomer())).append("'");
        buf.append(",\n").append("estimatedEffort:'").append(objectDO.getEstimatedEffort()).append("'");
        buf.append(",\n").append("actualEffort:'").append(objectDO.getActualEffort()).append("'");

        ValueMap flexFields = objectDO.getFlexFields();

        buf.append(",\n").append("fields:{");

        boolean appendedValue = false;
        // Each flex field's definition is fetched by name to get its display type. Only DROPDOWN
        // and TEXT values are written, and a field the service does not know is skipped. Example:
        // a Severity entry holding High gives 'Severity':'High'.
        for (Iterator it = flexFields.entrySet().iterator(); it.hasNext();) {

            Map.Entry entry = (Map.Entry) it.next();
            String fieldName = (String) entry.getKey();
            FieldDO fieldDO = null;
            try {
                fieldDO = fieldService.getFieldData(objectDO.getFolderId(), fieldName,
                        new UserSessionKey[]{mSessionKey});

                if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType()) ||
                        FieldDisplayType.TEXT.equals(fieldDO.getFieldDisplayType())) {
                    if (appendedValue) {
                        buf.append(",");
                    }

                    // Only the first element of the stored String[] is used, and null becomes an
                    // empty string.
                    String fieldValue = ((String[]) entry.getValue())[0];
                    if (fieldValue == null) {
                        fieldValue = "";
                    }
                    buf.append("'").append(js(fieldName)).append("':'").append(js(fieldValue)).append("'");
                    appendedValue = true;
                }
            } catch (NoSuchObjectException e) {
                // skip
            }
        }
        buf.append("}");
    }

    /**
     * Adds project fields, including the project's status, after the common ones.
     */
    private void convertToJSON(StringBuffer buf, ProjectDO objectDO) {
        baseConvertToJSON(buf, objectDO);

        buf.append(",\n").append("title:'").append(js(objectDO.getTitle())).append("'");
        buf.append(",\n").append("description:'").append(js(objectDO.getDescription())).append("'");
        buf.append(",\n").append("status:'").append(js(objectDO.getStatus())).append("'");
    }

    /**
     * Escapes quotes, backslashes and control characters with commons-lang so each value can sit
     * inside single quotes. A null input comes back null and is appended as the text null.
     */
    private String js(String text) {
        return StringEscapeUtils.escapeJavaScript(text);
    }

    /**
     * Looked up on every call instead of being cached like the tracker and field services.
     */
    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

    /**
     * Static because it reads no instance state; like the core service, it is fetched from
     * ServiceUtil on each use.
     */
    private static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }
}
