package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.saturn.client.apps.kanbanboard.ArtifactRankComparator;
import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;
import com.galroto.ctf.saturn.client.apps.tracker.SimplePlanningFolder;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.projectboards.ArtifactEditorRequiredFieldsTO;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.common.preferences.FolderColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.common.preferences.TrackerViewPreferences;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Tracker Utility
 */
public class TrackerUtil {
    private static final String ROOT_FOLDER_PATH = "planning";
    private static final String ROOT_FOLDER_TEXT = "Root Folder";
    private static final String ROOT_FOLDER_ID = "planId";
    public static final String ALL_COLUMNS_MAP = "allColumnsMap";

    private static final String CONTEXT_PATH = "contextPath";
    private static final String DEFAULT_IMAGE_URL = "/sf-images/misc/pixel.gif";
    private static final String BASIC_URL = "/avatar/32/";
    private static final String FORWARD_SLASH = "/";
    private static final String BASE_TRACKER_IMG_URL = "/sf-images/tracker/icons/";
    private static final String TRANSPARENT_IMG_URL = "/sf-images/misc/transparent.png";

    /**
     * Fills in defaults for required fields that have no value and returns the same artifact it
     * was given, changed in place. The core fields status, category, group and customer are set on
     * the artifact directly. A flex field gets a default only if its name is a key of the
     * flexFields argument and the artifact's own flex value is empty.
     */
    public static ArtifactDO setUpRequiredFields(Map flexFields, FieldDO[] fields, ArtifactDO artifactData, boolean isCreateRequest) {
        ValueMap inputFlexFields = artifactData.getFlexFields();
        // A fresh map is used when the artifact has no flex values. It is stored on the artifact
        // only once a flex default is written.
        if (inputFlexFields == null || inputFlexFields.isEmpty()) {
            inputFlexFields = new ValueMap();
        }

        for (FieldDO field : fields) {

            if (field.getIsRequired()) {
                String fieldName = field.getName();
                // A core name matches here only while the artifact's own value for it is empty.
                // When the value is already set, the same name falls through to the flex-field
                // check below.
                if (StringUtil.isEmpty(artifactData.getStatus()) && fieldName.equals("status")) {
                    artifactData.setStatus(TrackerFieldsUtil.getDefaultFieldValue(field));
                } else if (StringUtil.isEmpty(artifactData.getCategory()) && fieldName.equals("category")) {
                    artifactData.setCategory(TrackerFieldsUtil.getDefaultFieldValue(field));
                } else if (StringUtil.isEmpty(artifactData.getGroup()) && fieldName.equals("group")) {
                    artifactData.setGroup(TrackerFieldsUtil.getDefaultFieldValue(field));
                } else if (StringUtil.isEmpty(artifactData.getCustomer()) && fieldName.equals("customer")) {
                    artifactData.setCustomer(TrackerFieldsUtil.getDefaultFieldValue(field));
                } else if (flexFields.containsKey(fieldName) && StringUtil.isEmpty(inputFlexFields.getValueString(fieldName))) {
                    if (FieldDisplayType.MULTISELECT.equals(field.getFieldDisplayType())) {
                        inputFlexFields.put(fieldName, TrackerFieldsUtil.getDefaultMultiselectFieldValue(field));
                    } else if (FieldDisplayType.DATE.equals(field.getFieldDisplayType())) {
                        // A required date field defaults to the moment of this call, not to a
                        // configured value.
                        inputFlexFields.put(fieldName, new Date());
                    } else if (FieldDisplayType.USER.equals(field.getFieldDisplayType())) {
                        inputFlexFields.put(fieldName, field.getDefaultUserKeys());
                    } else if(FieldDisplayType.TEXT.equals(field.getFieldDisplayType())) {
                        inputFlexFields.put(fieldName, field.getDefaultTextValue());
                    } else {
                        inputFlexFields.put(fieldName, TrackerFieldsUtil.getDefaultFieldValue(field));
                    }
                    artifactData.setFlexFields(inputFlexFields);
                }
            }

            // Priority is checked for every field, required or not, and only on create when the
            // priority is still 0. A default of "3" gives priority 3, and an empty default leaves
            // 0. A non-numeric default makes parseInt throw NumberFormatException.
            if ("priority".equals(field.getName()) && artifactData.getPriority() == 0 && isCreateRequest) {
                String value = TrackerFieldsUtil.getDefaultFieldValue(field);

                artifactData.setPriority((StringUtil.isEmpty(value)) ?
                        0 : Integer.parseInt(value));
            }
        }

        return artifactData;
    }

    /**
     * Retrieves a list of tracker status values
     *
     * @param request HttpServletRequest object
     * @param sessionKey User Session key
     * @return Returns a list of object of statuses associated with current tracker
     */
    public static FieldValueDO[] getStatusList(HttpServletRequest request, UserSessionKey sessionKey)
            throws NoSuchObjectException {
            FieldService fieldService = ServiceUtil.getFieldService();

            // The tracker is taken from the request's folder key. A missing status field surfaces
            // as NoSuchObjectException.
            FieldDO statusFieldDO = fieldService.getFieldData(RequestUtil.getFolderKey
                    (request),  "status", new UserSessionKey[]{sessionKey});
            return statusFieldDO.getFieldValues();
    }


    /**
     * Returns the id of the requested assigned to user.
     *
     * @param request  Request object
     * @param sessionKey Session key
     * @param assignedToUsername Assigned to user name
     * @return The guid of the assigned to user
     * @throws InvalidUsernameException If the assigned to user is not found
     */
    public static String getAssignedToUser(HttpServletRequest request, UserSessionKey sessionKey,
                                         String assignedToUsername) throws InvalidUsernameException {
        UserDO assignedToDO;
        String assignedUser = "";

        try {
           // The user's guid is returned. An unknown username is rethrown as a new
           // InvalidUsernameException that keeps the original as its cause.
           assignedToDO = ServiceUtil.getUserService().getUserData(assignedToUsername, new UserSessionKey[]{sessionKey});
           assignedUser = assignedToDO.getId().getGuid();
       } catch (InvalidUsernameException e) {
           throw new InvalidUsernameException(e.getMessage(), e);
       }
                  return assignedUser;
        }

    /**
       * Returns an assigned user list for a requested artifact
       * @param httpServletRequest Request object
       * @param artifactDO request artifact
       * @param addStalePreviousAssignee whether or not to add a stale previous assignee
       * @param userSessionKey session key
       * @return a UserList object with all assignable users
       * @throws SearchQuerySyntaxException
       */
     public static List getAssignedUserList(HttpServletRequest httpServletRequest, ArtifactDO artifactDO,
                                  boolean addStalePreviousAssignee, UserSessionKey userSessionKey)
            throws SearchQuerySyntaxException {

         // Builds the assignee choices. The "nobody" row is added first, then the users the
         // field's filter allows. If the current assignee is missing from that list, they are put
         // at index 0 only when they still have edit permission, or, failing that, when
         // addStalePreviousAssignee asks for a marked entry.
         try {
             FieldDO fieldDO = ServiceUtil.getFieldService().
                     getFieldData(artifactDO.getFolderId(), "assignedTo", new UserSessionKey[]{userSessionKey});
             UserList<UserRow> memberList = new UserList();
             addNobodyUser(httpServletRequest, memberList, userSessionKey);
             FolderPath folderPath = fieldDO.getFolderPath();

             // The "user_edit_permission" filter lists users with edit permission on this
             // artifact. Any other filter lists users by the field's roles within its folder and
             // project.
             if("user_edit_permission".equals(fieldDO.getUserFilter())){
                 memberList.addAll(getAccessControlService().
                    listUsersWithPermissionOnObject(artifactDO.getId(), ArtifactType.CATEGORY_EDIT.EDIT, false, false,
                            true, true, true, false, new UserSessionKey[]{userSessionKey}));
             } else {
                 memberList.addAll(ServiceUtil.getUserService().listUsersByRoles(folderPath.getFolderPathString(),
                    folderPath.getProjectPathString(), fieldDO.getFieldRoleFilters(), null,
                            new UserSessionKey[]{userSessionKey}));
             }

             String assignedTo = artifactDO.getAssignedTo();
             // Membership is tested by username. An empty assignee or "nobody" skips the lookup
             // and the extra row.
             if (!StringUtil.isEmpty(assignedTo) && !"nobody".equals(assignedTo)) {

                 boolean foundUser = false;
                 Iterator iterator = memberList.iterator();
                 UserRow userRow;
                 while (iterator.hasNext()) {
                     userRow = (UserRow) iterator.next();
                     if (assignedTo.equals(userRow.getUsername())) {
                         foundUser = true;
                         break;
                     }
                 }

                 if (!foundUser) {
                     boolean hasPermission = getAccessControlService().hasPermission(assignedTo,
                             PathHelper.getProjectPath(artifactDO.getPath()),
                             ArtifactType.CATEGORY_EDIT.EDIT, artifactDO.getId(), new UserSessionKey[]{userSessionKey});

                     // With neither permission nor addStalePreviousAssignee, the previous assignee
                     // is left out of the list.
                     if (hasPermission) {
                         // Put the previously assigned user at the top of the list.
                         UserDO userAssigned = ServiceUtil.getUserService().getUserData(assignedTo,
                                 new UserSessionKey[]{userSessionKey});
                         UserRow row = new UserRow();
                         row.setId(userAssigned.getId());
                         row.setFullName(userAssigned.getFullName());
                         row.setUsername(userAssigned.getUsername());
                         memberList.add(0, row);
                     }else if (addStalePreviousAssignee) {
                         // Mark the previously assigned user as having lost permissions
                         UserDO userAssigned = ServiceUtil.getUserService().getUserData(assignedTo,
                             new UserSessionKey[]{userSessionKey});
                         // The stale entry's display name is the full name followed by the
                         // localized lost-permissions text, for example "Jane Roe" plus that
                         // message.
                         String lostPermissionMsg = Localizer.getLocalizedApplicationString(
                                 "common.lost_permissions", "common",
                                 RequestUtil.getUserLocale(httpServletRequest));
                         String fullName = userAssigned.getFullName() + " " + lostPermissionMsg;
                         UserRow row = new UserRow();
                         row.setId(userAssigned.getId());
                         row.setFullName(fullName);
                         row.setUsername(userAssigned.getUsername());
                         memberList.add(0, row);
                     }
                 }
             }
            return memberList;
         } catch (NoSuchObjectException e) {
                 throw new SfSystemException(e);
         } catch (InvalidUsernameException e) {
                 throw new SfSystemException(e);
             }
    }

    /**
     * Add 'nobody' user to the assigned_to list.
     * @param httpServletRequest request used to render the display name
     * @param memberList list to add the user to
     * @param userSessionKey session key
     */
    private static void addNobodyUser(HttpServletRequest httpServletRequest,
            UserList<UserRow> memberList, UserSessionKey userSessionKey)
            throws InvalidUsernameException {
        // The "nobody" row's display name is the localized "none" text, and its username is not
        // set on the row.
        UserDO noBodyUser = ServiceUtil.getUserService().getUserData("nobody", new UserSessionKey[]{userSessionKey});
        UserRow row = new UserRow();
        row.setId(noBodyUser.getId());
        row.setFullName(MessageUtil.renderCommonString(httpServletRequest, "common.none"));
        memberList.add(row);
    }

    /**
     * Retrieve the permissions a user has with respect to an artifact
     * @param sessionKey User session key
     * @param request The HTTP servlet request
     * @return permissions
     */
    public static Map<String, Boolean> getArtifactPermissions(UserSessionKey sessionKey, HttpServletRequest request, ArtifactDO artifactDO) {
        // The map only ever holds granted or computed keys, so callers must treat a missing key as
        // no permission. Edit permission suppresses the comment check entirely. The creator-only
        // key may be stored as false.
        Map<String, Boolean> permissions = new HashMap<String, Boolean>();
        // Read-only server mode or an expired license withholds both permissions, even from users
        // with edit rights.
        if (AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT) && !isReadOnlyStatus(sessionKey)) {
            permissions.put("hasEditArtifactPermission", true);
        } else if (null != artifactDO.getCreatedBy() && null != SessionManager.getUserData(request)) {
            if (artifactDO.getCreatedBy().equals(SessionManager.getUserData(request).getUsername()) && !isReadOnlyStatus(sessionKey)) {
                permissions.put("hasEditCommentPermission", AccessControl.hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT));
            }
        }
        return permissions;
    }

    /**
     * Check if the License has expired or if the server is in Read only Mode. If so, return true. The caller is expected to prevent the data
     * from being shown to the user in appropriate way.
     *
     * @param sessionKey Current SessionKey
     * @return true if In Read Only mode or License Has Expired
     */
    private static boolean isReadOnlyStatus(UserSessionKey sessionKey) {
        // True if any of three checks holds. Each check is a separate service call.
        return getAccessControlService().getReadWriteStatus(new UserSessionKey[]{sessionKey}) == ReadWriteStatus.ReadOnlyAny ||
               getAccessControlService().getReadWriteStatus(new UserSessionKey[]{sessionKey}) == ReadWriteStatus.ReadOnlySCM ||
               getAccessControlService().hasLicenseExpired(new UserSessionKey[]{sessionKey});
    }

    /**
     * Get non-core required fields
     * @param request Http request
     * @param fields Field Array
     * @param artifactDo ArtifactDO
     * @param requiredTransitionFields Required Field Set
     * @param userSessionKey UserSessionKey
     * @param projectPath ProjectPath
     * @return a List containing the information of non-core fields
     */
    public static List<ArtifactEditorRequiredFieldsTO> getOtherRequiredFields(HttpServletRequest request, FieldDO[] fields,
                                                       ArtifactDO artifactDo, Set<String> requiredTransitionFields,
                                                       UserSessionKey userSessionKey, String projectPath)
            throws NoSuchObjectException, RBACPermissionDeniedException {

        // Collects display data for fields that are required, or whose id guid is in
        // requiredTransitionFields. Text fields are listed only when present in the artifact's
        // flex values. Dropdowns use the flex value if one exists, and otherwise are matched by
        // core name. Fields of any other display type, or with unmatched names, add nothing.
        TrackerService tracker = ServiceUtil.getTrackerService();
        ValueMap flexFields = artifactDo.getFlexFields();

        List<ArtifactEditorRequiredFieldsTO> otherRequiredFields = new ArrayList<ArtifactEditorRequiredFieldsTO>();


        //Populate the list for required (flex) fields
        for (FieldDO field : fields) {
            if (field.getIsRequired() || requiredTransitionFields.contains(field.getId().getGuid())) {
                ArtifactEditorRequiredFieldsTO otherField = new ArtifactEditorRequiredFieldsTO();

                if (FieldDisplayType.TEXT.equals(field.getFieldDisplayType()) && flexFields.containsKey(field.getName())) {
                    otherField.setName(field.getName());
                    otherField.setIsFlexField(true);
                    otherField.setDisplayLines(field.getDisplayLines());
                    String selectedValue = getSelectedFieldValue(flexFields, field);
                    otherField.setFieldValue(selectedValue);
                    if (!StringUtil.isEmpty(field.getPattern())) {
                        otherField.setValidationPattern(field.getPattern());
                    }
                    // The pattern is checked only for a non-empty value. A failed check flags the
                    // field with errors, but the field is still returned.
                    if (!StringUtil.isEmpty(selectedValue) && !StringUtil.isEmpty(field.getPattern())) {
                        boolean isValid = tracker.isValidText(field.getPattern(),
                                           selectedValue, new UserSessionKey[]{userSessionKey});
                      if (!isValid) {
                          otherField.setHasErrors(true);
                      }
                    }
                    setCommonFieldValuesAndAddFieldToOtherFields(field, otherField, otherRequiredFields);
                } else if (FieldDisplayType.DROPDOWN.equals(field.getFieldDisplayType())) {

                    if (flexFields.containsKey(field.getName())) {
                        otherField.setName(field.getName());
                        otherField.setIsFlexField(true);
                        otherField.setFieldValue(getSelectedFieldValue(flexFields, field));

                        // A dependent dropdown gets options only when its parent field has a
                        // value. Otherwise no option map is set on it.
                        if (field.getParentField() != null) {
                            otherField.setParentField(field.getParentField().getId().getGuid());
                            String parentFieldValue = getSelectedFieldValue(flexFields, field.getParentField());
                            if (!StringUtil.isEmpty(parentFieldValue)) {
                                setChildSelectOptions(field, parentFieldValue, otherField, userSessionKey);
                            }
                        } else {
                            setSelectOptions(request, field, otherField);
                        }
                        setCommonFieldValuesAndAddFieldToOtherFields(field, otherField, otherRequiredFields);
                    } else if ("group".equalsIgnoreCase(field.getName())) {

                        otherField.setName(MessageUtil.renderString(request, "tracker", "Artifact.group"));
                        otherField.setFieldValue(artifactDo.getGroup());
                        setSelectOptions(request, field, otherField);
                        setCommonFieldValuesAndAddFieldToOtherFields(field, otherField, otherRequiredFields);
                    } else if ("category".equalsIgnoreCase(field.getName())) {

                        otherField.setName(MessageUtil.renderString(request, "tracker", "Artifact.category"));
                        otherField.setFieldValue(artifactDo.getCategory());
                        setSelectOptions(request, field, otherField);
                        setCommonFieldValuesAndAddFieldToOtherFields(field, otherField, otherRequiredFields);
                    } else if ("customer".equalsIgnoreCase(field.getName())) {

                        otherField.setName(MessageUtil.renderString(request, "tracker", "Artifact.customer"));
                        otherField.setFieldValue(artifactDo.getCustomer());
                        setSelectOptions(request, field, otherField);
                        setCommonFieldValuesAndAddFieldToOtherFields(field, otherField, otherRequiredFields);
                        } else if ("reportedInRelease".equalsIgnoreCase(field.getName())) {
                        otherField.setName(MessageUtil.renderString(request, "tracker", "Artifact.reportedInRelease"));
                        // Options are keyed by release path string. The selected value is the
                        // option text for the artifact's release path: "" when there is no path,
                        // and null when that path is not among the options.
                        Map<String, String> releaseOptList =
                        getReleaseOptionsList(request, artifactDo, userSessionKey, projectPath);
                        otherField.setSelectOptions(releaseOptList);
                        String selReleaseOptVal = "";
                        if(artifactDo.getReleasePath() != null)
                            selReleaseOptVal = releaseOptList.get(artifactDo.getReleasePath().getPathString());
                        otherField.setFieldValue(selReleaseOptVal);
                        setCommonFieldValuesAndAddFieldToOtherFields(field, otherField, otherRequiredFields);
                        } else if ("resolvedInRelease".equalsIgnoreCase(field.getName())) {
                        otherField.setName(MessageUtil.renderString(request, "tracker", "Artifact.resolvedInRelease"));
                        Map<String, String> releaseOptList =
                        getReleaseOptionsList(request, artifactDo, userSessionKey, projectPath);
                        otherField.setSelectOptions(releaseOptList);
                        String selResolvedOptVal = "";
                        if(artifactDo.getResolvedReleasePath() != null)
                            selResolvedOptVal = releaseOptList.get(artifactDo.getResolvedReleasePath().getPathString());
                        otherField.setFieldValue(selResolvedOptVal);
                        setCommonFieldValuesAndAddFieldToOtherFields(field, otherField, otherRequiredFields);

                    }
                }//Dropdown
            }

        }
        return otherRequiredFields;
    }


    /**
     * Expects the flex value under the field name to be a String[] or absent. Only the first entry
     * is used, so {"High", "Low"} gives "High", and a missing or empty array gives "".
     */
    private static String getSelectedFieldValue(ValueMap flexFields, FieldDO field) {
        String[] fieldValues = (String[]) flexFields.get(field.getName());
        return (fieldValues != null && fieldValues.length > 0) ? fieldValues[0] : "";
    }

    private static void setSelectOptions(HttpServletRequest request, FieldDO field,
                                         ArtifactEditorRequiredFieldsTO otherField) {
        // LinkedHashMap keeps the field's own value order. Options are keyed by value guid, and an
        // empty value is shown as the localized "none".
        Map<String, String> selectOptions = new LinkedHashMap<String, String>();
        for (FieldValueDO fieldValueDO : field.getFieldValues()) {
            if ("".equals(fieldValueDO.getValue())) {
                selectOptions.put(fieldValueDO.getId().getGuid(), MessageUtil.renderCommonString(request, "common.none"));
            } else {
                selectOptions.put(fieldValueDO.getId().getGuid(), fieldValueDO.getValue());
            }
        }
        otherField.setSelectOptions(selectOptions);
    }

    private static void setChildSelectOptions(FieldDO child, String parentFieldValue,
                                              ArtifactEditorRequiredFieldsTO otherField,
                                              UserSessionKey sessionKey) throws NoSuchObjectException {
        Map<String, String> selectOptions = new LinkedHashMap<String, String>();
        FieldDO parentFieldDO = child.getParentField();
        FieldValueDO parentFV = null;
        // The parent's value object is found by comparing display text, not ids. When nothing
        // matches, null is passed on to the option lookup.
        if (!StringUtil.isEmpty(parentFieldValue)) {
            for (FieldValueDO fieldValue : parentFieldDO.getFieldValues()) {
                if (parentFieldValue.equals(fieldValue.getValue())) {
                    parentFV = fieldValue;
                    break;
                }
            }
        }
        Collection<FieldValueDO> allChildFV = TrackerFieldsUtil.getSelectedFieldValueOptions(sessionKey, parentFV);
        for (FieldValueDO fieldValueDO : allChildFV) {
            selectOptions.put(fieldValueDO.getId().getGuid(), fieldValueDO.getValue());
        }
        otherField.setSelectOptions(selectOptions);
    }

    private static Map<String, String> getReleaseOptionsList
            (HttpServletRequest request, ArtifactDO artifactData,
             UserSessionKey sessionKey, String projectPath)
            throws RBACPermissionDeniedException {
            FrsService frs = ServiceUtil.getFrsService();

            // A HashMap does not keep release order. The "None" option is keyed by the empty
            // string.
            Map<String, String> selectOptions = new HashMap<String, String>();

            //Add 'None' option to the list
            selectOptions.put("", MessageUtil.renderCommonString(request, "common.none"));

            try {
                // The filter accepts active releases OR the artifact's current reported or
                // resolved release. This keeps an inactive release that is already set available
                // as a choice.
                StringFilterable filterable = ReleaseListFilter.STATUS;
                FilterOrCombiner orCombiner = new FilterOrCombiner();
                orCombiner.add(StringFilter.newEqualsFilter(filterable, "active"));

                if (artifactData.getResolvedReleaseId() != null) {
                    orCombiner.add((StringFilter.newEqualsFilter
                            (ReleaseListFilter.ID, artifactData.getResolvedReleaseId().getGuid())));
                }

                if (artifactData.getReleaseId() != null) {
                    orCombiner.add(StringFilter.newEqualsFilter
                            (ReleaseListFilter.ID, artifactData.getReleaseId().getGuid()));
                }

                try {
                    DataList<ReleaseRow> releaseList = frs.
                            listProjectReleases(ProjectPath.fromMercury(projectPath), orCombiner,
                                    true, new UserSessionKey[]{sessionKey});

                    for (ReleaseRow releaseRow : releaseList) {
                        // Option text is "package title > release title".
                        selectOptions.put(releaseRow.getPath().getPathString(),
                                releaseRow.getPackageTitle() + " > " + releaseRow.getTitle());
                    }
                } catch (PermissionDeniedException e) {
                    // Without permission to view releases only the 'None'
                    // option is returned.
                }

            return selectOptions;
        } catch (SearchQuerySyntaxException e) {
            // The syntax error is replaced by an SfSystemException that does not carry it as its
            // cause.
            throw new SfSystemException();
        }

    }

    /**
     * Method to order non-core list according to layout defined for artifact
     * @param folderLayoutDOList layout list
     * @param requiredFields contains required non-core field details
     * @return ordered category list
     */
    public static List<ArtifactEditorRequiredFieldsTO> getOrderedOtherFieldList
            (List<FolderLayoutDO> folderLayoutDOList, List<ArtifactEditorRequiredFieldsTO> requiredFields) {

        // Output follows layout order. Required fields absent from the layout are dropped, and
        // layout rows without a field id are skipped. The break adds at most one field per layout
        // row.
        List<ArtifactEditorRequiredFieldsTO> orderedOtherFieldList = new ArrayList<ArtifactEditorRequiredFieldsTO>();
        for (FolderLayoutDO layoutDO : folderLayoutDOList) {
            for (ArtifactEditorRequiredFieldsTO artifactEditorRequiredFieldsTO : requiredFields) {
                if ((layoutDO.getFieldId() != null)
                        && (layoutDO.getFieldId().getGuid().equals(artifactEditorRequiredFieldsTO.getFieldID()))) {
                    orderedOtherFieldList.add(artifactEditorRequiredFieldsTO);
                    break;
                }
            }
        }
        return orderedOtherFieldList;
    }

    /**
     * This method sets other field values
     * @param fieldName contains field name
     * @param fieldValue contains field value
     * @param artifactDO artifact object
     */
    public static void processOtherFields(String fieldName, String fieldValue, ArtifactDO artifactDO) {

        // An empty field name does nothing. The release fields also accept their display labels
        // "Reported in Release" and "Fixed in Release".
        if (!StringUtil.isEmpty(fieldName)) {
            if (fieldName.equalsIgnoreCase("group")) {
                artifactDO.setGroup(fieldValue);
            } else if (fieldName.equalsIgnoreCase("category")) {
                artifactDO.setCategory(fieldValue);
            } else if (fieldName.equalsIgnoreCase("customer")) {
                artifactDO.setCustomer(fieldValue);
            } else if (fieldName.equalsIgnoreCase("reportedInRelease") ||
                    fieldName.equalsIgnoreCase("Reported in Release")) {
                // The release id is cleared, so only the path, parsed from the value as a folder
                // path, identifies the release. An empty value clears both.
                artifactDO.setReleaseId(null);
                if (!StringUtil.isEmpty(fieldValue)) {
                    artifactDO.setReleasePath(FolderPath.createFolderPathFromString(fieldValue));
                } else {
                    artifactDO.setReleasePath(null);
                }
            } else if (fieldName.equalsIgnoreCase("resolvedInRelease") ||
                    fieldName.equalsIgnoreCase("Fixed in Release")) {
                artifactDO.setResolvedReleaseId(null);
                if (!StringUtil.isEmpty(fieldValue)) {
                    artifactDO.setResolvedReleasePath(FolderPath.createFolderPathFromString(fieldValue));
                } else {
                    artifactDO.setResolvedReleasePath(null);
                }
            }
        }
    }

    /**
     * Method that checks if the field is one of the other type fields according to name
     * @param fieldName Field name
     * @return true if it is other field
     */
    public static boolean isOtherFieldType(String fieldName) {
        // Names are compared case-insensitively, unlike isEffortFieldType. A null name throws.
        return fieldName.equalsIgnoreCase("group") || fieldName.equalsIgnoreCase("category")
                || fieldName.equalsIgnoreCase("customer") || fieldName.equalsIgnoreCase("reportedInRelease")
                || fieldName.equalsIgnoreCase("resolvedInRelease");
    }

    /**
     * Method that checks if the field is one of the effort type fields according to name
     * @param fieldName Field name
     * @return true if it is an effort field
     */
    public static boolean isEffortFieldType(String fieldName) {
        // Names are compared case-sensitively, so "Points" does not match.
        return fieldName.equals("estimatedEffort") || fieldName.equals("actualEffort")
                || fieldName.equals("remainingEffort") || fieldName.equals("points");
    }

    /**
     * Method to get other field values
     * @param fieldName Field name
     * @param artifactDO  Artifact instance
     * @return Group, category, customer or release field value
     */
    public static String getOtherFieldsValue(String fieldName, ArtifactDO artifactDO) {
        // Returns null for unrecognized names, and for release fields that have no path set.
        String fieldValue = null;
        if (fieldName.equalsIgnoreCase("group")) {
            fieldValue = artifactDO.getGroup();
        } else if (fieldName.equalsIgnoreCase("category")) {
            fieldValue = artifactDO.getCategory();
        } else if (fieldName.equalsIgnoreCase("customer")) {
            fieldValue = artifactDO.getCustomer();
        } else if (fieldName.equalsIgnoreCase("reportedInRelease") && null != artifactDO.getReleasePath()) {
            fieldValue = artifactDO.getReleasePath().toString();
        } else if (fieldName.equalsIgnoreCase("resolvedInRelease") && null != artifactDO.getResolvedReleasePath()) {
            fieldValue = artifactDO.getResolvedReleasePath().toString();
        }
        return fieldValue;
    }

    /**
     * Populates Planning Folder List
     * @param folderList Folder List
     * @param includeNone Whether to include none or not
     * @return populated root folder
     */
    public static SimplePlanningFolder populateFolderList(FolderList<PlanningFolderRow> folderList, boolean includeNone) {

        // Builds the planning folder tree and returns only its synthetic root. Folders are linked
        // by path string, not by id: each row is filed under its parent's path, and a second pass
        // hands each folder the list stored under its own path. A row whose parent path matches no
        // folder in the list, including the root's ROOT_FOLDER_PATH, is created but cannot be
        // reached from the returned root.
        Map<String, List<SimplePlanningFolder>> parentIdToChildrenListMap = new LinkedHashMap<String, List<SimplePlanningFolder>>();
        List<SimplePlanningFolder> folders = new ArrayList<SimplePlanningFolder>();

        /*
         * Fake root folder appended to the list so the display of the root
         * folder can be fully controlled.
         */
        SimplePlanningFolder rootFolder = new SimplePlanningFolder();
        rootFolder.setFolderPath(ROOT_FOLDER_PATH);
        rootFolder.setText(ROOT_FOLDER_TEXT);
        rootFolder.setId(ROOT_FOLDER_ID);
        rootFolder.setChildren(new ArrayList<SimplePlanningFolder>());
        folders.add(rootFolder);


        if (includeNone) {
            /*
             * Add a 'None' folder under the root folder.
             */
            SimplePlanningFolder folder = new SimplePlanningFolder();
            folder.setFolderPath("None");
            folder.setText("None");
            folder.setId("None");
            folder.setChildren(new ArrayList<SimplePlanningFolder>());
            List<SimplePlanningFolder> children = new ArrayList<SimplePlanningFolder>();
            children.add(folder);
            folders.add(folder);
            // The None list is registered under ROOT_FOLDER_PATH before any rows are read.
            // Top-level rows whose parent path is ROOT_FOLDER_PATH are then appended to this same
            // list, so None is always the root's first child.
            parentIdToChildrenListMap.put(ROOT_FOLDER_PATH, children);
        }


        for (PlanningFolderRow row : folderList) {
            String parentId = row.getParentFolderPathString();
            SimplePlanningFolder folder = new SimplePlanningFolder();
            folder.setFolderPath(row.getPathString());
            folder.setText(row.getTitle());
            folder.setId(row.getId().getGuid());
            folder.setChildren(new ArrayList<SimplePlanningFolder>());
            folder.setPlanningFolderTypeName(row.getPlanningFolderTypeName());
            folder.setStartDate(row.getStartDate());
            folder.setEndDate(row.getEndDate());

            folders.add(folder);

            // LinkedHashMap and list appends keep children in the order folderList yields them.
            // For example, with includeNone, rows A then B under the root give the children None,
            // A, B.
            List<SimplePlanningFolder> children = parentIdToChildrenListMap.get(parentId);

            if (children == null) {
                children = new ArrayList<SimplePlanningFolder>();
                parentIdToChildrenListMap.put(parentId, children);
            }
            children.add(folder);
        }

        //Add children to their parents

        for (SimplePlanningFolder folder : folders) {
            // Folders that have no children keep the empty list given to them at creation.
            List<SimplePlanningFolder> child = parentIdToChildrenListMap.get(folder.getFolderPath());
            if (child != null) {
                folder.setChildren(parentIdToChildrenListMap.get(folder.getFolderPath()));
            }
        }
        return rootFolder;
    }

    private static void setCommonFieldValuesAndAddFieldToOtherFields(FieldDO field,
            ArtifactEditorRequiredFieldsTO otherField, List<ArtifactEditorRequiredFieldsTO> otherRequiredFields) {
        otherField.setFieldID(field.getId().getGuid());
        otherField.setDisplayType(field.getFieldDisplayType());
        otherRequiredFields.add(otherField);
    }

    /**
     * Provides access to the AccessControl service
     *
     * @return The AccessControl Service interface
     */
    protected static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }

    /**
     * Add the tracker view into user preferences.
     *
     * @param request    The HTTP request
     * @param trackerView tracker view
     * @param preferenceName Preference name
     */
    public static void saveTrackerViewPreference(HttpServletRequest request, String trackerView, String preferenceName) {
        // Anonymous users only get the view in this request and nothing is persisted. Logged-in
        // users have it saved and then read back into the request.
        if (!RequestUtil.isLoggedIn(request)) {
            request.setAttribute("trackerView", trackerView);
        } else {
            TrackerViewPreferences trackerViewPreferences = TrackerViewPreferences.getPreferences(request, preferenceName);
            trackerViewPreferences.setTrackerView(trackerView);
            trackerViewPreferences.saveUserPreferences(request);
            setTrackerViewPreferenceInRequest(request, preferenceName);
        }
    }

    /**
     * Sets tracker view preferences into request.
     *
     * @param request The HTTP request
     */
    public static void setTrackerViewPreferenceInRequest(HttpServletRequest request, String preferenceName) {
        TrackerViewPreferences trackerViewPreferences = TrackerViewPreferences.getPreferences(request, preferenceName);
        request.setAttribute("trackerView", trackerViewPreferences.getTrackerView());
    }

    /**
     * Retrieves the list of allowed transitions from the artifact's status
     *
     * @param request HttpServletRequest object
     * @param artifactDO object
     * @param trackerKey tracker key
     * @param sessionKey User Session key
     * @return the allowed transitions, or null if workflow is not enabled
     */
    public static List<TransitionData> getTransitionList(HttpServletRequest request,
                                                   ArtifactDO artifactDO, TrackerKey trackerKey, UserSessionKey sessionKey) throws NoSuchObjectException {
        // Maps the artifact's status text to its value key. An unknown status surfaces as
        // NoSuchObjectException. The result is null when workflow is off.
        FieldValueKey statusValueKey;
        List<TransitionData> transitionList = null;
         try {
             statusValueKey = ServiceUtil.getFieldService().
                     getFieldValueKey(trackerKey, "status", artifactDO.getStatus(), new UserSessionKey[]{sessionKey});
             transitionList = getTransitionListForStatus(request, statusValueKey, trackerKey, sessionKey);
         } catch (InvalidFieldValueException e) {
             throw new NoSuchObjectException(e.getMessage(), e);
         }
        return transitionList;
    }
    /**
     * Retrieves the list of allowed transitions from the given status
     *
     * @param request HttpServletRequest object
     * @param statusValueKey status key
     * @param trackerKey tracker key
     * @param sessionKey User Session key
     * @return the allowed transitions, or null if workflow is not enabled
     */
    public static List<TransitionData> getTransitionListForStatus(HttpServletRequest request,
                                                   FieldValueKey statusValueKey, TrackerKey trackerKey, UserSessionKey sessionKey) throws NoSuchObjectException {
        List<TransitionData> transitionList = null;
        FieldService fieldService = ServiceUtil.getFieldService();
        FieldDO statusFieldDO = fieldService.getFieldData(trackerKey, "status", new UserSessionKey[]{sessionKey});
        // Returns null, not an empty list, when workflow is disabled. Callers must tell "no
        // workflow" apart from "no allowed transitions".
        if (fieldService.isWorkflowEnabled(trackerKey, new UserSessionKey[]{sessionKey})) {
              RoleKey[] userRoles = TrackerFieldsUtil.getAllowedUserRoles(request, sessionKey);
              transitionList = fieldService.listAllowedTransitions(statusFieldDO.getId(), statusValueKey, userRoles, true,
                        new UserSessionKey[]{sessionKey});
        }
        return transitionList;
    }

    /**
     * Copies the default fields of an artifact row into the simple artifact.
     * @param artifactDetail artifact to fill
     * @param row source row
     * @param locale locale used to render the 'none' assignee
     * @return the filled artifact
     */
    private static SimpleArtifact populateDefaultFields(SimpleArtifact artifactDetail,
            ArtifactDetailRow row, Locale locale) {
        artifactDetail.setTitle(row.getTitle());
        artifactDetail.setDescription(row.getDescription());
        artifactDetail.setId(row.getId().getGuid());
        artifactDetail.setStatus(row.getStatus());
        artifactDetail.setStatusClass(row.getStatusClass());
        // A null icon gives the transparent image. Otherwise the name is appended to the icon
        // base, so "bug.png" becomes "/sf-images/tracker/icons/bug.png".
        String icon = row.getTrackerIcon();
        icon = (icon != null) ? BASE_TRACKER_IMG_URL + icon : TRANSPARENT_IMG_URL;
        artifactDetail.setTrackerIcon(icon);
        artifactDetail.setPriority(row.getPriority());
        artifactDetail.setTrackerId(row.getFolderId().getGuid());
        artifactDetail.setTrackerTitle(row.getFolderTitle());
        artifactDetail.setRankId(row.getRank());
        if (row.getTeamId() != null) {
            artifactDetail.setTeamId(row.getTeamId().getGuid());
        }
        if (row.getStatusId() != null) {
            artifactDetail.setStatusId(row.getStatusId().getGuid());
        }
        if (row.getDependencyParent() != null) {
            artifactDetail.setParentId(row.getDependencyParent().getGuid());
        }

        artifactDetail.setEstimatedEffort(row.getEstimatedEffort());
        artifactDetail.setRemainingEffort(row.getRemainingEffort());
        artifactDetail.setActualEffort(row.getActualEffort());
        artifactDetail.setPoints(row.getPoints());
        artifactDetail.setEstimatedEffortEnabled(!row.getEstimatedEffortDisabled());
        artifactDetail.setActualEffortEnabled(!row.getActualEffortDisabled());
        artifactDetail.setRemainingEffortEnabled(!row.getRemainingEffortDisabled());
        artifactDetail.setPointsEnabled(!row.getPointsDisabled());

        // The assigned-to username must not be null here. "nobody" is shown as the localized
        // "none", while setAssignedUser below still stores the raw username.
        if (row.getAssignedToUsername().equals("nobody")) {
            artifactDetail.setAssignedTo(MessageUtil.renderCommonString(locale, "common.none"));
        } else {
            artifactDetail.setAssignedTo(row.getAssignedToFullname());
        }
        artifactDetail.setAssignedUser(row.getAssignedToUsername());

        artifactDetail.setFolderId(row.getFolderId().getGuid());
        artifactDetail.setClosedDate(row.getCloseDate());
        return artifactDetail;
    }

    /**
     * Based on user permissions, gets the list of trackers to which artifact
     * can be added
     * @param request    The HTTP request
     * @param sessionKey User session key
     * @param projectKey Project in which to search for trackers
     * @param defaultTracker TrackerKey - the default tracker by selection
     */
    public static void prepareDataForCreateArtifactInTracker(HttpServletRequest request, UserSessionKey sessionKey,
                                                             ProjectKey projectKey, FolderKey defaultTracker,
                                                             boolean checkIsEnableDependencyWithOneEditPermission,
                                                             boolean includeDefaultTracker)
            throws NoSuchObjectException {
        // Sets three request attributes: the trackers the user may create in, the tracker to
        // preselect, and canCreate. When the flag is set and the configuration disables
        // one-edit-permission dependencies, edit permission is required as well as create
        // permission.
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        List<TrackerData> trackerList;
        boolean needEditPermission = false;

        if (checkIsEnableDependencyWithOneEditPermission) {
            ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
            needEditPermission = !configurationDO.getIsEnableDependencyWithOneEditPermission();
        }
        TrackerData defaultCreateInTracker  = null;
        boolean canCreate = false;
        try {
            trackerList = trackerApp.listTrackersWithRBAC(projectKey, new UserSessionKey[]{sessionKey});
            for(Iterator it = trackerList.iterator(); it.hasNext();) {
                TrackerData trackerData = (TrackerData) it.next();
                FolderPath path = (FolderPath) trackerData.getFolderPath();
                if (AccessControl.hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, path) &&
                    (!needEditPermission || AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT, path))) {
                    // The default tracker is preselected only if it passes the permission checks.
                    if(new TrackerKey(trackerData.getId()).equals(defaultTracker)) {
                        defaultCreateInTracker = trackerData;
                    }
                }else{
                    // Trackers that fail the checks are removed. The exception is the default
                    // tracker when includeDefaultTracker is set, which stays in the list without
                    // becoming the preselection.
                    if(!(new TrackerKey(trackerData.getId()).equals(defaultTracker) && includeDefaultTracker)) {
                        it.remove();
                    }
                }
            }
            // canCreate is true whenever any tracker remains. When the default was not
            // preselected, the first remaining tracker is used.
            if(trackerList.size()>0){
                canCreate = true;
                if(defaultCreateInTracker == null) {
                    defaultCreateInTracker = trackerList.get(0);
                }
            }
        } catch (RBACPermissionDeniedException e) {
            // On a permission error the list is empty and canCreate stays false.
            trackerList = Collections.emptyList();
        } catch (PermissionDeniedException e) {
            trackerList = Collections.emptyList();
        }
        // The preselection attribute is never null. An empty TrackerData stands in when no tracker
        // qualifies.
        if(defaultCreateInTracker == null) {
            defaultCreateInTracker = new TrackerData();
        }
        request.setAttribute("defaultCreateInTracker", defaultCreateInTracker);
        request.setAttribute("createPermTrackerList", trackerList);
        request.setAttribute("canCreate", canCreate);
    }

    /**
     * Returns the selected columns in the planning folder treeview for this
     * user.  This is stored as a preference of PlanningFolder Tree view.
     *
     * @param request request object
     * @param sessionKey user session key
     * @param projectPath project path
     * @return List of columns that the user has selected to display
     */
    public static List<String> getPlanningFolderTreeViewColumns(HttpServletRequest request,
                                                                UserSessionKey sessionKey,
                                                                ProjectPath projectPath) {
        List<String> selectedColumns;

        // Planning column preferences are stored under the guid of the project's planning
        // application folder.
        FolderKey folderKey = getCoreService().getFolderKey(PlanningApplication.getApplicationFolder(projectPath),
                new UserSessionKey[]{sessionKey});

        FolderColumnPreferences preferences = (FolderColumnPreferences)
                Preferences.getPreferences(request, PreferenceType.PLANNING_COLUMNS,
                        folderKey.getGuid(), "planning");

        if (preferences != null) {
            // Both branches return a new list, so callers can change it without touching stored
            // preferences or the defaults.
            selectedColumns = new ArrayList<String>(preferences.getColumns());
        } else {
            selectedColumns = new ArrayList<String>(getPlanningFolderTreeViewDefaultColumns());
        }

        return selectedColumns;
    }

    /**
     * Returns the selected columns in the team view for this
     * user
     *
     * @param request request object
     * @param sessionKey user session key
     * @param projectKey id the team column preferences are stored under
     * @return List of columns that the user has selected to display
     */
    public static List<String> getTeamViewColumns(HttpServletRequest request,
                                                  UserSessionKey sessionKey,
                                                  String projectKey) {
        List<String> selectedColumns;

        // Team column preferences are stored under the given projectKey string.
        FolderColumnPreferences preferences = (FolderColumnPreferences)
                Preferences.getPreferences(request, PreferenceType.TEAM_COLUMNS,
                        projectKey, "teams");

        if (preferences != null) {
            selectedColumns = new ArrayList<String>(preferences.getColumns());
        } else {
            selectedColumns = new ArrayList<String>(getTeamTreeViewDefaultColumns());
        }

        return selectedColumns;
    }

    /**
     * Returns the artifact columns shown on the planning board.
     * @return id and title columns
     */
    public static Set<String> getArtifactColumnsForPlanningBoard() {
        Set<String> selectedColumns = new LinkedHashSet<String>();
        selectedColumns.add("id");
        selectedColumns.add("title");
        return selectedColumns;
    }

    /**
     * Returns the list of default columns for the planning folder treeview.
     * @return default columns in the planning folder treeview
     */
    public static Set<String> getPlanningFolderTreeViewDefaultColumns() {
        Set<String> selectedColumns = new LinkedHashSet<String>();
        selectedColumns.add("priority");
        selectedColumns.add("id");
        selectedColumns.add("title");
        selectedColumns.add("assignedToFullname");
        selectedColumns.add("teamTitle");
        selectedColumns.add("status");
        selectedColumns.add("planningFolderTitle");
        selectedColumns.add("estimatedEffort");
        selectedColumns.add("remainingEffort");
        selectedColumns.add("actualEffort");
        selectedColumns.add("autosumming");
        selectedColumns.add("monitoringUserId");
        return selectedColumns;
    }

    /**
     * Returns the list of default columns for the team treeview.
     * @return default columns in the team treeview
     */
    public static Set<String> getTeamTreeViewDefaultColumns() {
        Set<String> selectedColumns = new LinkedHashSet<String>();
        selectedColumns.add("priority");
        selectedColumns.add("id");
        selectedColumns.add("title");
        selectedColumns.add("assignedToFullname");
        selectedColumns.add("status");
        selectedColumns.add("planningFolderTitle");
        selectedColumns.add("estimatedEffort");
        selectedColumns.add("remainingEffort");
        selectedColumns.add("actualEffort");
        selectedColumns.add("autosumming");
        selectedColumns.add("monitoringUserId");
        return selectedColumns;
    }
    /**
     * Returns the list of default columns for the Cards view.
     * @return default columns to be displayed in Stories card
     */
    public static Set<String> getBoardViewColumns() {
        Set<String> selectedColumns = new LinkedHashSet<String>();
        selectedColumns.add("id");
        selectedColumns.add("title");
        selectedColumns.add("description");
        selectedColumns.add("status");
        selectedColumns.add("statusId");
        selectedColumns.add("statusClass");
        selectedColumns.add("priority");
        selectedColumns.add("folderPathString");
        selectedColumns.add("dependencyParent");
        selectedColumns.add("dependencyChildren");
        selectedColumns.add("assignedToFullname");
        selectedColumns.add("estimatedEffort");
        selectedColumns.add("estimatedEffortDisabled");
        selectedColumns.add("remainingEffort");
        selectedColumns.add("remainingEffortDisabled");
        selectedColumns.add("actualEffort");
        selectedColumns.add("actualEffortDisabled");
        selectedColumns.add("monitoringUserId");
        selectedColumns.add("points");
        selectedColumns.add("pointsDisabled");
        selectedColumns.add("trackerIcon");
        selectedColumns.add("folderTitle");
        selectedColumns.add("folderId");
        selectedColumns.add("teamId");
        selectedColumns.add("closeDate");
        return selectedColumns;
    }

    /**
     * Returns hard coded String of column name by which the Planning Folder
     * TreeView should initially sort by.  By default, priority.
     * @return default sort column for the planning folder treeview
     */
    public static String getPFTreeViewDefaultSortColumn() {
        return "priority";
    }

    /**
     * Return first sort order.  Hard coded to ASCENDING.
     * @return default asc sort order for the planning folder treeview
     */
    public static String getPFTreeViewDefaultSortOrder() {
        return DataListSortOrder.ASCENDING.name();
    }

    /**
     * Contruct a set of columns that both satisfies the user-selected
     * columns in the planning folder treeview, and also contains the
     * columns that are necessary to construct the query and the URL of
     * the tracker artifact.
     *
     * @param userSelectedColumns A List of the columns the user has
     * selected to display in the treeview.
     * @return A Set of columns to fetch
     */
    public static Set<String> constructColumnsForPlanningFolderTreeViewQuery(List<String> userSelectedColumns) {
        // Adds the columns needed to build artifact links and rows, plus companion columns: a full
        // name needs its username, and vice versa for the submitter. A HashSet does not keep the
        // user's column order.
        Set<String> requiredColumns = new HashSet<String>(userSelectedColumns);
        if (requiredColumns.contains("assignedToFullname")) {
            requiredColumns.add("assignedToUsername");
        }
        if (requiredColumns.contains("submittedByUsername")) {
            requiredColumns.add("submittedByFullname");
        }
        requiredColumns.add("projectPathString");
        requiredColumns.add("folderPathString");
        requiredColumns.add("statusClass");
        requiredColumns.add("projectId");
        requiredColumns.add("dependencyChildren");
        requiredColumns.add("trackerIcon");
        requiredColumns.add("folderId");
        requiredColumns.add("folderTitle");
        return requiredColumns;
    }

    /**
     * Groups disabled field names by the id of the tracker folder that owns them. The release
     * fields are recorded under their title column names, so they match the listing columns.
     */
    public static Map<String, Set<String>> constructDisabledFieldMap(List<Field> disabledFieldList) {
        Map<String, Set<String>> trackerIdToDisabledFieldSetMap = new HashMap<String, Set<String>>();
        for (Field field : disabledFieldList) {
            String folderId = field.getFolder().getId();
            String name = field.getName();

            Set<String> disabledFieldSet =
                    trackerIdToDisabledFieldSetMap.get(folderId);

            // Create new set if not registered yet.
            if (disabledFieldSet == null) {
                disabledFieldSet = new HashSet<String>();
                trackerIdToDisabledFieldSetMap.put(folderId, disabledFieldSet);
            }

            // The release fields are mapped to their "Title" columns.
            if ("reportedInRelease".equals(name)) {
                disabledFieldSet.add("reportedInReleaseTitle");
            } else if ("resolvedInRelease".equals(name)) {
                disabledFieldSet.add("resolvedInReleaseTitle");
            } else {
                disabledFieldSet.add(name);
            }
        }
        return trackerIdToDisabledFieldSetMap;
    }


    /**
     * Get the batch size for how many artifacts should be loaded per
     * Ajax call when we're in Planning Folder Tree View.  It takes
     * into account whether or not we are in a browser that does badly
     * with large datasets (e.g. IE6/7).
     * @param request The HTTP request
     * @param sessionKey The session Key for the requesting session
     * @return the current batch size for how many artifacts to load
     * per Ajax call.
     */
    public static int getBatchSizePlanningFolderTreeView(HttpServletRequest request, UserSessionKey sessionKey) {
        boolean isIE6orIE7 = RequestUtil.isIE6or7(request);
        return getBatchSizePlanningFolderTreeView(sessionKey, isIE6orIE7);
    }

    /**
     * Get the batch size for how many artifacts should be loaded per
     * Ajax call when we're in Planning Folder Tree View.  It takes
     * into account whether or not we are in a browser that does badly
     * with large datasets (e.g. IE6/7).
     * @param sessionKey The session Key for the requesting session
     * @param isIE6orIE7 if request coming from IE6 or IE7
     * @return the current batch size for how many artifacts to load
     * per Ajax call.
     */
    public static int getBatchSizePlanningFolderTreeView(UserSessionKey sessionKey,
            boolean isIE6orIE7) {
        // Both branches read the current configuration on every call, so a changed setting applies
        // immediately.
        int batchSize;
        if (isIE6orIE7) {
            // IE6 and IE7 have scrolling performance difficulties with large
            // amounts of data in a tree.
            batchSize = SfConfiguration.getConfiguration().getBatchSizePlanningFolderTreeViewIE6IE7();
        } else {
            batchSize = SfConfiguration.getConfiguration().getBatchSizePlanningFolderTreeView();
        }
        return batchSize;
    }

    /**
     * Gets the maximum number of swim lanes (artifacts, parents/children) that
     * can be displayed in a Planning Board.
     * @param sessionKey User Session key
     * @return the planning board swim lane limit
     */
    public static int getPlanningBoardSwimLaneLimit(UserSessionKey sessionKey) {
        return SfConfiguration.getConfiguration().getPlanningBoardSwimLaneLimit();
    }

    /**
     * Get the maximum number of batches that can be loaded for Planning Folder
     * Tree View.  It takes into account whether or not we are in a browser that
     * does badly with large datasets (e.g. IE6/7).
     * @param sessionKey The session Key for the requesting session
     * @param isIE6orIE7 if request coming from IE6 or IE7
     * @return the current max number of pages in PF Tree View
     */
    public static int getMaxNumberPagesPlanningFolderTreeView(UserSessionKey sessionKey,
                boolean isIE6orIE7) {
        int maxNumberPages;
        if (isIE6orIE7) {
            // IE6 and IE7 have scrolling performance difficulties with large
            // amounts of data in a tree.
            maxNumberPages = SfConfiguration.getConfiguration().getMaxNumberPagesPlanningFolderTreeViewIE6IE7();
        } else {
            maxNumberPages = SfConfiguration.getConfiguration().getMaxNumberPagesPlanningFolderTreeView();
        }
        return maxNumberPages ;
    }

    /**
     * Returns the planning folder's unit multiplier, or 1 when no unit of the project matches.
     */
    public static int getTrackerUnitMultiplierForPlanningFolder(UserSessionKey sessionKey, PlanningFolderKey planningFolderKey) throws NoSuchObjectException{
        int result = 1;
        TrackerUnitDO trackerUnit = getTrackerUnitForPlanningFolder(sessionKey, planningFolderKey);
        if (trackerUnit != null) {
          result = trackerUnit.getBaseUnitMultiplier();
        }
        return result;
    }

    /**
     * Retrieve the tracker unit as it is defined by the project in which the
     * folder resides.
     *
     * @param sessionKey Session key
     * @param planningFolderKey planning folder key
     * @return TrackerUnitDO associated with planning folder
     */
    public static TrackerUnitDO getTrackerUnitForPlanningFolder(UserSessionKey sessionKey, PlanningFolderKey planningFolderKey) throws NoSuchObjectException{
        TrackerUnitDO trackerUnit = null;
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        PlanningFolderDO planningData = planningApp.getPlanningFolderData(planningFolderKey, new UserSessionKey[]{sessionKey});
        List units = trackerApp.getUnitSystem(planningData.getProjectId(), new UserSessionKey[]{sessionKey});
        // The loop does not stop at the first match, so the last unit with the matching guid wins.
        for(int i = 0; i < units.size(); i++) {
            TrackerUnitDO unit = (TrackerUnitDO) units.get(i);
            if(unit.getId().getGuid().equals(planningData.getTrackerUnitId().getGuid())) {
                trackerUnit = unit;
            }
        }
        return trackerUnit;
    }


    /**
     * Restrict the return fields to those that are used by the Simple Web Service
     * @param artifactDetails artifact rows
     * @param requiredChildArtifacts whether to attach child artifacts
     * @param sessionKey session key
     * @return A list of SimpleArtifact listed under parentArtifacts with hierarchy
     */
    public static List<SimpleArtifact> getSimpleArtifact(List<ArtifactDetailRow> artifactDetails, boolean requiredChildArtifacts, 
    		UserSessionKey sessionKey) {
    	// The system default locale from configuration is used to render "none". The JVM default
    	// is used when none is configured.
    	ConfigurationDO configDO = SfConfiguration.getConfiguration();
    	Locale locale = configDO.getSystemDefaultLocale();
    	if(locale == null) {
    		locale = Locale.getDefault();
    	}
    	List<SimpleArtifact> simpleArtifacts = new ArrayList<SimpleArtifact>();
    	// In this mode every row is still a top-level entry. Children are also nested under their
    	// parent, one level deep and without their own children. A child id is nested only if that
    	// row is in artifactDetails too.
    	if(requiredChildArtifacts) {
    		/*
    		 * Populates the child elements under each artifact
    		 */
    		Map<String,ArtifactDetailRow> artfDetails = new HashMap<String,ArtifactDetailRow>();
    		for (ArtifactDetailRow row : artifactDetails) {
    	          artfDetails.put(row.getId().getGuid(), row);
    	    }
    		for (ArtifactDetailRow row : artifactDetails) {
    			SimpleArtifact artifactDetail = new SimpleArtifact();
    			populateDefaultFields(artifactDetail, row, locale);
    			if (row.getDependencyChildren() != null) {
                    List<ArtifactKey> childArtifacts = row.getDependencyChildren();
                    List<SimpleArtifact> childArtfDetails = new ArrayList<SimpleArtifact>();
                    
                    for(ArtifactKey childId : childArtifacts) {
                    	SimpleArtifact childArtifact = new SimpleArtifact();
                    	ArtifactDetailRow childArtifactRow = artfDetails.get(childId.getGuid());
                    	if(childArtifactRow!=null){
                    		populateDefaultFields(childArtifact, childArtifactRow, locale);
                    		childArtfDetails.add(childArtifact);
                    	}
                    }
                    if(!childArtfDetails.isEmpty()) {
                    	// Children are sorted by rank. childArtifacts stays unset when no child
                    	// row is found.
                    	Collections.sort(childArtfDetails, new ArtifactRankComparator());
                    	artifactDetail.setChildArtifacts(childArtfDetails);                  
                    }  
                }
    			simpleArtifacts.add(artifactDetail);
            }
    	} else {
    		/* Return First Layer of artifacts only
    		 * 
    		 */
    		for (ArtifactDetailRow row : artifactDetails) {
    			SimpleArtifact artifactDetail = new SimpleArtifact();
    			populateDefaultFields(artifactDetail, row, locale);
    			simpleArtifacts.add(artifactDetail);
    		}    		
    	}         
       return simpleArtifacts;             
    }

    /**
     * This method populates a list with the possible priorities for an artifact.
     * @param priorityList the priority numbers in a list
     * @param priorityNames the priority text in a list
     * @param request The HTTP servlet request
     */
    public static void populatePriorities(List priorityList, List priorityNames,
            HttpServletRequest request) {
        // Both lists are filled in step, so index n holds priority n. 0 is shown as the localized
        // "none" and 1 to 5 as digits.
        priorityNames.add(MessageUtil.renderCommonString(request, "common.none"));
        priorityList.add(new Integer(0));
        priorityNames.add("1");
        priorityList.add(new Integer(1));
        priorityNames.add("2");
        priorityList.add(new Integer(2));
        priorityNames.add("3");
        priorityList.add(new Integer(3));
        priorityNames.add("4");
        priorityList.add(new Integer(4));
        priorityNames.add("5");
        priorityList.add(new Integer(5));
    }


    /**
     * This is the entry point of the recursive method which loads the
     * planning folders for pulldown displays.
     * @param request The HTTP request
     * @param namesKey The request attribute to store the names in
     * @param valuesKey The request attribute to store the values in
     */
    public static void loadPlanningFolderIndexedData(HttpServletRequest request,
            String namesKey, String valuesKey) throws NoSuchObjectException {
        // Stores parallel name and value lists, with "None" and "" first, followed by the folder
        // tree in depth-first order.
        try {
            PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
            FolderPath planningFolderRootPath =
                    PlanningApplication.getApplicationFolder(RequestUtil.getProjectPath(request));
            List planningFolderNames = new ArrayList();
            List planningFolderValues = new ArrayList();

            /*
             * Add a 'None' option.
             */
            planningFolderNames.add(MessageUtil.renderString(request, TrackerApplication.getName(), "list.artifacts.planningFolder.None"));
            planningFolderValues.add("");


            FolderList folderList = planningApp.listPlanningFolders(planningFolderRootPath, null, true,
                    new UserSessionKey[]{SessionManager.getUserSessionKey(request.getSession())});
            // The recursion starts at the project's planning root with no indentation.
            loadPlanningFolderIndexedData(folderList, planningFolderRootPath,
                    planningFolderNames, planningFolderValues, "");
            request.setAttribute(namesKey, planningFolderNames);
            request.setAttribute(valuesKey, planningFolderValues);
        } catch (RBACPermissionDeniedException e) {
            throw new SfSystemException(e);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * A recursive method which loads the planning folders for pulldown
     * display, indenting each level of children.
     * @param folderList all planning folders
     * @param currentPath path whose children are added
     * @param planningFolderNames list receiving the folder titles
     * @param planningFolderValues list receiving the folder ids
     * @param prefix indentation for the current level
     */
    public static void loadPlanningFolderIndexedData
            (FolderList folderList,
             FolderPath currentPath,
             List planningFolderNames, List planningFolderValues, String prefix)
            throws NoSuchObjectException {
        // Each level rescans the whole list, so every folder costs one full pass per ancestor
        // level. A folder appears only if its parent chain reaches currentPath. Each level adds
        // three non-breaking spaces, which HTML does not collapse, so a folder two levels down
        // gets six.
        Iterator i = folderList.iterator();
        while (i.hasNext()) {
            FolderRow row = (FolderRow) i.next();
            if (row.getParentFolderPathString().equals(currentPath.getFolderPathString())) {
                planningFolderNames.add(prefix + row.getTitle());
                planningFolderValues.add(row.getId());
                loadPlanningFolderIndexedData(folderList, row.getPath(),
                        planningFolderNames, planningFolderValues, prefix + "\u00a0\u00a0\u00a0");
            }
        }
    }

    /**
     * Loads the teams of the current project, in hierarchy order,
     * for pulldown displays.
     * @param request The HTTP request
     * @param namesKey The request attribute to store the names in
     * @param valuesKey The request attribute to store the values in
     */
    public static void loadTeamData(HttpServletRequest request,
            String namesKey, String valuesKey) throws NoSuchObjectException {
        // Stores parallel team name and id lists, with "None" and "" first, followed by the teams
        // in the order the hierarchy returns them.
        try {

            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            TeamService teamService = ServiceUtil.getTeamService();
            Iterable<Team> teamList = teamService.
                    getTeams(RequestUtil.getProjectKey(request).getGuid(), new String[]{sessionKey.getGuid()});
            Iterable<Team> teamHeirarcyList = TeamUtil.generateTeamHierarchy(RequestUtil.getProjectKey(request).getGuid(),
                    sessionKey.getGuid(), "team-root", teamList);


            List<String> teamNames = new ArrayList<String>();
            List<String> teamValues = new ArrayList<String>();



            // An invalid project or a denied permission leaves both attributes unset, so callers
            // see null rather than lists.
            teamNames.add(MessageUtil.renderString(request, TrackerApplication.getName(), "list.artifacts.Team.None"));
            teamValues.add("");
            Map<String, Team> teamDataMap = TeamUtil.convertTeamListToMap(teamHeirarcyList);
            for (Team team : teamHeirarcyList) {
                String teamHiearchyTitle = TeamUtil.generateTeamHierarchyTitle(teamDataMap, team.getId(), false);
                teamNames.add(teamHiearchyTitle);
                teamValues.add(team.getId());
            }
            request.setAttribute(namesKey, teamNames);
            request.setAttribute(valuesKey, teamValues);
        } catch (InvalidProjectException e) {
            // The team lists are left unset.
        } catch (PermissionDeniedException e) {
            // The team lists are left unset.
        }
    }

    /**
     * Puts the priority names and values into the request.
     * @param request The HTTP servlet request
     */
    public static void prepareFieldNamesAndValues(HttpServletRequest request) {
        List priorityList = new ArrayList();
        List priorityNames = new ArrayList();
        populatePriorities(priorityList, priorityNames, request);
        request.setAttribute("priorityNames", priorityNames);
        request.setAttribute("priorityList", priorityList);
    }

    /**
     * Returns all the FieldDOs (fakes if missing)
     * @param request the current request (everything is based on it)
     * @param fields fields to find
     */
    public static FieldDO[] getAllFields(HttpServletRequest request, FieldDO[] fields) {
        // Precondition: setAllColumnsMap has already stored ALL_COLUMNS_MAP in this request,
        // otherwise this fails. The array has one slot per column plus two filter-only fields, so
        // 5 columns give 7 entries.
        Map allColumns =  (Map) request.getAttribute(TrackerUtil.ALL_COLUMNS_MAP);
        FieldDO [] result = new FieldDO[allColumns.keySet().size() + 2];
        int i = 0;
        for (final Iterator iterator = allColumns.keySet().iterator(); iterator.hasNext();) {
            String columnName = (String)iterator.next();
            FieldDO fieldOrNull = FilterUtil.getField(fields, columnName);
            if (fieldOrNull != null) {
                result[i] = fieldOrNull;
            } else {
                //Build a fake one
                FieldDO fakeFieldDO = new FieldDO();
                fakeFieldDO.setName(columnName);
                fakeFieldDO.setMemberName(columnName);
                result[i] = fakeFieldDO;
            }
            i++;
        }
        //Add two more ones just for filtering by assigned to and submitted by
        FieldDO assignedTo = new FieldDO();
        assignedTo.setName("assignedToUsername");
        result[i++] = assignedTo;
        FieldDO submittedBy = new FieldDO();
        submittedBy.setName("submittedByUsername");
        result[i] = submittedBy;
        return result;
    }

    /**
     * Fills the request with the columns map for the corresponding
     *   path
     * @param request the current request (everything is based on it)
     */
    @SuppressWarnings("unchecked")
    public static void setAllColumnsMap(HttpServletRequest request) {
        // A missing or empty contextPath parameter falls back to the request's folder path.
        String contextPathString = request.getParameter(CONTEXT_PATH);
        Path contextPath;
        if (contextPathString == null || "".equals(contextPathString)) {
             contextPath = RequestUtil.getFolderPath(request);
        } else {
            contextPath = PathHelper.getPathFromString(contextPathString);
        }
        request.setAttribute(ALL_COLUMNS_MAP, getColumnsMap(request, contextPath));
    }

    /**
     * Returns the columns map for the corresponding path
     * @param request the current request (everything is based on it)
     * @param path the path to be checked
     */
    @SuppressWarnings("unchecked")
    private static Map getColumnsMap(HttpServletRequest request, Path path) {
        // Only a folder path gets its own tracker columns. A project path drops one column group,
        // and a null or other path gets the generic map.
        if (path == null) {
            return TrackerFieldsUtil.getColumnMap(request, new FieldDO[0], true, true, false);
        } else  if (path instanceof FolderPath) {
            return TrackerFieldsUtil.getColumnMap(request, (FolderPath) path, false);
        } else if (path instanceof ProjectPath) {
            return TrackerFieldsUtil.getColumnMap(request, new FieldDO[0], true, false, false);
        } else {
            return TrackerFieldsUtil.getColumnMap(request, new FieldDO[0], true, true, false);
        }
    }

    /**
     * Provides access to the Core service
     *
     * @return The Core Service interface
     */
    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

    /**
     * Returns the selected columns in the tracker treeview for this
     * user
     *
     * @param request request object
     * @param sessionKey user session key
     * @param folderKey folder key of the tracker
     * @return List of columns that the user has selected to display
     */
    public static List<String> getTrackerPreferredColumns(HttpServletRequest request, UserSessionKey sessionKey, FolderKey folderKey) {
        List<String> selectedColumns;
        FolderColumnPreferences preferences = (FolderColumnPreferences)
                Preferences.getPreferences(request, PreferenceType.TRACKER_COLUMNS,
                        folderKey.getGuid(), "tracker");
        if (preferences != null) {
            selectedColumns = new ArrayList<String>(preferences.getColumns());
        } else {
            selectedColumns = new ArrayList<String>(Arrays.asList(TrackerFieldsUtil.getDefaultColumns(request)));
        }
        return selectedColumns;
    }

    /**
     * This method takes a userName string and returns the URL
     * for the user's icon.  If the name is null, it returns the
     * url for the blank icon.
     *
     * @param assignedUserName The name of the user whose icon we want.
     * @return URL of icon requested
     */
    public static String getAvatarUrl(String assignedUserName) {
        // A null name gives the blank pixel image. Otherwise the URL is "/avatar/32/" plus the
        // uppercased first character, a slash, and the MD5 hex of the trimmed lowercase name. For
        // "jdoe" that is "/avatar/32/J/" followed by 32 hex digits. The letter is taken before
        // trimming. An empty name throws from charAt.
        if (assignedUserName == null) {
            return DEFAULT_IMAGE_URL;
        } else {
            return BASIC_URL + assignedUserName.toUpperCase().charAt(0)
                + FORWARD_SLASH + DigestUtils.md5Hex(assignedUserName.trim().toLowerCase());
        }
    }


    /**
     * Loads the fields of the folder layout into the request, keyed by field id.
     *
     * @param httpServletRequest the current request
     * @param sessionKey session key
     *
     * @throws NoSuchObjectException
     */
    public static void loadFieldsMapInRequest(HttpServletRequest httpServletRequest, UserSessionKey sessionKey)
            throws NoSuchObjectException {

        // Layout rows without a field id are skipped. Each remaining row costs one service call,
        // and the resulting map is keyed by field guid.
        List folderLayoutList = getFolderLayoutList(httpServletRequest, sessionKey);

        Map folderLayoutFieldsMap = new HashMap();
        FieldService fieldService = ServiceUtil.getFieldService();

        FieldDO field;
        Iterator iter = folderLayoutList.iterator();
        while (iter.hasNext()) {
            FolderLayoutDO folderLayoutDO = (FolderLayoutDO)iter.next();
            field = null;
            if (folderLayoutDO.getFieldId() != null) {
                field = fieldService.getFieldData(folderLayoutDO.getFieldId(), new UserSessionKey[]{sessionKey});
                folderLayoutFieldsMap.put(field.getId().getGuid(), field);
            }

        }

        httpServletRequest.setAttribute("folderLayoutFieldsMap", folderLayoutFieldsMap);

    }

    /**
     * Returns the folder layout list, loading it if the request does not hold it yet.
     *
     * @param httpServletRequest the current request
     * @param sessionKey session key
     *
     * @return the folder layout list
     */
    public static List getFolderLayoutList(HttpServletRequest httpServletRequest, UserSessionKey sessionKey) {

        // The layout is cached in the request, so later calls in the same request reuse the first
        // load.
        List folderLayoutList = (List)httpServletRequest.getAttribute("folderLayoutList");
        if (folderLayoutList == null) {
            FolderKey folderKey = RequestUtil.getFolderKey(httpServletRequest);
            folderLayoutList = ServiceUtil.getFolderLayoutService().getFolderLayout(folderKey, new UserSessionKey[] {sessionKey});
        }
        httpServletRequest.setAttribute("folderLayoutList", folderLayoutList);
        return folderLayoutList;
    }
}
