/*
 * Shared base for the tag controllers. It turns a project given either as an object id or as a
 * project path into a project key, then checks the caller's rights on that project before a
 * controller acts. Each validate method returns quietly when the user is allowed and throws a
 * permission-denied exception otherwise. The three checks form tiers: administering needs project
 * admin, changing tags needs any create or edit right on artifacts or documents or project admin,
 * and viewing needs document view, artifact view or project admin. A helper builds the JSON body
 * sent on a name clash.
 */
package com.galroto.ctf.rest.tag.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.tag.service.TagService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class AbstractTagController extends AbstractController {

  @Inject
  protected TagService tagService;

  @Inject
  protected CoreService coreService;

  @Inject
  protected UserService userService;

  @Inject
  protected AccessControlService accessControlService;

  /**
   * Operations consulted by the validators below; the two create rights come from the tracker and
   * document-folder types, the rest from the project, document and artifact types.
   */
  public static final Operation PROJECT_ADMIN_PERM = ProjectType.CATEGORY_ADMIN.ADMIN;

  public static final Operation DOCUMENT_EDIT_PERM = DocumentType.CATEGORY_EDIT.EDIT;

  public static final Operation ARTF_EDIT_PERM = ArtifactType.CATEGORY_EDIT.EDIT;

  public static final Operation DOCUMENT_VIEW_PERM = DocumentType.CATEGORY_VIEW.VIEW;

  public static final Operation ARTF_VIEW_PERM = ArtifactType.CATEGORY_VIEW.VIEW;

  public static final Operation ARTF_CREATE_PERM = TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT;

  public static final Operation DOCUMENT_CREATE_PERM = DocumentFolderType.CATEGORY_CREATE
      .CREATE_DOCUMENT;


  /**
   * Input starting with the projects branch prefix is parsed as a ProjectPath; anything else is
   * looked up as an object id, so both forms allowed by the controller paths resolve here.
   * projectId must be non-null.
   */
  protected ProjectKey getProjectKey(final String projectId, final UserSessionKey sessionKey)
      throws NoSuchObjectException {
    ObjectKey objectKey = null;
    if (projectId.startsWith(ProjectPath.PROJECTS_BRANCH.getPathString())) {
      final ProjectPath tmpPath = new ProjectPath(projectId);
      objectKey = coreService.getObjectKey(tmpPath, sessionKey);
    } else {
      objectKey = coreService.getObjectKey(projectId, sessionKey);
    }

    // Guards the cast below: an id that resolves to some other object type, such as a tag id, is
    // reported as NoSuchObjectException carrying the caller's original input.
    if (!objectKey.getObjectType().equals(ProjectType.getType())) {
      throw new NoSuchObjectException(projectId);
    }
    return (ProjectKey) objectKey;
  }

  /**
   * Normalises id-or-path input to the project's GUID, so later permission checks and service
   * calls all receive one form.
   */
  protected String getProjectId(final String projectIdOrPath, final UserSessionKey sessionKey)
      throws NoSuchObjectException {
    return getProjectKey(projectIdOrPath, sessionKey).getGuid();
  }

  /**
   * Strictest tier, used before updating or deleting an existing tag; superusers return before the
   * project is even resolved.
   */
  protected void validateUserHasProjectAdminPermission(final String projectId, final UserDO user,
      final UserSessionKey sessionKey) throws SfApplicationException {
    if (user.getIsSuperUser()) {
      return;
    }
    final ProjectKey objectKey = getProjectKey(projectId, sessionKey);
    final ProjectPath projectPath = coreService.getProjectPath(objectKey, sessionKey);
    if (!accessControlService.hasGeneralPermission(projectPath, PROJECT_ADMIN_PERM, sessionKey)) {
      throw new RBACPermissionDeniedException("Insufficient privileges");
    }
  }

  protected void validateUserHasTagsPermission(final String projectId, final UserDO user,
      final UserSessionKey sessionKey) throws SfApplicationException {
    if (user.getIsSuperUser()) {
      return;
    }
    final ProjectKey objectKey = getProjectKey(projectId, sessionKey);
    final ProjectPath projectPath = coreService.getProjectPath(objectKey, sessionKey);
    // Any one of five rights is enough; the || chain stops at the first one granted, so the order
    // only changes how many lookups run.
    final boolean hasPermission =
        accessControlService.hasGeneralPermission(projectPath, ARTF_CREATE_PERM, sessionKey) || accessControlService
            .hasGeneralPermission(projectPath, ARTF_EDIT_PERM, sessionKey) || accessControlService
            .hasGeneralPermission(projectPath, DOCUMENT_EDIT_PERM, sessionKey) || accessControlService
            .hasGeneralPermission(projectPath, DOCUMENT_CREATE_PERM, sessionKey) || accessControlService
            .hasGeneralPermission(projectPath, PROJECT_ADMIN_PERM, sessionKey);
    if (!hasPermission) {
      throw new RBACPermissionDeniedException("Insufficient privileges");
    }
  }

  protected void validateUserHasTagsViewPermission(final String projectId, final UserDO user,
      final UserSessionKey sessionKey) throws SfApplicationException {
    // The project is resolved before the superuser shortcut, so an unknown project raises
    // NoSuchObjectException even for a superuser, unlike the other two validators.
    final ProjectKey objectKey = getProjectKey(projectId, sessionKey);
    final ProjectPath projectPath = coreService.getProjectPath(objectKey, sessionKey);
    if (user.getIsSuperUser()) {
      return;
    }
    // Uses the license-ignoring variant of the check, unlike the other two validators, and denies
    // only when all three rights are missing.
    if (!accessControlService
        .hasGeneralPermissionIgnoringLicense(projectPath, DOCUMENT_VIEW_PERM, sessionKey) && !accessControlService
        .hasGeneralPermissionIgnoringLicense(projectPath, ARTF_VIEW_PERM, sessionKey) && !accessControlService
        .hasGeneralPermissionIgnoringLicense(projectPath, PROJECT_ADMIN_PERM, sessionKey)) {
      throw new RBACPermissionDeniedException("Insufficient privileges");
    }

  }

  /**
   * Builds a new map on each call and is returned as the 409 body by both controllers when the tag
   * service reports the name already exists.
   */
  protected Map<String, String> getNameConflictErrorEntity() {
    final HashMap<String, String> errEntity = new HashMap<>();
    errEntity.put("_type", "error");
    errEntity.put("code", "duplicate");
    errEntity.put("message", "Name exists");
    return errEntity;
  }

}
