package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Util class for docman.
 */
public class DocumentUtil {
  /** Flag value for document editing */
  public static final int DOCUMENT_EDIT = 1;
  /** Flag value for document downloading */
  public static final int DOCUMENT_DOWNLOAD = 2;

  /** Logger. */
  private static final Logger smLogger = Logger.getLogger(DocumentUtil.class);
  
  /**
   * Determine whether or not the document is locked for the user. 
   * @param docData Document to check.
   * @param operation operation
   * @param userName user
   * @return true if locked; false else
   */
  public static boolean isDocumentLockedForUser(DocumentDO docData, int operation,
    String userName) {
    // Super users can always operate
    if (AbstractAction.isSuperUser()) {
      // A super user is never treated as locked out, whatever the operation or lock holder.
      return false;
    }
    
    // EDIT is blocked when another user holds the lock and force unlock is either disallowed on
    // the document or not granted to this user. DOWNLOAD applies only to restricted documents and
    // requires a non-null userName. Any other operation value is never locked.
    if (operation == DOCUMENT_EDIT) {
      // can't check out document if someone else has it
      return docData.getLockedBy() != null && !docData.getLockedBy().equals(userName) &&
          (!docData.getAllowForceUnlock() || !AccessControl.hasPermission(
              SfActionServlet.getRequest(), DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK));
      
    } else if (operation == DOCUMENT_DOWNLOAD) {
      // can't download a restricted document unless the user holds the lock or may force unlock
      return docData.getDownloadRestricted() && !userName.equals(docData.getLockedBy())&&
          (!docData.getAllowForceUnlock() || !AccessControl.hasPermission(
              SfActionServlet.getRequest(), DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK));
    }
    return false;
  }
  
  /**
   * Load flex field value map using custom flex field layout for the folder
   * specified in HttpServletRequest.
   * 
   * @param httpServletRequest
   *          current HttpServletRequest
   * @param sessionKey
   *          UserSessionKey
   * @throws NoSuchObjectException
   */
  public static void loadFieldsMapInRequest(HttpServletRequest httpServletRequest, 
    UserSessionKey sessionKey) throws NoSuchObjectException {
    // This reuses the layout list cached on the request when one is present.
    List folderLayoutList = DocumentUtil.getFolderLayoutList(httpServletRequest, sessionKey);
    Map folderLayoutFieldsMap = new HashMap();
    FieldService fieldService = ServiceUtil.getFieldService();
    Iterator iter = folderLayoutList.iterator();

    while (iter.hasNext()) {
      FolderLayoutDO folderLayoutDO = (FolderLayoutDO) iter.next();
      FieldDO field = null;

      // Layout entries with no field id are skipped. The map is keyed by field GUID.
      if (folderLayoutDO.getFieldId() != null) {
        field = fieldService.getFieldData(folderLayoutDO.getFieldId(),
            new UserSessionKey[] { sessionKey });
        folderLayoutFieldsMap.put(field.getId().getGuid(), field);
      }
    }

    httpServletRequest.setAttribute("folderLayoutFieldsMap", folderLayoutFieldsMap);
  }

  /**
   * Get folder layout information.
   * 
   * @return List
   */
  public static List getFolderLayoutList(HttpServletRequest httpServletRequest, 
    UserSessionKey sessionKey) {
    List folderLayoutList = 
        (List) httpServletRequest.getAttribute("folderLayoutList");
    ProjectPath projectPath = (ProjectPath) httpServletRequest.getAttribute("projectPath");

    // The request attribute acts as a per-request cache, so the service is only called once.
    if (folderLayoutList == null) {
      FolderKey folderKey = RequestUtil.getFolderKey(httpServletRequest);
      folderLayoutList = ServiceUtil.getFolderLayoutService()
          .getFolderLayout(folderKey, new UserSessionKey[] { sessionKey });
    }

    // This shares the "folderLayoutList" attribute with getDocFolderLayoutList, so whichever runs
    // first in a request fixes the list for both.
    httpServletRequest.setAttribute("folderLayoutList", folderLayoutList);

    return folderLayoutList;
  }

  /**
   * getSelectedFieldValueOptions
   * 
   * @param parentFV
   * @param sessionKey
   * @return Returns a Collection
   * @throws NoSuchObjectException
   */
  public static Collection<FieldValueDO> getSelectedFieldValueOptions(UserSessionKey sessionKey,
    FieldValueDO parentFV) throws NoSuchObjectException {
    // A null parent is reported as a missing object rather than returning an empty collection.
    if (parentFV == null) {
      throw new NoSuchObjectException("Unknown object");
    }

    List<FieldValueDO> allChildFV = new ArrayList<FieldValueDO>();

    Collection<FieldValueRelationshipDO> validChildFV = ServiceUtil.getFieldService()
        .getByParentValue(parentFV.key(), new UserSessionKey[] { sessionKey });

    for (FieldValueRelationshipDO fvr : validChildFV) {
      allChildFV.add(fvr.getChild());
    }

    // The list is sorted by display order. Children with the same display order are all kept, in
    // the order the service lists them.
    Collections.sort(allChildFV, new Comparator<FieldValueDO>() {
      @Override
      public int compare(FieldValueDO arg0, FieldValueDO arg1) {
        return arg0.getDisplayOrder() - arg1.getDisplayOrder();
      }
    });

    return (allChildFV);
  }

  /**
   * Get document folder layout information.
   * 
   * @return List
   * @throws NoSuchObjectException
   */
  public static List getDocFolderLayoutList(HttpServletRequest httpServletRequest, 
    UserSessionKey sessionKey) throws NoSuchObjectException {
    List folderLayoutList = 
        (List) httpServletRequest.getAttribute("folderLayoutList");
    ProjectPath projectPath = 
        (ProjectPath) httpServletRequest.getAttribute("projectPath");

    // This uses the docman root folder of the project. It requires the "projectPath" request
    // attribute whenever no list is cached yet.
    if (folderLayoutList == null) {
      FolderKey folderKey = ServiceUtil.getDocumentService().getDocumentFolderKey(
          projectPath.getProjectPathString(), "docman.root", 
          new UserSessionKey[] { sessionKey });
     
      folderLayoutList = ServiceUtil.getFolderLayoutService()
          .getFolderLayout(folderKey, new UserSessionKey[] { sessionKey });
    }

    httpServletRequest.setAttribute("folderLayoutList", folderLayoutList);

    return folderLayoutList;
  }

  /**
   * getDefaultMultiselectFieldValue
   * 
   * @param fieldDO the field DO to fetch values from
   * @return Returns a String array
   */
  public static String[] getDefaultMultiselectFieldValue(FieldDO fieldDO) {
    // All default values are returned in field order, or an empty array when none is marked
    // default.
    List<String> defaultValues = new ArrayList<String>();
    FieldValueDO[] fieldValues = fieldDO.getFieldValues();

    for (int i = 0; i < fieldValues.length; i++) {
      FieldValueDO fieldValue = fieldValues[i];

      if (fieldValue.getIsDefault()) {
        defaultValues.add(fieldValue.getValue());
      }
    }

    return defaultValues.toArray(new String[0]);
  }

  /**
   * getDefaultUserselectFieldValue
   * 
   * @param fieldDO the field DO to fetch values from
   * @return Returns a String
   */
  public static String getDefaultUserselectFieldValue(FieldDO fieldDO) {
    StringBuilder defaultUsers = new StringBuilder();
    UserKey[] defaultUserKeys = fieldDO.getDefaultUserKeys();

    // Every key gets a trailing comma. For example, two default users g1 and g2 give "g1,g2,", and
    // none gives "".
    for (int keyIndex = 0; keyIndex < defaultUserKeys.length; keyIndex++) {
      defaultUsers.append(defaultUserKeys[keyIndex].getGuid());
      defaultUsers.append(",");
    }

    return defaultUsers.toString();
  }

  /**
   * getDefaultFieldValue
   * 
   * @param fieldDO the field DO to fetch values from
   * @return Returns a String
   */
  public static String getDefaultFieldValue(FieldDO fieldDO) {
    String defaultValue = "";
    FieldValueDO[] fieldValues = fieldDO.getFieldValues();

    // Only the first default counts, and "" is returned when none is marked default.
    for (int i = 0; i < fieldValues.length; i++) {
      FieldValueDO fieldValue = fieldValues[i];

      if (fieldValue.getIsDefault()) {
        defaultValue = fieldValue.getValue();

        break;
      }
    }

    return defaultValue;
  }

  /**
   * Translates the field id keyed map input into a field name keyed map for docman
   * 
   * @param sessionId
   *          user identifier
   * @param errors
   *          validation errors
   * @param idMap
   *          id mapped fields values
   * @param fields
   *          all fields for the document service's folder
   * @param request the request
   * @return flex field value map for docman
   * @throws NoSuchObjectException thrown if a referenced object does not exist
   */
  public static ValueMap getNameMapFromIdMap(UserSessionKey sessionId, 
    ActionErrors errors, ValueMap idMap, FieldDO[] fields, HttpServletRequest request)
      throws NoSuchObjectException {
    ValueMap result = new ValueMap();
    Map fieldIDsToNames = DocumentUtil.getFieldIdToFieldNameMap(fields);

    for (int i = 0; i < fields.length; i++) {
      FieldDO field = fields[i];

      // Disabled fields and fields without a member name are left out of the result entirely.
      if (field.getIsDisabled()) {
        continue;
      }
      if (field.getMemberName() != null) { 
      	String fieldId = field.getId().getGuid();
        // If two fields share a GUID, the name comes from the last one in the array.
        String fieldName = (String) (fieldIDsToNames.get(fieldId));

        if (idMap.containsKey(fieldId)) {
          String[] fieldValues = (String[]) idMap.get(field.getId()
              .getGuid());

          if (FieldDisplayType.USER.equals(field.getFieldDisplayType())) {

            // Only the first submitted string is read. It holds comma-separated user ids, for
            // example "u1,u2" becomes two user values.
            String unparsedUserids = fieldValues[0];
            if (StringUtil.isEmpty(unparsedUserids)) {
              result.putUserValueDOs(fieldName, null);
            } else {
              UserKey[] userKeyValues = ServiceUtil.getUserService()
              .assertAndConvertToUserKey(unparsedUserids.split(","), new UserSessionKey[] {sessionId});
            	int size = userKeyValues.length;
              UserValueDO[] flexUserValueDOs = new UserValueDO[size];
              for (int j = 0; j < size; ++j) {
                // An id whose user cannot be loaded yields null, so the array can contain null
                // entries.
                flexUserValueDOs[j] = DocumentUtil.getUserValueData(userKeyValues[j].getGuid());
              }
              result.putUserValueDOs(fieldName, flexUserValueDOs);
            }
          } else if (FieldDisplayType.DATE.equals(field.getFieldDisplayType())) {
            
            String unparsedDate = fieldValues[0];
            
            if (!StringUtil.isEmpty(unparsedDate)) {
              try {
                Date date = DateUtil.parseDisplayDate(unparsedDate, request);
                result.putDate(fieldName, date);
              } catch (ParseException e) {
                // On a parse failure, an error keyed by field name is added and no value is put
                // for the field.
                errors.add(fieldName, new ActionError("errors.dateformat"));
              }
            } else {
              result.putDate(fieldName, null);
            }
          } else {
            result.putValues(fieldName, fieldValues);
          }
        } else { 
          // an unalterable date field submits no values
          if (FieldDisplayType.DATE.equals(field.getFieldDisplayType())) {
            // A field absent from the submission is still written: date fields as null, others as
            // an empty array.
            result.putDate(fieldName, null);  
          } else {
          result.putValues(fieldName, new String[] {});
        }
      }
      }
    }

    return result;
  }

  /**
   * method to get new UserValueDO object loaded with all the values corresponding to the
   * submitted userId
   * 
   * @param userId
   *          user id in string form
   * 
   * @return Returns UserValueDO object.
   */
  private static UserValueDO getUserValueData(String userId) {
    // This returns null both for a null id and for a user that does not exist. The lookup passes
    // an empty session key array.
    UserService userService = ServiceUtil.getUserService();
    UserValueDO userValueDO = null;

    try {
      if (userId != null) {
        UserDO userDO = userService.getUserDataByUserKey(new UserKey(userId),
            false, false, new UserSessionKey[] {});
        userValueDO = new UserValueDO();
        userValueDO.setUserKey(userDO.key());
        userValueDO.setUsername(userDO.getUsername());
        userValueDO.setFullName(userDO.getFullName());
      }
    } catch (NoSuchObjectException e) {
      return null;
    }

    return userValueDO;
  }

  /**
   * Translates an array of fields into a fieldId-keyed map of field names
   * 
   * @param fields
   *          all fields for the document service's folder
   * @return Returns a Map
   */
  public static Map getFieldIdToFieldNameMap(FieldDO[] fields) {
    Map map = new HashMap();

    // A duplicate GUID overwrites the earlier name.
    for (int i = 0; i < fields.length; i++) {
      FieldDO fieldDO = fields[i];
      map.put(fieldDO.getId().getGuid(), fieldDO.getName());
    }
    return map;
  }

  /**
   * Processes the field value map passed in, doing something with the data based on the context,
   * including performing validations within the struts action or preparing a field name map for use
   * by the webapp presentation.
   * 
   * @param request
   *          passes the fieldsMap in the request and session scope for any JSPs to iterate through while
   *          generating their display content
   * @param errors
   *          used for optionally populating errors
   * @param sessionKey
   *          the user session id key
   * @param fields
   *          all fields for the document service's folder
   * @param origFlexFieldValues
   *          the original field value DOs prior to editing. Used for error rendering.
   * @param newFlexFieldValues
   *          the new field values as posted by the webapp. Used for iterating.
   * @param isEditOp
   *          whether or not this is occurring during the execution of editDocument (versus
   *          uploadDocument.jsp as determined by the struts action)
   * @param performValidation
   *          whether or not to do any validations at all
   * @param addFVErrors
   *          whether or not to add errors for mismatches in the webapp
   */
  public static void processFieldsMap(HttpServletRequest request, ActionErrors errors, 
      UserSessionKey sessionKey, FieldDO[] fields, ValueMap origFlexFieldValues, 
      ValueMap newFlexFieldValues, boolean isEditOp, boolean performValidation, 
      boolean addFVErrors) {
    DocumentService docMan = ServiceUtil.getDocumentService();
    Map<String, Boolean> textFieldValidationMap = new HashMap<String, Boolean>();
    HashMap<String, FieldDO> fieldsMap = new HashMap<String, FieldDO>();

    for (int i = 0; i < fields.length; i++) {
      FieldDO field = fields[i];
      // -- Build up the FieldsMap
      fieldsMap.put(field.getName(), field);

      // -- Validate text fields to ensure that the value is in the proper format
      if (performValidation && FieldDisplayType.TEXT.equals(field.getFieldDisplayType())
          && !StringUtil.isEmpty(field.getPattern())) {
        String origFieldValue = DocumentUtil.getStringFieldValue(origFlexFieldValues, 
            field.getName());
        String newFieldValue = DocumentUtil.getStringFieldValue(newFlexFieldValues, 
            field.getName());

        if (!StringUtil.isEmpty(newFieldValue)) {
          boolean isValid = docMan.isValidText(field.getPattern(), newFieldValue, 
              new UserSessionKey[] {sessionKey});
          textFieldValidationMap.put(field.getId().getGuid(), isValid);   

          if (addFVErrors && (errors != null) && !isValid) {
            boolean addError = true;

            // When editing, an invalid value left unchanged from the original is tolerated, so
            // existing data does not block a save.
            if (isEditOp && newFieldValue.equals(origFieldValue)) {

              // no error if submitted value equals original value
              addError = false;
            }

            if (addError) {
              errors.add(field.getName(), new ActionError(
                  "view.document.field-validation.error", new Object[] {
                      field.getName(), newFieldValue }));
            }
          }
        }
      }
    }

    // The map is stored in both the request and the session, so pages rendered later in the
    // session can still read it.
    request.setAttribute("fieldsMap", fieldsMap);
    request.getSession().setAttribute("fieldsMap", fieldsMap);
      }

  /**
   * getStringFieldValue
   * 
   * @param flexFieldValues
   *          ValueMap
   * @param fieldName
   *          String
   * @return Returns a String, or null if the value is not a String array
   */
  private static String getStringFieldValue(ValueMap flexFieldValues, String fieldName) {
    // This returns null when the map is null or the value is not a String[]. It returns "" for an
    // empty array, and otherwise the first element.
    String fieldValue = "";

    if ((flexFieldValues != null) && 
      (flexFieldValues.get(fieldName) instanceof String[])) {
      String[] fieldValues = (String[]) flexFieldValues.get(fieldName);

      fieldValue = ((fieldValues == null) || (fieldValues.length <= 0)) ? "" : fieldValues[0];
    } else {
      return null;
    }

    return fieldValue;
  }
}
