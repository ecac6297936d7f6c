package com.jalvinex.sf.client.util;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for clipboard paste handlers. Subclasses supply copy, while move is shared. The instance is
 * Serializable, so everything in the parameter map must be serializable too; the setter only ever
 * stores Strings.
 */
public abstract class ClipboardOperations implements Serializable {

  private static final long serialVersionUID = 4809836907542863969L;

  public static final String PARAM_NEW_ASSIGNED_USER = "newAssignedUser";

  /**
   * Paste handler may need to set some parameters for rendering purposes
   * Use map to hold them
   */
  private Map mClipboardParams;

  /** Instantiates the ClipboardOperations object */
  public ClipboardOperations() {
    mClipboardParams = new HashMap();
  }

  /**
   * Move the object to a new folder
   * @param oldId old object id
   * @param request HttpServletRequest
   * @return success or not
   * @throws ObjectAlreadyExistsException if the object already exists
   */
  public boolean move (Path oldId, HttpServletRequest request) throws ObjectAlreadyExistsException {
    boolean success = true;
    ObjectKey objectId;
    // One session key serves both service calls, so both the lookup and the move run as the same
    // user.
    UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

    try {
      objectId = getCoreService().getObjectKey(oldId, new UserSessionKey[] { sessionKey });
      // The target folder comes from the request, not from the clipboard path.
      FolderKey folderId = RequestUtil.getFolderKey(request);
      getCoreService().moveObjects(new ObjectKey[] { objectId }, folderId, new UserSessionKey[] { sessionKey });
    }
    catch (SfApplicationException e) {
      // notify user
      SessionMessages.addSessionMessage(request, "sfmain",
          "paste.item.genericConstraint.message.error", new Object[] {
              oldId, e.getErrorMessage() });
      // A service failure is reported to the user as a session message and turned into a false
      // return rather than thrown.
      success = false;
    }

    return (success);
  }

  /**
   * Paste a copied object to a new folder
   * @param oldId old object id
   * @param request HttpServletRequest
   * @return success or not
   * @throws ObjectAlreadyExistsException if the object already exists
   */
  public abstract boolean copy (Path oldId, HttpServletRequest request) throws ObjectAlreadyExistsException;

  /**
   * Get a clipboard parameter by key
   * @param key clipboard parameter key
   * @return param
   */
  public String getClipboardParam (String key) {
    // Returns null for a key that was never set. The cast holds because setClipboardParam only
    // stores Strings.
    return ((String) mClipboardParams.get(key));
  }

  /**
   * Set a clipboard parameter
   * @param key clipboard parameter key
   * @param param clipboard parameter
   */
  public void setClipboardParam (String key, String param) {
    mClipboardParams.put(key, param);
  }

  /**
   * Tests whether the paste operation is valid for the current project.
   * @param request request
   * @param clipboardObjectsPath Path
   * @return valid paste
   */
  public boolean isValidPasteProject (HttpServletRequest request, Path clipboardObjectsPath) {
    boolean validPaste = false;
    ProjectPath currentProjectPath = RequestUtil.getProjectPath(request);

    if (currentProjectPath.equals(PathHelper.getProjectPath(clipboardObjectsPath))) {
      validPaste = true;
    }

    return (validPaste);
  }

  /**
   * Return an appropriate assignee for copying or moving into a different project
   * Default: if no new assignee is specified, remove the assignment.
   * @param request HttpServletRequest Servlet request
   * @param oldAssignee String Old assignee
   * @param permission Operation Permission that is used to determine if the assignment should be changed
   * @return New assignee
   * @throws InvalidUsernameException invalid username
   */
  protected String getNewAssignee (HttpServletRequest request, String oldAssignee, Operation permission)
      throws InvalidUsernameException {
    String newAssignee = oldAssignee;
    // The old assignee is kept when it is empty, is "nobody", or still holds the permission in the
    // project and folder named by the request. Otherwise it is swapped for the
    // PARAM_NEW_ASSIGNED_USER parameter, which is null if the paste handler never set it, and that
    // clears the assignment.
    if (!StringUtil.isEmpty(oldAssignee) && !oldAssignee.equals("nobody")
        && !getAccessControlService().hasGeneralPermission(oldAssignee,
            RequestUtil.getProjectPath(request), permission, RequestUtil.getFolderPath(request),
            new UserSessionKey[] { SessionManager.getUserSessionKey(request)})) {
      newAssignee = getClipboardParam(PARAM_NEW_ASSIGNED_USER);
    }
    return newAssignee;
  }

  /**
   * The service is looked up on every call and never cached, so no service reference is held in
   * the serialized state.
   */
  protected static CoreService getCoreService () {
    return (ServiceUtil.getCoreService());
  }

  protected static AccessControlService getAccessControlService () {
    return ServiceUtil.getAccessControlService();
  }

}
