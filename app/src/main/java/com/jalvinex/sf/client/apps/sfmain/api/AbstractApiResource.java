package com.jalvinex.sf.client.apps.sfmain.api;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Queue;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Base for JSON API resources: it picks the operation from the request, loads the object, checks
 * permission, then calls the subclass's view or edit handler.
 */
public abstract class AbstractApiResource implements ApiResource {

    //
    // Instance Member Variables
    //

    /**
     * The User Session Key instance used in conducting all business logic.
     */
    private UserSessionKey mSessionKey = null;

    /**
     * A reference to the command queue from the URI path. Potentially used by the ApiResource subclass
     */
    private Queue<String> mCmdQueue;

    /**
     * The database object this object manages
     */
    private ObjectDO mObjectDO = null;

    // This determines what operation is currently being asked for
    private int mOpType = 0;

    /**
     * Instructs the AbstractApiResource to handle the URI path and request.
     *
     * @param request    The HttpServletRequest that was sent.
     * @param sessionKey A valid user session key.
     * @param objectKey  The object key given from the path
     * @param cmdQueue   The URI path that was requested
     */
    public final void handleRequest(HttpServletRequest request, UserSessionKey sessionKey, ObjectKey objectKey, Queue<String> cmdQueue) {
        // Stored before the support check, so the getters return them even when the request ends
        // early.
        this.mCmdQueue = cmdQueue;
        mSessionKey = sessionKey;
        UserDO currentUserDO = SessionManager.getUserData(request);
        int opType = getOperationType(request);

        // Ensure the operation type is supported
        if (!isSupportedOperationType(opType)) {
            // mOpType is still OPERATION_INVALID here, so isInvalid() reports true for unsupported
            // operations.
            return;
        }

        // Retrieve the data object for the requested key
        this.mObjectDO = retrieveDataObject(sessionKey, objectKey);

        // Branch out depending on what operation is called for (a 'view' or an 'edit') (include a default for invalid)
        switch (opType) {
            case ApiConstants.OPERATION_VIEW:
                // Permission is checked against the id of the retrieved object, not the key passed
                // in. mOpType is set only after the handler returns, so a denied request stays
                // invalid.
                if (hasPermission(sessionKey, currentUserDO.getUsername(), getViewOperation(), this.mObjectDO.getId())) {
                    handleView(request, sessionKey, objectKey, cmdQueue);
                    this.mOpType = opType;
                }
                break;
            // OPERATION_CREATE has no case of its own, so a create request the subclass accepts
            // falls to the default branch and is marked invalid.
            case ApiConstants.OPERATION_EDIT:
                if (hasPermission(sessionKey, currentUserDO.getUsername(), getEditOperation(), this.mObjectDO.getId())) {
                    try {
                        handleEdit(request, sessionKey, objectKey, cmdQueue);
                        this.mOpType = opType;
                    } catch (NoSuchObjectException e) {
                        // An object that disappears during an edit marks the resource invalid and
                        // does not propagate the exception.
                        this.markAsInvalid();
                    }
                }
                break;
            default:
                this.markAsInvalid();
        }
    }

    /**
     * Must be implemented by subclasses to determine what an ApiResource considers to be
     * the proper view operation.
     *
     * @return The needed operation to view
     */
    public abstract Operation getViewOperation();

    /**
     * Must be implemented by subclasses to determine what an ApiResource considers to be
     * the proper edit operation.
     *
     * @return The needed operation to edit
     */
    public abstract Operation getEditOperation();

    public abstract String toJSON();

    /**
     * Returns the operation type based on the request object's request type
     * and form parameters.
     *
     * @param request The request object.
     * @return int The operation type for the request.
     */
    private int getOperationType(HttpServletRequest request) {
        int operationType = ApiConstants.OPERATION_INVALID;

        // The method is compared case-insensitively. Any method other than GET or POST yields
        // OPERATION_INVALID.
        if ("get".equalsIgnoreCase(request.getMethod())) {
            operationType = ApiConstants.OPERATION_VIEW;
        } else if ("post".equalsIgnoreCase(request.getMethod())) {
            String submitValue = request.getParameter("submit");
            // The submit values are case-sensitive. A POST without "edit" or "create" stays
            // invalid.
            if ("edit".equals(submitValue)) {
                operationType = ApiConstants.OPERATION_EDIT;
            } else if ("create".equals(submitValue)) {
                operationType = ApiConstants.OPERATION_CREATE;
            }
        }
        return operationType;
    }

    /**
     * Poly-morphic instance method. Allows an AbstractApiResource subclass to determine whether
     * or not it supports the defined operation type.
     *
     * @param opType The specified operation type.
     * @return true if the specified operation type is supported by the sub-class; false otherwise.
     */
    protected abstract boolean isSupportedOperationType(int opType);

    public final void markAsInvalid() {
        mOpType = ApiConstants.OPERATION_INVALID;
    }

    public final boolean isInvalid() {
        return (mOpType == ApiConstants.OPERATION_INVALID);
    }

    protected abstract ObjectDO retrieveDataObject(UserSessionKey sessionKey, ObjectKey objectKey);

    /**
     * Must be implemented by subclasses to handle a view request.
     *
     * @param request    The HttpServletRequest that was sent.
     * @param sessionKey A valid user session key.
     * @param objectKey  The object key given from the path
     * @param cmdQueue   The URI path that was requested
     */
    protected abstract void handleView(HttpServletRequest request, UserSessionKey sessionKey, ObjectKey objectKey, Queue<String> cmdQueue);

    /**
     * Must be implemented by subclasses to handle an edit request.
     *
     * @param request    The HttpServletRequest that was sent.
     * @param sessionKey A valid user session key.
     * @param objectKey  The object key given from the path
     * @param cmdQueue   The URI path that was requested
     */
    protected abstract void handleEdit(HttpServletRequest request, UserSessionKey sessionKey, ObjectKey objectKey, Queue<String> cmdQueue) throws NoSuchObjectException;

    /**
     * Must be implemented by subclasses to write the view result into the given JSON buffer.
     */
    protected abstract void convertToViewJSON(StringBuffer json);

    /**
     * Must be implemented by subclasses to write the edit result into the given JSON buffer.
     */
    protected abstract void convertToEditJSON(StringBuffer json);

    public final ObjectDO getObjectDO() {
        return this.mObjectDO;
    }

    public final int getOpType() {
        return this.mOpType;
    }

    public final UserSessionKey getSessionKey() {
        return this.mSessionKey;
    }

    public final Queue<String> getCmdQueue() {
        return this.mCmdQueue;
    }

    /**
     * Checks to see if the user has permission to execute the specified operation.
     *
     * @param sessionKey    The user session key for the authenticated user.
     * @param username      The authenticated user's name.
     * @param operation     The operation to check authorization for.
     * @param objectKey     The ObjectKey object.
     * @return <code>true</code> if the user has permission to execute the specified operation;
     * <code>false</code> otherwise.
     */
    protected boolean hasPermission(UserSessionKey sessionKey,
                                    String username,
                                    Operation operation,
                                    ObjectKey objectKey) {
        try {
            return getAccessControlService().hasPermission(username, operation, objectKey, new UserSessionKey[]{sessionKey});
        } catch (InvalidUsernameException e) {
            // An unknown username counts as no permission, not an error.
            return false;
        }
    }

    /**
     * Escapes text for a JavaScript string literal, e.g. a double quote becomes \".
     */
    public static String js(String text) {
        return StringEscapeUtils.escapeJavaScript(text);
    }

    /**
     * Returns the core service.
     *
     * @return The CoreService instance
     */
    protected static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

    protected static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }
}
