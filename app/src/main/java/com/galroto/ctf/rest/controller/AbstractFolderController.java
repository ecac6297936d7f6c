/*
 * Shared base for REST controllers that manage fields, status workflows and layouts of tracker and
 * document folders. The workflow methods resolve a folder id through the core service into an
 * object key, then a tracker or document folder key, check the caller's permission on the folder's
 * path, validate the request entity against the field and role services, and then ask the field
 * service to make the change. Field patches are copied into a FieldDO in place and only report
 * whether something changed, so saving the object is left to the caller. Bad input is rejected
 * with InvalidInputException naming the offending property, while a missing status field or
 * transition surfaces as a system error.
 */
package com.galroto.ctf.rest.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.field.service.FolderLayoutService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.rest.entities.FieldValueEntity;
import com.galroto.ctf.rest.entities.PatchChildFieldEntity;
import com.galroto.ctf.rest.entities.PatchFieldEntity;
import com.galroto.ctf.rest.entities.PatchFolderLayoutDisplayOrderEntity;
import com.galroto.ctf.rest.entities.PostChildFieldEntity;
import com.galroto.ctf.rest.entities.PostFieldEntity;
import com.galroto.ctf.rest.entities.PostFolderWorkflowEntity;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.validator.FieldValidator;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldList;
import com.jalvinex.sf.server.services.field.FieldNamedValueExtension;
import com.jalvinex.sf.server.services.field.FieldRow;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.tracker.CannotDeleteFieldException;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderLayoutKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.persistence.NoResultException;

public abstract class AbstractFolderController extends AbstractController {
  public static final Logger smLogger = Logger.getLogger(AbstractFolderController.class);

  /**
   * The services are injected by the container and shared with every subclass; nothing in this
   * class assigns them, so each must be present before any method runs.
   */
  @Inject
  protected TrackerService trackerService;

  @Inject
  protected DocumentService documentService;

  @Inject
  protected AccessControlService accessControlService;

  @Inject
  protected FieldService fieldService;

  @Inject
  protected CoreService coreService;

  @Inject
  protected RBACService rbacService;

  @Inject
  protected FieldValidator validator;

  @Inject
  protected FolderLayoutService folderLayoutService;


  /**
   * Resolves the folder id to an object key, then to its path, and asks for general permission on
   * that path within the path's own project; a denial throws RBACPermissionDeniedException for the
   * operation. The cast means the id must name a folder, or the call fails with
   * ClassCastException.
   */
  protected void checkPermission(String folderId, Operation operation, UserSessionKey sessionKey)
      throws SfApplicationException {
    ObjectKey objectKey =
        coreService.getObjectKey(folderId, sessionKey);
    FolderPath folderPath = (FolderPath) coreService.getObjectPath(objectKey, sessionKey);
    if (!accessControlService.hasGeneralPermission(folderPath.getProjectPath(), operation,
        folderPath, sessionKey)) {
      throw new RBACPermissionDeniedException(operation);
    }
  }

  /**
   * Check Permission.
   * 
   */
  protected void checkPermission(String username, ProjectPath prjPath, Operation op,
      Path objectPath, UserSessionKey sessionKey) throws SfApplicationException {
    // Delegates the check for a named user to the access control service without resolving
    // anything first; unlike the folder-id overload, the caller supplies the project and object
    // paths.
    accessControlService.checkPermission(username, prjPath, op, objectPath, sessionKey);
  }

  /**
   * Get FieldDO object for a Field Id.
   * 
   */
  protected FieldDO getFieldDO(String fieldId, UserSessionKey sessionKey)
      throws SfApplicationException {
    // Throw Exception if field is not present.
    try {
      // A field marked deleted is treated exactly like a missing one, so callers get either a live
      // field or a NoSuchObjectException carrying the id; a NoResultException from the lookup is
      // mapped the same way.
      FieldDO fieldDO = fieldService.getFieldData(new FieldKey(fieldId), sessionKey);
      if (fieldDO.getDeleted()) {
        throw new NoSuchObjectException(fieldId);
      } else {
        return fieldDO;
      }
    } catch (NoResultException e) {
      throw new NoSuchObjectException(fieldId);
    }
  }

  /**
   * Get FolderKey for tracker and document.
   * 
   */
  protected FolderKey getFolderKey(String folderId, ObjectKey objectKey)
      throws SfApplicationException {
    Object o = null;
    // The key class follows the object's kind: a document folder id yields a DocumentFolderKey, a
    // tracker id a TrackerKey, and any other kind leaves the result null, which the callers then
    // hand on to the services unchanged.
    if (DocumentFolderType.getType().equals(objectKey.getObjectType())) {
      o = new DocumentFolderKey(folderId);
    } else if (TrackerType.getType().equals(objectKey.getObjectType())) {
      o = new TrackerKey(folderId);
    }
    return (FolderKey) o;
  }



  /**
   * Create Transition for a status field.
   * 
   */
  protected void createTransition(String folderId, Operation operation,
      PostFolderWorkflowEntity entity, UserSessionKey sessionKey) throws SfApplicationException {
    ObjectKey objectKey = coreService.getObjectKey(folderId, sessionKey);
    checkPermission(folderId, operation, sessionKey);
    // Duplicate role ids are dropped through a set, so ["r1","r1","r2"] becomes two ids; the order
    // of uniqueRoleIds then follows the set rather than the request.
    String[] roleIds = entity.getRolesOrWildcard();
    List<String> roleList = Arrays.asList(roleIds);
    Set<String> setRole = new HashSet<String>(roleList);
    String[] uniqueRoleIds = setRole.toArray(new String[setRole.size()]);
    // Unless "0" is among the ids, every id is checked against the roles visible in the folder's
    // project, and all unknown ones are reported together in a single error.
    if (!setRole.contains("0")) {
      String inValidRoles =
          isValidRole(uniqueRoleIds, getProjectPath(getFolderKey(folderId, objectKey), sessionKey),
              sessionKey);
      if (!StringUtil.isEmpty(inValidRoles)) {
        throw new InvalidInputException("rolesOrWildcard", "Invalid Role(s):" + inValidRoles);
      }
    } else {
      // Here "0" is present, so it must be the only id: ["0","r1"] is rejected, while ["0"] or
      // ["0","0"] collapse to the single id "0".
      if (setRole.contains("0") && (setRole.size() > 1)) {
        // Throw error
        throw new InvalidInputException("rolesOrWildcard",
            "No Permisssion cannot be give with other "
                + "roles : " + setRole.toString());
      } else {
        uniqueRoleIds = new String[] {"0"};
      }
    }
    // The from and to values are checked against the field's own values before anything is
    // created, so an unknown value never reaches the service.
    isValidFromToValue(new FieldKey(entity.getFieldId()), entity.getFromValue(), entity.getToValue(),
        sessionKey);

    // A NoSuchObjectException naming a field is reported as an invalid required field
    // when that field is a child field.
    try {
      fieldService.createTransition(new FieldKey(entity.getFieldId()),
          new FieldValueKey(entity.getFromValue()), new FieldValueKey(entity.getToValue()),
          uniqueRoleIds, entity.getRequiredFieldIds(), sessionKey);
    } catch (NoSuchObjectException e) {
      String errMsg = e.getMessage();
      // The field id is taken as everything from the first "fild" in the message to its end, and
      // that field is loaded only to see whether it has a parent; in every other case the original
      // exception is rethrown unchanged.
      if (errMsg.contains("fild")) {
        String fieldId = errMsg.substring(errMsg.indexOf("fild"));
        FieldDO childField = fieldService.getFieldData(new FieldKey(fieldId), sessionKey);
        if (childField.getParentField() != null) {
          throw new InvalidInputException("requiredFieldIds", "Child field cannot be set as "
              + "required field : " + fieldId);
        }
      }
      throw e;
    }
  }

  /**
   * Delete Transition for a status field.
   * 
   */
  protected void deleteTransition(String folderId, String fromValue, String toValue,
      Operation operation, UserSessionKey sessionKey) throws SfApplicationException {
    // The object key is fetched first because getFolderKey needs its type to build the tracker or
    // document key used for the status field lookup.
    ObjectKey objectKey = coreService.getObjectKey(folderId, sessionKey);
    checkPermission(folderId, operation, sessionKey);
    FieldDO statusField;
    try {
      // The workflow is always read from the field named "status" in the folder; if the folder has
      // none, that is reported as a system error rather than as bad input.
      statusField =
          fieldService.getFieldData(getFolderKey(folderId, objectKey), "status", sessionKey);
    } catch (NoSuchObjectException e) {
      throw new SfSystemException("Status field not found in folder " + folderId);
    }
    isValidFromToValue(statusField.key(), fromValue, toValue, sessionKey);

    // Service failures are mapped three ways: a missing transition becomes a system error, an
    // exception whose cause is NoResultException becomes a NoSuchObjectException naming folder and
    // both values, and anything else is wrapped in SfSystemException.
    try {
      fieldService.deleteTransition(statusField.key(), new FieldValueKey(fromValue),
          new FieldValueKey(toValue), sessionKey);
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(
          "Transition not found for " + fromValue + " - " + toValue);
    } catch (Exception e) {
      if (e.getCause() instanceof NoResultException) {
        throw new NoSuchObjectException(folderId + " : " + fromValue + " - " + toValue);
      }
      throw new SfSystemException(e);
    }



  }
  
  /**
   * Same folder resolution, permission check and status lookup as deleteTransition, but returns
   * the status field instead of changing anything.
   */
  protected FieldDO getStatusFieldDO(String folderId, Operation operation, UserSessionKey sessionKey)
      throws SfApplicationException {
    ObjectKey objectKey = coreService.getObjectKey(folderId, sessionKey);
    checkPermission(folderId, operation, sessionKey);
    FieldDO statusField;
    try {
      statusField =
          fieldService.getFieldData(getFolderKey(folderId, objectKey), "status", sessionKey);
      return statusField;
    } catch (NoSuchObjectException e) {
      throw new SfSystemException("Status field not found in folder " + folderId);
    }
  }

  /**
   * Get Field List for a tracker or Document folder.
   * 
   */
  protected FieldDO[] getFieldListForFolder(String folderId, UserSessionKey sessionKey)
      throws SfApplicationException {
    // No permission check is made here, unlike the workflow methods; the folder's kind only
    // decides which key the field service receives.
    ObjectKey objectKey = coreService.getObjectKey(folderId, sessionKey);
    return fieldService.getAllFields(getFolderKey(folderId, objectKey), sessionKey);
  }

  protected List<FieldNamedValueExtension> getPossibleRequiredFieldsForFolder(String folderId,
      Operation operation, UserSessionKey sessionKey) throws SfApplicationException {
    ObjectKey objectKey = coreService.getObjectKey(folderId, sessionKey);
    checkPermission(folderId, operation, sessionKey);
    // Permission is checked first; both boolean flags of the service call are passed as true.
    return fieldService.listPossibleTransitionRequiredFieldsWithHierarchy(
        getFolderKey(folderId, objectKey), true, true, sessionKey);
  }

  /**
   * Acceptable ids are those of the field's values whose text is not "---" and that have a
   * non-empty value class; fromValue may also be the literal "fldv-new" and toValue the literal
   * "fldv-any". The from check runs first, so when both are bad only fromValue is reported.
   */
  protected void isValidFromToValue(FieldKey fieldKey, String fromValue, String toValue,
      UserSessionKey sessionKey) {
    try {
      List<FieldValueData> fieldValues = fieldService.listFieldValues(fieldKey, sessionKey);
      List<String> validFieldValues = new ArrayList<String>();
      for (FieldValueData fieldValueRow : fieldValues) {
        if (!fieldValueRow.getValue().equals("---")
            && !StringUtil.isEmpty(fieldValueRow.getValueClass())) {
          validFieldValues.add(fieldValueRow.getId());
        }
      }
      if (!validFieldValues.contains(fromValue) && !fromValue.equals("fldv-new")) {
        throw new InvalidInputException("fromValue", "Invalid From StatusValue : " + fromValue);
      }
      if (!validFieldValues.contains(toValue) && !toValue.equals("fldv-any")) {
        throw new InvalidInputException("toValue", "Invalid to value : " + toValue);
      }
    } catch (NoSuchObjectException e) {
      // A field the service cannot find is reported against fieldId as an invalid status field,
      // not as a missing object.
      throw new InvalidInputException("fieldId", "Invalid status field");
    }
  }

  /**
   * Verifies whether the roles entered are valid.
   * 
   */
  public String isValidRole(String[] roleIds, ProjectPath projectPath, UserSessionKey sessionKey) {
    // Valid roles are the union of global roles, the roles the project inherits and the project's
    // own roles, compared by GUID.
    RoleList<RoleRow> roleList = rbacService.listRolesByType("Global", sessionKey);
    roleList.addAll(rbacService.listInheritedRolesByProject(projectPath, sessionKey));
    roleList.addAll(rbacService.listRolesByProject(projectPath, false, sessionKey));
    List<String> validRoles = new ArrayList<String>();
    List<String> inValidRoles = new ArrayList<String>();
    for (RoleRow roleRow : roleList) {
      validRoles.add(roleRow.getId().getGuid());
    }
    for (int i = 0; i < roleIds.length; i++) {
      // The id "*1" is always accepted without lookup. The result is null when every id is known,
      // otherwise the list's text form, such as "[r7, r9]" for two unknown ids.
      if (!(roleIds[i].equals("*1")) && !validRoles.contains(roleIds[i])) {
        inValidRoles.add(roleIds[i]);
      }
    }
    if (inValidRoles.isEmpty()) {
      return null;
    }
    return inValidRoles.toString();
  }

  public void isValidHiddenRequiredField(FolderKey folderKey, String[] fieldList,
      boolean isHiddenField, boolean includeHiddenOnCreate, UserSessionKey sessionKey)
          throws NoSuchObjectException {
    List<String> possibleFieldIds = new ArrayList<String>();
    // The allowed ids are the names in the service's list of possible transition fields, whose
    // content depends on includeHiddenOnCreate.
    NamedValue[] possibleFields = fieldService.listPossibleTransitionRequiredFields(folderKey,
        includeHiddenOnCreate, sessionKey);
    for (int i = 0; i < possibleFields.length; i++) {
      possibleFieldIds.add(possibleFields[i].getName());
    }
    // An id passes the format check only when it is "fild" followed by four or more digits, or
    // "fild-" followed by three or more non-space characters; matches() requires the whole id to
    // fit.
    Pattern pattern = Pattern.compile("(fild(?:\\d{4,}))|(fild-(?:\\S{3,}))");
    boolean matchRequired = false;
    // An empty array is accepted without any check; a null array throws NullPointerException on
    // its length.
    if (fieldList.length > 0) {
      for (String field : fieldList) {
        // The fixed names comment (trackers only), attachment (any folder) and review (document
        // folders only) skip the format check, but like every other id must still appear in the
        // allowed list.
        if ((folderKey instanceof TrackerKey && field.equals("comment")) || field.equals("attachment")
            || ((folderKey instanceof DocumentFolderKey) && field.equals("review"))) {
          matchRequired = true;
        } else {
          Matcher mHidden = pattern.matcher(field);
          matchRequired = mHidden.matches();
        }
        // The first failing id stops the loop; the caller's flag only decides whether the message
        // says hidden or required.
        if ((!matchRequired) || (!possibleFieldIds.contains(field))) {
          if (isHiddenField) {
            throw new InvalidInputException(field, "Invalid hiddenFieldId");
          } else {
            throw new InvalidInputException(field, "Invalid requiredFieldId");
          }

        }

      }

    }
  }

  protected ProjectPath getProjectPath(FolderKey folderKey, UserSessionKey sessionKey)
      throws NoSuchObjectException {
    // Resolves the folder path through the core service and keeps only its project part.
    return coreService.getFolderPath(folderKey, sessionKey).getProjectPath();
  }


  /**
   * Get the field value hierarchy.
   */
  protected FieldValueHierarchyHelper getFieldValueHierarchy(PostChildFieldEntity entity,
      FieldDO parentFieldDO) {
    // Both overloads read the same child-to-parent value map from their entity and share the
    // private builder further down.
    Map<String, String[]> fieldValues = entity.getChildParentFieldValues();

    return getFieldValueHierarchy(fieldValues, parentFieldDO);
  }

  /**
   * Get the field value hierarchy.
   */
  protected FieldValueHierarchyHelper getFieldValueHierarchy(PatchChildFieldEntity entity,
      FieldDO parentFieldDO) {
    Map<String, String[]> fieldValues = entity.getChildParentFieldValues();

    return getFieldValueHierarchy(fieldValues, parentFieldDO);
  }


  /**
   * Get the child field values for single select field.
   */
  protected String[] getSingleSelectChildFieldValues(PostChildFieldEntity entity) {
    // Returns the child value keys of the map, or null when the entity has no map; the array's
    // order follows the map's key set.
    if (entity.getChildParentFieldValues() != null) {
      Set<String> set = entity.getChildParentFieldValues().keySet();
      return set.toArray(new String[set.size()]);
    } else {
      return null;
    }
  }


  /**
   * Method to check whether there is any difference between old and new fields.
   * 
   */
  protected boolean hasUpdateChanges(FieldDO fieldDO, PatchFieldEntity entity,
      ObjectType objectType, UserSessionKey sessionKey) {
    // Copies each property the patch sets and that differs into fieldDO in place and reports
    // whether any did; a null property means leave unchanged. Validation can throw partway
    // through, after earlier properties have already been copied into fieldDO.
    boolean hasChanges = false;
    // Validate the entity fields
    validatePatchFields(entity);
    String fieldDisplayType = fieldDO.getFieldDisplayType().getValue();

    // Added for change in field label.
    if (!StringUtil.isEmpty(entity.getFieldName())
        && !entity.getFieldName().equals(fieldDO.getName())) {
      fieldDO.setName(entity.getFieldName());
      hasChanges = true;
    }

    // Flipping the required flag of a TEXT field also settles its default text: becoming required
    // adopts a differing default from the patch, becoming optional clears the default to an empty
    // string.
    if ((entity.getIsRequired() != null)
        && (fieldDO.getIsRequired() != entity.getIsRequired().booleanValue())) {
      fieldDO.setIsRequired(entity.getIsRequired());
      hasChanges = true;
      if ("TEXT".equals(fieldDisplayType)) {
        if (entity.getIsRequired()) {
          if (entity.getDefaultTextValue() != null
              && !entity.getDefaultTextValue().equals(fieldDO.getDefaultTextValue())) {
            fieldDO.setDefaultTextValue(entity.getDefaultTextValue());
          }
        } else {
          fieldDO.setDefaultTextValue("");
        }
      }
    } else {
      // When the flag is not flipped but the patch still says required, a differing default text
      // is applied and counts as a change on its own.
      if ("TEXT".equals(fieldDisplayType) && Boolean.TRUE.equals(entity.getIsRequired())) {
        if (entity.getDefaultTextValue() != null
            && !entity.getDefaultTextValue().equals(fieldDO.getDefaultTextValue())) {
          fieldDO.setDefaultTextValue(entity.getDefaultTextValue());
          hasChanges = true;
        }
      }
    }
    if ((entity.getIsDisabled() != null)
        && (fieldDO.getIsDisabled() != entity.getIsDisabled().booleanValue())) {
      fieldDO.setIsDisabled(entity.getIsDisabled());
      hasChanges = true;
    }

    if ((entity.getIsHiddenOnCreate() != null)
        && (fieldDO.getIsHiddenOnCreate() != entity.getIsHiddenOnCreate().booleanValue())) {
      fieldDO.setIsHiddenOnCreate(entity.getIsHiddenOnCreate());
      hasChanges = true;
    }
    if (entity.getHelpText() != null && !entity.getHelpText().equals(fieldDO.getHelpText())) {
      fieldDO.setHelpText(entity.getHelpText());
      hasChanges = true;
    }
    // Properties for Text fields
    if ("TEXT".equals(fieldDisplayType)) {
      // Size and line count must be positive integers even when they equal the stored values,
      // because the validator runs before the comparison.
      if (entity.getDisplaySize() != null) {
        validator.checkValueIsPositiveInteger(entity.getDisplaySize(), "displaySize");
        if (fieldDO.getDisplaySize() != entity.getDisplaySize().intValue()) {
          fieldDO.setDisplaySize(entity.getDisplaySize());
          hasChanges = true;
        }
      }
      if (entity.getDisplayLines() != null) {
        validator.checkValueIsPositiveInteger(entity.getDisplayLines(), "displayLines");
        if (fieldDO.getDisplayLines() != entity.getDisplayLines().intValue()) {
          fieldDO.setDisplayLines(entity.getDisplayLines());
          hasChanges = true;
        }
      }
      // A default value is checked against a pattern only when the pattern itself changes and the
      // patch carries a default; the tracker or document service does the check, chosen by the
      // object type.
      if (!StringUtil.isEmpty(entity.getPattern())
          && !entity.getPattern().equals(fieldDO.getPattern())) {
        fieldDO.setPattern(entity.getPattern());
        hasChanges = true;
        // To check the default value matches the pattern
        if (!StringUtil.isEmpty(entity.getDefaultTextValue())) {
          if (TrackerType.getType().equals(objectType)) {
            if (!trackerService.isValidText(entity.getPattern(), entity.getDefaultTextValue(),
                sessionKey)) {
              throw new InvalidInputException("fieldValues", "Default value doesnot "
                  + "match the pattern.");
            }
          } else if (DocumentFolderType.getType().equals(objectType)) {
            if (!documentService.isValidText(entity.getPattern(), entity.getDefaultTextValue(),
                sessionKey)) {
              throw new InvalidInputException("fieldValues", "Default value doesnot "
                  + "match the pattern.");
            }
          }
        }
      }
    }
    // Properties for Dropdown fields
    else if ("DROPDOWN".equals(fieldDisplayType)) {
      // processFieldValues can only switch hasChanges on, never off, so earlier changes are kept.
      // The literal "none" as parent id clears the parent and always counts as a change, even when
      // there was no parent.
      hasChanges = processFieldValues(fieldDO, entity) ? true : hasChanges;
      if ("none".equals(entity.getParentFieldId())) {
        fieldDO.setParentField(null);
        hasChanges = true;
      }
    }
    // Properties for Multiselect fields
    else if ("MULTISELECT".equals(fieldDisplayType)) {
      hasChanges = processFieldValues(fieldDO, entity) ? true : hasChanges;
    }
    // Properties for User fields. 
    else if ("USER".equals(fieldDisplayType)) {
      if (!StringUtil.isEmpty(entity.getUserFilter())
          && !entity.getUserFilter().equals(fieldDO.getUserFilter())) {
        fieldDO.setUserFilter(entity.getUserFilter());
        hasChanges = true;
      }
      // For USER fields the patch must always name the filter as user_proj_member or user_all,
      // even when nothing else changes, or the request fails. Default users are replaced only when
      // the list is non-empty and resolves to at least one key.
      if ("user_proj_member".equals(entity.getUserFilter())
          || "user_all".equals(entity.getUserFilter())) {
        if ((entity.getDefaultUsers() != null) && (entity.getDefaultUsers().size() > 0)) {
          UserKey[] userKeys = validator.getUserKeys(entity, sessionKey, false);
          if (userKeys.length != 0) {
            fieldDO.setDefaultUserKeys(userKeys);
            hasChanges = true;
          }
        }
      } else {
        throw new InvalidInputException("userFilter", "Allowed filter values are: "
            + "user_proj_member or user_all");
      }
    }
    return hasChanges;
  }

  /**
   * Validates the title when one is given, and rejects a patch that sets both required and
   * disabled to true.
   */
  private void validatePatchFields(PatchFieldEntity entity) {
    if (entity.getFieldName() != null) {
      validator.validateFieldTitle(entity.getFieldName());
    }
    if ((entity.getIsRequired() != null) && (entity.getIsDisabled() != null)) {
      if (entity.getIsRequired() && entity.getIsDisabled()) {
        throw new InvalidInputException("isRequired", "Field cannot be both required and disabled.");
      }
    }
  }

  /**
   * Merges the patch's value list into fieldDO and returns whether anything changed. Entities with
   * an id update or delete the existing value of that id, entities without one create new values,
   * and each entity's 1-based position in the patch becomes its display order. Example: existing
   * a(1), b(2) and a patch [b, new "C", a] give b(1), C(2), a(3).
   */
  private boolean processFieldValues(FieldDO fieldDO, PatchFieldEntity entity) {
    boolean hasChanges = false;
    FieldValueDO[] fieldValueDO = fieldDO.getFieldValues();
    FieldValueEntity[] fieldValueEntity = entity.getFieldValues();
    List<FieldValueDO> newFieldValues = new LinkedList<FieldValueDO>();
    Set<String> duplicateValues = new HashSet<String>();
    Set<String> deletedValues = new HashSet<String>();
    int index = 1;
    // A patch without a value list leaves the values untouched and reports no change.
    if (fieldValueEntity == null) {
      return hasChanges;
    }
    // An empty list clears all values when the field has other than exactly one value; with
    // exactly one, the loops below find nothing to apply and that value is kept.
    if ((fieldValueEntity.length == 0) && (fieldValueDO.length != 1)) {
      // 0 signifies all existing field values should be deleted.
      fieldDO.setFieldValues(newFieldValues.toArray(new FieldValueDO[0]));
    } else {
      // Checking id's
      for (FieldValueEntity valueEntity : fieldValueEntity) {
        // Every non-empty id must belong to this field, and this is checked before any value is
        // modified, so a bad id leaves fieldDO as it was.
        boolean isValidFieldValueId = StringUtil.isEmpty(valueEntity.getId());
        for (FieldValueDO valueDO : fieldValueDO) {
          if (StringUtil.isEmpty(valueEntity.getId())) {
            isValidFieldValueId = true;
            continue;
          }
          if (valueDO.getId().getGuid().equals(valueEntity.getId())) {
            isValidFieldValueId = true;
            break;
          }
        }
        if (!isValidFieldValueId) {
          throw new InvalidInputException("fieldValues", valueEntity.getId()
              + " is not a valid field value id for this field");
        }
      }
      // A dropdown needs a default: if no entity is flagged, the first entity in the patch is
      // marked default, and that flag then flows into the updates below.
      if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType())) {
        boolean isDefaultAvailable = false;
        for (FieldValueEntity valueEntity : fieldValueEntity) {
          if (valueEntity.getIsDefault() != null && valueEntity.getIsDefault()) {
            isDefaultAvailable = true;
            break;
          }
        }
        if (!isDefaultAvailable && fieldValueEntity.length > 0) {
          fieldValueEntity[0].setDefault(true);
        }
      }
      // First check and update existing field values.
      for (FieldValueDO valueDO : fieldValueDO) {
        // index counts positions in the patch and restarts for each existing value, so when the
        // ids match it equals the matching entity's 1-based position.
        index = 1;
        for (FieldValueEntity valueEntity : fieldValueEntity) {
          String valueKey = valueDO.getId().getGuid();
          if (valueKey.equals(valueEntity.getId())) {
            if ((valueEntity.getIsDeleted() != null) && (valueEntity.getIsDeleted())) {
              // Deleted ids are only collected here; the value itself is dropped when the kept
              // values are gathered below.
              deletedValues.add(valueKey);
              hasChanges = true;
            } else {
              String value = valueEntity.getValue();
              if (!StringUtil.isEmpty(value) && !valueDO.getValue().equals(valueEntity.getValue())) {
                // duplicateValues holds the renamed and new texts seen so far; a second identical
                // text among them is rejected.
                if (duplicateValues.contains(valueEntity.getValue())) {
                  throw new InvalidInputException("fieldValues", "Duplicate field values.");
                } else {
                  duplicateValues.add(valueEntity.getValue());
                }
                valueDO.setValue(valueEntity.getValue());
                hasChanges = true;
              }
              if (valueEntity.getIsDefault() != null
                  && valueDO.getIsDefault() != valueEntity.getIsDefault().booleanValue()) {
                hasChanges = true;
                valueDO.setIsDefault(valueEntity.getIsDefault());
              }
              // The display order follows the position in the given list.
              if (valueDO.getDisplayOrder() != index) {
                hasChanges = true;
                valueDO.setDisplayOrder(index);
              }

              // Only a field named status carries value classes; a class is replaced only when
              // both old and new are non-empty and differ, and the new one must be Open or Close.
              if ("status".equals(fieldDO.getName())) {
                if (!StringUtil.isEmpty(valueDO.getValueClass())
                    && !StringUtil.isEmpty(valueEntity.getValueClass())) {
                  if (!valueDO.getValueClass().equals(valueEntity.getValueClass())) {
                    validateValueClass(valueEntity.getValueClass());
                    hasChanges = true;
                    valueDO.setValueClass(valueEntity.getValueClass());
                  }
                }

              }
            }
          }
          index++;
        }
      }
      // Add existing field values to fieldList not got deleted.
      for (FieldValueDO valueDO : fieldValueDO) {
        if (!deletedValues.contains(valueDO.getId().getGuid())) {
          newFieldValues.add(valueDO);
        }
      }
      // Populate new Field Values
      index = 1;
      // A new value must have non-empty text not already used by a renamed or earlier new value;
      // on a status field it also needs a valid class.
      for (FieldValueEntity valueEntity : fieldValueEntity) {
        if (StringUtil.isEmpty(valueEntity.getId())) {
          FieldValueDO newvalueDO = new FieldValueDO();
          if (StringUtil.isEmpty(valueEntity.getValue())) {
            throw new InvalidInputException("fieldValues",
                "Some field values cannot " + "be empty or null");
          } else if (duplicateValues.contains(valueEntity.getValue())) {
            throw new InvalidInputException("fieldValues", "Duplicate field values.");
          } else {
            duplicateValues.add(valueEntity.getValue());
          }
          newvalueDO.setValue(valueEntity.getValue());
          if (valueEntity.getIsDefault() != null) {
            newvalueDO.setIsDefault(valueEntity.getIsDefault());
          }
          if ("status".equals(fieldDO.getName())) {
            if (StringUtil.isEmpty(valueEntity.getValueClass())) {
              // Throw error as valueClass is mandatory.
              throw new InvalidInputException("fieldValues",
                  "valueClass is mandatory for status field");
            }
            validateValueClass(valueEntity.getValueClass());
            newvalueDO.setValueClass(valueEntity.getValueClass());
          }
          // The display order follows the position in the given list.
          newvalueDO.setDisplayOrder(index);

          newFieldValues.add(newvalueDO);
          hasChanges = true;
        }
        index++;
      }
      // Sort the field values based on displayOrder.
      newFieldValues.sort((valueDO1, valueDO2) ->
          Integer.compare(valueDO1.getDisplayOrder(), valueDO2.getDisplayOrder()));
      // Kept and new values are sorted together by display order; kept values absent from the
      // patch retain their stored order and may share a number with a patched value.
      fieldDO.setFieldValues(newFieldValues.toArray(new FieldValueDO[newFieldValues.size()]));
    }
    // A changed list length counts as a change even when no single value reported one, for example
    // when all values were cleared.
    if (fieldValueDO.length != newFieldValues.size()) {
      hasChanges = true;
    }
    return hasChanges;
  }

  /**
   * Dispatches to the validator by display type; any other type passes without validation.
   */
  protected void validateFields(PostFieldEntity entity, UserSessionKey sessionKey) {
    // Validate the fields before creating them in the DB.
    if ("TEXT".equals(entity.getFieldDisplayType())) {
      validator.validateTextField(entity, sessionKey);
    } else if ("DROPDOWN".equals(entity.getFieldDisplayType())) {
      validator.validateDropdownField(entity, sessionKey);
    } else if ("MULTISELECT".equals(entity.getFieldDisplayType())) {
      validator.validateMultiselectField(entity);
    } else if ("DATE".equals(entity.getFieldDisplayType())) {
      validator.validateDateField(entity);
    } else if ("USER".equals(entity.getFieldDisplayType())) {
      validator.validateUserField(entity);
    }
  }

  protected UserKey[] getUserKeys(Entity entity, UserSessionKey sessionKey) {
    // Resolves the entity's users with the validator's flag set to true; hasUpdateChanges makes
    // the same call with false.
    return validator.getUserKeys(entity, sessionKey, true);
  }

  /**
   * Method to get the list of FolderLayoutDO of a tracker and document.
   */
  protected List<FolderLayoutDO> getFolderLayoutList(FolderKey folderKey,
      UserSessionKey sessionKey) {
    // Returns the folder's layout entries as the layout service provides them.
    return folderLayoutService.getFolderLayout(folderKey, sessionKey);
  }

  /**
   * Method to update folder layout of a given folder.
   */
  protected void updateFolderLayout(FolderKey folderKey, List<FolderLayoutDO> folderLayoutList,
      UserSessionKey sessionKey) throws NoSuchObjectException {
    // Hands the whole list to the layout service, which replaces the folder's layout with it.
    folderLayoutService.setFolderLayout(folderKey, folderLayoutList, sessionKey);
  }

  /**
   * This will delete a field/layout separator from tracker and document.
   */
  protected void deleteFolderFieldOrLayoutSeparator(FolderLayoutKey folderLayoutId,
      UserSessionKey sessionKey) throws SfApplicationException {
    // The layout entry is loaded first: if it is bound to a field, that field must exist and not
    // be deleted, and a field without a member name cannot be removed. The admin permission for
    // the folder's kind is checked only after these field checks.
    FolderLayoutDO folderLayoutDO =
        folderLayoutService.getFolderLayoutData(folderLayoutId, sessionKey);
    if (folderLayoutDO.getFieldId() != null) {
      FieldDO fieldDO = getFieldDO(folderLayoutDO.getFieldId().getGuid(), sessionKey);
      if (fieldDO.getMemberName() == null) {
        throw new CannotDeleteFieldException(fieldDO.getFolderPath(), fieldDO.getName());
      }
    }
    if (folderLayoutDO.getFolderKey() instanceof TrackerKey) {
      checkPermission(folderLayoutDO.getFolderKey().getGuid(), TrackerType.CATEGORY_ADMIN.ADMIN,
          sessionKey);
    } else if (folderLayoutDO.getFolderKey() instanceof DocumentFolderKey) {
      checkPermission(folderLayoutDO.getFolderKey().getGuid(),
          DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey);
    }
    folderLayoutService.deleteFolderLayout(folderLayoutId, sessionKey);
  }

  /**
   * This will add a layout separator/field to tracker and document.
   */
  protected FolderLayoutDO addFolderLayoutSeparator(FolderKey folderKey, String separatorType,
      String separatorLabel, int displayOrder, UserSessionKey sessionKey)
          throws NoSuchObjectException, ObjectAlreadyExistsException {
    // Separators are created without a field and with the fixed layout type "separator";
    // separatorType, label and order are passed through unchanged.
    return folderLayoutService.createFolderLayout(folderKey, null, separatorType, separatorLabel,
        displayOrder, "separator", sessionKey);
  }

  /**
   * This will change the field/layout separator label.
   */
  protected void changeLayoutSeparatorLabel(String folderLayoutId, String separatorLabel,
      UserSessionKey sessionKey) throws NoSuchObjectException {
    // The entry is fetched and its result discarded, so a failing lookup stops the call before the
    // label is changed.
    folderLayoutService.getFolderLayoutData(new FolderLayoutKey((folderLayoutId)), sessionKey);
    folderLayoutService.changeFolderLayoutLabel(new FolderLayoutKey((folderLayoutId)),
        separatorLabel, sessionKey);
  }

  /**
   * Method to change the display order of folder layout ids.
   */
  protected Map<String, FolderLayoutDO> changeFolderLayoutDisplayOrder(
      PatchFolderLayoutDisplayOrderEntity entity,
      Map<String, FolderLayoutDO> idFolderLayoutDOMap) {
    // Display orders become the 0-based positions in the request: ids ["x","y"] give x order 0 and
    // y order 1. Unknown ids are skipped, unlisted entries keep their order, and the same map,
    // changed in place, is returned.
    String[] ids = entity.getFolderLayoutIds();
    for (int i = 0; i < ids.length; i++) {
      String id = ids[i];
      FolderLayoutDO folderLayoutDO = idFolderLayoutDOMap.get(id);
      if (folderLayoutDO != null) {
        folderLayoutDO.setDisplayOrder(i);
      }
    }
    return idFolderLayoutDOMap;
  }

  /**
   * Get valid parent fields.
   */
  protected FieldList getValidParentFields(FolderKey folderKey, UserSessionKey sessionKey)
      throws NoSuchObjectException {
    return fieldService.listValidParentFields(folderKey, sessionKey);
  }

  protected Map<String, List<String>> getParentChildValuesRelationship(FieldDO childFieldDO,
      UserSessionKey sessionKey) throws SfApplicationException {

    // Groups the relationships by child value GUID, each mapped to the GUIDs of its parent values;
    // rows (c1,p1) and (c1,p2) give {c1: [p1, p2]}. A child value without any relationship gets no
    // key.
    Collection<FieldValueRelationshipDO> fvrs =
        fieldService.getAllFieldRelationshipsByChild(childFieldDO.getId(), sessionKey);
    Map<String, List<String>> selectedFvrs = new HashMap<String, List<String>>();
    List<String> relationships;
    for (FieldValueRelationshipDO relation : fvrs) {
      relationships = selectedFvrs.get(relation.getChild().getId().getGuid());
      if (relationships == null) {
        relationships = new ArrayList<String>();
        selectedFvrs.put(relation.getChild().getId().getGuid(), relationships);
      }
      relationships.add(relation.getParent().getId().getGuid());
    }
    return selectedFvrs;
  }

  /**
   * Rebuilds fieldDO's values from an id-to-text map and an id-to-order map. Existing ids found in
   * the text map are renamed and kept, existing ids missing from it are dropped after the items
   * holding them are reset, and leftover map keys become new values. The final order comes from
   * the order map through a TreeMap.
   */
  @SuppressFBWarnings("WMI_WRONG_MAP_ITERATOR")
  protected FieldDO procesFieldDO(FolderKey folderKey, LinkedHashMap<String, String> fieldVauesMap,
      Map<String, Integer> displayOrderMap, FieldDO fieldDO, UserSessionKey sessionKey)
          throws RBACPermissionDeniedException, FieldException, NoSuchObjectException {
    Map<Integer, FieldValueDO> newFieldValuesMap = new TreeMap<Integer, FieldValueDO>();
    FieldValueDO[] originalValueArray = fieldDO.getFieldValues();
    boolean errorsFound = false;
    // The first pass only checks that no value about to be removed is still in use, so a refusal
    // happens before any value is renamed or any item is reset.
    for (int i = 0; i < originalValueArray.length; i++) {
      FieldValueDO fieldValueDO = originalValueArray[i];
      String value = fieldValueDO.getValue();
      if (!StringUtil.isEmpty(value)) {
        String key = fieldValueDO.getId().getGuid();
        // if key not found in the field values map then we are deleting it
        if (!fieldVauesMap.containsKey(key)) {
          // The folder's object type picks the tracker or document service; any folder that is not
          // a tracker is cast to a document folder key.
          if (TrackerType.getType().equals(folderKey.getObjectType())) {
            if (trackerService.isFieldValueInUse((TrackerKey) folderKey, fieldDO.getName(), value,
                sessionKey)) {
              throw new InvalidInputException(value,
                  "Cannot delete field value since the field is in use");
            }
          } else {
            if (documentService.isFieldValueInUse((DocumentFolderKey) folderKey, fieldDO.getName(),
                value, sessionKey)) {
              throw new InvalidInputException(value,
                  "Cannot delete field value since the field is in use");
            }
          }
        }
      }
    }
    for (int i = 0; i < originalValueArray.length; i++) {
      FieldValueDO fieldValueDO = originalValueArray[i];
      String value = fieldValueDO.getValue();
      // Values with empty text are skipped in both passes, so they are neither kept nor reset and
      // drop out of the new list.
      if (!StringUtil.isEmpty(value)) {
        String key = fieldValueDO.getId().getGuid();
        if (fieldVauesMap.containsKey(key)) {
          fieldValueDO.setValue(fieldVauesMap.get(key).toString());

          // Removing the key leaves only ids with no existing value in the map, which the loop
          // below turns into new values.
          fieldVauesMap.remove(key); // Remove the retained value, since we dont want
                                     // to add it again
          newFieldValuesMap.put(displayOrderMap.get(key), fieldValueDO);
        } else {
          // if key not found in the field values map then we are deleting it
          try {
            // Items still holding a removed value get that field reset through the service; a
            // NoSuchObjectException there becomes a system error naming the field and value.
            if (TrackerType.getType().equals(folderKey.getObjectType())) {
              trackerService.resetDeletedArtifactsField((TrackerKey) folderKey, fieldDO.getName(),
                  value, sessionKey);
            } else {
              documentService.resetDeletedDocumentsField((DocumentFolderKey) folderKey,
                  fieldDO.getName(), value, sessionKey);
            }

          } catch (NoSuchObjectException e) {
            throw new SfSystemException("Could not reset deleted artifacts" + " while deleting "
                + "a field value (" + fieldDO.getName() + "=" + value + ")", e);
          }
        }

      }

    }
    // Each leftover entry becomes a new value with no value class and not marked default.
    for (String key : fieldVauesMap.keySet()) {
      FieldValueDO newDO = new FieldValueDO();
      newDO.setValue(fieldVauesMap.get(key).toString());
      newDO.setValueClass(null);
      newDO.setIsDefault(false);
      newFieldValuesMap.put(displayOrderMap.get(key), newDO);
    }
    // Iterating the TreeMap yields values in ascending display order; orders must be distinct,
    // since equal orders share one entry and only the last value put under it stays.
    List<FieldValueDO> newFieldValues = new ArrayList<FieldValueDO>();
    for (Integer keyInteger : newFieldValuesMap.keySet()) {
      FieldValueDO newFieldValueDO = newFieldValuesMap.get(keyInteger);
      newFieldValues.add(newFieldValueDO);
    }
    fieldDO.setFieldValues(newFieldValues.toArray(new FieldValueDO[0]));
    return fieldDO;
  }

  /**
   * Turns a child-to-parent-values map into relationships on a helper for the parent field. Each
   * parent value given must be one of the parent field's own value GUIDs, and every child key must
   * be non-empty. A null or empty map, or a parent without values, returns the helper with no
   * relationships.
   */
  @SuppressFBWarnings("WMI_WRONG_MAP_ITERATOR")
  private FieldValueHierarchyHelper getFieldValueHierarchy(Map<String, String[]> fieldValues,
      FieldDO parentFieldDO) {

    FieldValueHierarchyHelper fvhh = new FieldValueHierarchyHelper(parentFieldDO);
    Set<String> parentFieldValues = new HashSet<String>();

    for (FieldValueDO fv : parentFieldDO.getFieldValues()) {
      parentFieldValues.add(fv.key().getGuid());
    }
    if (fieldValues != null && fieldValues.size() > 0 && parentFieldValues.size() > 0) {
      Set<String> childValues = fieldValues.keySet();

      for (String childValue : childValues) {
        if (StringUtil.isEmpty(childValue)) {
          throw new InvalidInputException("childParentFieldValues", "Child field values cannot be "
              + "empty or null");
        }
        // The first unknown parent value stops the build with an error naming the parent field and
        // that value.
        for (String mappedValue : fieldValues.get(childValue)) {
          FieldValueKey parentValueKey =
              parentFieldValues.contains(mappedValue) ? new FieldValueKey(mappedValue) : null;
          if (parentValueKey == null) {
            throw new InvalidInputException("childParentFieldValues",
                parentFieldDO.getName() + " does not have " + mappedValue);
          } else {
            fvhh.addRelationship(parentValueKey, childValue);
          }
        }
      }
    }
    return fvhh;
  }

  protected void checkForRootFolder(String folderId, UserSessionKey sessionKey)
      throws NoSuchObjectException {
    // Only a folder whose path string is exactly "docman.root" counts as a root folder.
    FolderPath fp = coreService.getFolderPath(coreService.getFolderKey(folderId, sessionKey),
        sessionKey);
    if (!"docman.root".equals(fp.getFolderPathString())) {
      throw new InvalidInputException("folderId", "The given folder id is not a root folder");
    }
  }


  protected void checkForValidParentField(String parentField, FieldDO fieldDO,
      FolderKey folderKey, UserSessionKey sessionKey) throws NoSuchObjectException {
    // An empty id is refused; "none" and the field's current parent are accepted without lookup,
    // and any other id must be among the folder's valid parent fields.
    if (StringUtil.isEmpty(parentField)) {
      throw new InvalidInputException("parentFieldId", "Parent field cannot be empty but if"
          + "you want to remove the parent child relationship,"
          + " please set the parentFieldId value as 'none'");
    } else if (!("none".equals(parentField)
        || (fieldDO.getParentField() != null
        && fieldDO.getParentField().getId().getGuid().equals(parentField)))) {
      List<FieldRow> fieldRowList = getValidParentFields(folderKey, sessionKey);
      boolean isValidParentField = false;
      for (FieldRow fr : fieldRowList) {
        if (fr.getId().getGuid().equals(parentField)) {
          isValidParentField = true;
          break;
        }
      }
      if (!isValidParentField) {
        throw new InvalidInputException("parentFieldId", "Invalid parent field");
      }

    }
  }

  /**
   * Swaps roles into named values: each map key becomes the value and each map value the name, so
   * {"r1":"Admin"} gives name Admin and value r1. A null or empty map gives an empty array.
   */
  protected NamedValue[] getNamedValueMap(Map<String, String> roles) {
    List<NamedValue> roleList = new ArrayList<NamedValue>();
    if (roles == null || roles.size() == 0) {
      return roleList.toArray(new NamedValue[0]);
    }
    for (Map.Entry<String, String> entry : roles.entrySet()) {
      NamedValue namedValue = new NamedValue();
      namedValue.setValue(entry.getKey());
      namedValue.setName(entry.getValue());
      roleList.add(namedValue);
    }
    return roleList.toArray(new NamedValue[roleList.size()]);
  }

  /**
   * Transitions without an order get Integer.MAX_VALUE, so any ascending comparison by order puts
   * them after every ordered transition.
   */
  protected void setDisplayOrder(List<TransitionData> transitions) {
    for (TransitionData transitionRow : transitions) {
      if (transitionRow.getDisplayOrder() == null) {
        transitionRow.setDisplayOrder(new Integer(Integer.MAX_VALUE));
      }
    }
  }

  protected void validateIsValidTrackerField(String fieldId, String folderId,
      UserSessionKey sessionKey) throws NoSuchObjectException {
    // Only the folder id decides the outcome; fieldId is used just to label the error.
    ObjectKey objectKey = coreService.getObjectKey(folderId, sessionKey);
    if (!(objectKey instanceof TrackerKey)) {
      throw new InvalidInputException(fieldId, "The field is not a tracker field");
    }
  }

  protected void validateIsValidDocumentField(String fieldId, String folderId,
      UserSessionKey sessionKey) throws NoSuchObjectException {
    // Same check as for trackers, requiring a document folder instead.
    ObjectKey objectKey = coreService.getObjectKey(folderId, sessionKey);
    if (!(objectKey instanceof DocumentFolderKey)) {
      throw new InvalidInputException(fieldId, "The field is not a document field");
    }
  }

  protected void validateHiddenFields(PostFolderWorkflowEntity wrkflowEntity, FolderKey folderKey,
      UserSessionKey sessionKey) throws NoSuchObjectException {


    // Both arrays must be non-null. Hidden ids are validated as hidden fields first, then any id
    // that is both hidden and required is rejected, with all such ids listed in one error.
    String[] requiredList = wrkflowEntity.getRequiredFieldIds();
    String[] hiddenList = wrkflowEntity.getHiddenFieldIds();
    List<String> inHiddenFields = new ArrayList<String>();
    boolean isHiddenField = true;
    boolean includeHiddenOnCreate = true;

    if (TransitionConstants.WILDCARD_VALUE_NEW.getGuid().equals(wrkflowEntity.getFromValue())) {
      // To allow transition which are created on Hidden-On-Create fields
      includeHiddenOnCreate = false;
    }

    isValidHiddenRequiredField(folderKey, hiddenList, isHiddenField, includeHiddenOnCreate,
        sessionKey);

    List<String> requiredFields = Arrays.asList(requiredList);

    if (hiddenList.length > 0) {
      for (String field : hiddenList) {
        if (requiredFields.contains(field)) {
          inHiddenFields.add(field);
        }
      }
    }

    if (inHiddenFields.size() > 0) {
      throw new InvalidInputException("hiddenFieldIds",
          "field which is a requiredField cannot " + "be made hidden:" + inHiddenFields);
    }
  }


  protected void validateRequiredFields(PostFolderWorkflowEntity wrkflowEntity, FolderKey folderKey,
      UserSessionKey sessionKey) throws NoSuchObjectException {

    // Required ids go through the same id check as hidden ones, with errors labelled as required
    // fields and the same new-item rule for hidden-on-create fields.
    String[] requiredList = wrkflowEntity.getRequiredFieldIds();
    boolean isHiddenField = false;
    boolean includeHiddenOnCreate = true;

    if (TransitionConstants.WILDCARD_VALUE_NEW.getGuid().equals(wrkflowEntity.getFromValue())) {
      // To allow transition which are created on Hidden-On-Create fields
      includeHiddenOnCreate = false;
    }
    isValidHiddenRequiredField(folderKey, requiredList, isHiddenField, includeHiddenOnCreate,
        sessionKey);
  }


  private void validateValueClass(String valueClass) {
    // Only the exact texts Open and Close are accepted; case and surrounding spaces matter.
    if (!("Open".equals(valueClass)
        || "Close".equals(valueClass))) {
      throw new InvalidInputException("fieldValues", "Field value class should be either Open "
          + "or Close");
    }
  }
}
