package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.preload.PreloadDefaultProject;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.frs.FrsConstants;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

public class FieldUtil {

    private static final Logger smLogger = Logger.getLogger(FieldUtil.class);
    private static final String STATUS_FIELD_VALUES_ATTR = "statusFieldValues";
    public static final String STATUS_FIELD_VALUE_TO_CLASS_MAP_ATTR = "statusFieldValueToClass";

    /**
     * Holds one dropdown option: the submitted value and the text shown for it.
     */
    public static class FieldValueDisplay {
        private String mValue;
        private String mDisplay;

        public FieldValueDisplay(final String value, final String display) {
            mValue = value;
            mDisplay = display;
        }

        public String getValue() {
            return mValue;
        }

        public String getDisplay() {
            return mDisplay;
        }
    }

    /**
     * Gets the display entries for the field values. If the value is not required, a localized none value is
     * put at the start of the list. Empty values are skipped.
     *
     * @param fieldValueArray array of field value objects
     * @param isRequired is the field required.
     * @param locale locale used for the none value
     * @return array of field value display objects.
     */
    public static FieldValueDisplay[] getFieldValueDisplayStrings(final FieldValueDO[] fieldValueArray,
                                                                  final boolean isRequired, final Locale locale) {
        // The capacity is only a hint. The result has one extra entry when the none option is
        // added.
        final Collection c = new ArrayList(fieldValueArray.length);
        if (isRequired == false) {
            String display = MessageUtil.renderString(locale, SfMainApplication.getName(), "value.none");
            // The none option submits an empty string, so choosing it reads as no selection.
            c.add(new FieldValueDisplay("", display));
        }
        for (int i = 0; i < fieldValueArray.length; i++) {
            FieldValueDO fieldValueDO = fieldValueArray[i];
            String display = fieldValueDO.getValue();
            
            // Values with empty text are dropped, so the none option is the only entry with an
            // empty value. A null value text is not skipped.
            if(!("".equals(display)))
                c.add(new FieldValueDisplay(fieldValueDO.getValue(), display));
        }

        return (FieldValueDisplay[])c.toArray(new FieldValueDisplay[c.size()]);
    }

/**
     * Gets the display entries for the field values, keyed by field value ID. If the value is not required,
     * a localized none value is put at the start of the list.
     *
     * @param fieldValueArray array of field value objects
     * @param isRequired is the field required.
     * @param locale locale used for the none value
     * @param skipValue so field value with text = skipValue will not be displayed.
     * @return array of field value display objects.
     */
    public static FieldValueDisplay[] getFieldValueIdDisplayStrings(final FieldValueDO[] fieldValueArray,
                                                                  final boolean isRequired, final Locale locale, final String skipValue) {
        final Collection c = new ArrayList(fieldValueArray.length);
        if (isRequired == false) {
            String display = MessageUtil.renderString(locale, SfMainApplication.getName(), "value.none");
            c.add(new FieldValueDisplay("", display));
        }
        for (int i = 0; i < fieldValueArray.length; i++) {
            FieldValueDO fieldValueDO = fieldValueArray[i];
            String display = fieldValueDO.getValue();
            if (!display.equals(skipValue)) {
                // Options are keyed by value GUID, not by text, so renamed values keep their
                // identity. A null skipValue skips nothing. A null value text throws here.
                c.add(new FieldValueDisplay(fieldValueDO.getId().getGuid(), display));
            }
        }

        return (FieldValueDisplay[])c.toArray(new FieldValueDisplay[c.size()]);
    }

    /**
     * Each empty or "---" value gets an empty-value error on its own key. A repeated value gets a
     * duplicate error, and so does a literal "None" when isDropDown is true, since "None" would
     * clash with the none option. Only the later occurrences of a duplicate are flagged, so the
     * map's iteration order decides which key is reported. The match is case-sensitive. isDropDown
     * is unboxed only when a value equals "None", so null fails only then.
     */
    public static void checkMapForEmptyAndDuplicateValues(Map map, ActionErrors errors,Boolean isDropDown) {
        final ArrayList valuesList = new ArrayList();
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            if(StringUtil.isEmpty(value)|| "---".equals(value)){
                errors.add(key, new ActionMessage("error.empty.field.value"));
            } else if (valuesList.contains(value)||("None".equals(value) && isDropDown)) {
                errors.add(key, new ActionMessage("errors.field-value-already-exists"));
            }
            else{
                valuesList.add(value);
            }
        }
    }
    
    
    /******
     * Method is responsible for checking string to '!' to check invalid value
     */
    public static void checkInvalidValue(String value,String key,ActionErrors errors)
    {	
    	// Same as contains("!"). Null or empty values never produce an error.
    	if(!StringUtil.isEmpty(value) && value.contains("!".subSequence(0, "!".length()))){
             errors.add(key, new ActionMessage("error.invalid.field.value"));
        }
    }
    
    
    /**
     * Identical to {@link #checkInvalidValue(String, String, ActionErrors)} except message is passed in  
     * @param value
     * @param key
     * @param errorMsg
     * @param errors
     */
    public static void checkInvalidValue(String value,String key,ActionMessage errorMsg,ActionErrors errors)
    {	
    	 // Same test as above, but the caller's message is added instead of the default one.
    	 if(!StringUtil.isEmpty(value) && value.contains("!".subSequence(0, "!".length()))){
    	       errors.add(key, errorMsg);
    	    }
    }
    
    /**
     * check the values of map for not containing "!"
     * @param map
     * @param errors
     */
    public static void checkMapForInvalidValues(Map map,ActionErrors errors)
    {
    	// Keys and values must be Strings, or the casts below throw ClassCastException.
    	Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            checkInvalidValue(value, key, errors) ;
        }   
    }
    
    /**
     * Returns the checkout string of the first repository, in list order, that sits on an SCM
     * system and is not the branding path. When there is none, the branding path itself is
     * returned. A NoSuchObjectException stops the search, is logged, and also leaves the branding
     * path as the result.
     */
    public static String checkOutString(UserSessionKey sessionKey, ProjectPath projectPath, String userName)
            throws ExternalSystemInvalidException, RBACPermissionDeniedException {

        PreloadDefaultProject preloadProject = new PreloadDefaultProject(UserConstants.SYSTEM_USERSESSION_KEY);
        ExternalSystemKey sysKey = preloadProject.getSubversionSystemKey(false);
        String brandingRepo = "/sf-svnroot/branding";
        String checkoutString = brandingRepo;
        RepositoryList repositoryList = ServiceUtil.getScmService().listRepositories(projectPath, sysKey, new UserSessionKey[] {sessionKey});
        try {
            for (Iterator iterator = repositoryList.iterator(); iterator.hasNext();) {
                RepositoryRow repositoryRow = (RepositoryRow)iterator.next();
                ExternalSystemDO system = ServiceUtil.getIntegrationService().getExternalSystemData(repositoryRow.getSystemId(), new UserSessionKey[] {sessionKey});
                if (system instanceof ScmSystemDO && !repositoryRow.getRepositoryPath().equals(brandingRepo)) {
                    ScmSystemDO scmSystem = (ScmSystemDO) system;
                    checkoutString = scmSystem.getCheckoutString(userName, repositoryRow.getRepositoryPath());
                    break;
                }
            }   
        } catch (NoSuchObjectException nsoe) {
            smLogger.error(nsoe.getMessage(), nsoe);
        }
        return checkoutString;
    }

    public static String getI18NFieldValue(String maturityValue, String applicationName, Locale locale) {
        // Only maturity values with an i18n key are localized; any other value is returned as
        // given.
        if (FrsConstants.FRS_I18N_KEYMAP.containsKey(maturityValue)) {
            String i18nKey = FrsConstants.FRS_I18N_KEYMAP.get(maturityValue);
            return MessageUtil.renderString(locale, applicationName, i18nKey);
        } else {
            return maturityValue;
        }
    }

    /**
     * Sets up status field value dropdown options and required fields map. If no workflow is
     * defined on the status field then the default status field values are set and no
     * required fields are specified. Otherwise, the workflow is examined to determine the
     * set of allowed transitions for the user, given the current field value.
     */
    public static void setupStatusFieldValueAndRequiredFields(HttpServletRequest request,
                                                              FolderKey folderKey, FieldValueKey currentValueKey,
                                                              boolean hasSpecificPermission) throws NoSuchObjectException {
        //get the field data
        FieldService fieldService = ServiceUtil.getFieldService();
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request);
        FieldDO statusFieldDO = fieldService.getFieldData(folderKey, "status",
            new UserSessionKey[]{userSessionKey});

        // save fields help text 
        request.setAttribute("statusHelpText", statusFieldDO.getHelpText());

        // Check if workflow is enabled.
        // If it is not enabled, just set the status field values.
        // No required fields are set.
        if (!fieldService.isWorkflowEnabled(folderKey, new UserSessionKey[]{userSessionKey})) {
            // Without workflow, every status value is offered, using its text as both value and
            // display. Empty required-field collections are still set, so the page reads the same
            // attributes in both cases.
            final FieldValueDisplay[] statusFieldValues = new FieldValueDisplay[statusFieldDO.getFieldValues().length];
            for (int i = 0; i < statusFieldValues.length; i++) {
                String statusFieldValue = statusFieldDO.getFieldValues()[i].getValue();
                statusFieldValues[i] = new FieldValueDisplay(statusFieldValue, statusFieldValue);
            }
            saveStatusValueToValueClassMap(request, statusFieldDO.getFieldValues());
            request.setAttribute(STATUS_FIELD_VALUES_ATTR, statusFieldValues);
            request.setAttribute("reqFieldsMap", Collections.EMPTY_MAP);
            request.setAttribute("possibleReqFieldIds", Collections.EMPTY_SET);
            return;
        }

        //get user + user's groups roles
        RBACService rbacApi = ServiceUtil.getRBACService();
        String userName = SessionManager.getUserName(request);
        ProjectPath projectPath = RequestUtil.getProjectPath(request);

        // The user's own roles are combined with the roles of each of the user's groups. A role
        // held both ways appears more than once in userRoles.
        RoleList userRoleList =
            rbacApi.listRolesByUser(userName, projectPath, false, false, new UserSessionKey[]{userSessionKey});

        GroupList userGroupResult = null;
        try {
            userGroupResult = ServiceUtil.getGroupService().getUserGroups(userName, new UserSessionKey[]{userSessionKey});

            for (Iterator iter = userGroupResult.iterator(); iter.hasNext();) {
                GroupRow userGroupRow = (GroupRow) iter.next();
                RoleList groupRoleList = rbacApi.listRolesByGroup(userGroupRow.getId(), projectPath, new UserSessionKey[]{userSessionKey});
                userRoleList.addAll(groupRoleList);
            }
        } catch (InvalidUsernameException e) {
            // Wraps the checked exception in an unchecked SfSystemException, so this method's
            // throws clause stays at NoSuchObjectException.
            throw new SfSystemException(e);
        }

        //cumulate user+user's groups role into an array
        RoleKey[] userRoles = new RoleKey[userRoleList.size()];
        for (int i = 0; i < userRoleList.size(); i++) {
            RoleRow roleRow = (RoleRow) userRoleList.get(i);
            userRoles[i] = roleRow.getId();
        }

        //get the possible transitions
        List<TransitionData> transitionList = fieldService.listAllowedTransitions(statusFieldDO.getId(),
                currentValueKey, userRoles, hasSpecificPermission, new UserSessionKey[] {userSessionKey});

        // Create a full set of all possible required field IDs.
        Set possibleReqFieldIds = new HashSet();
        // Build a map of required fields for each status.
        FieldValueDisplay[] fieldValues = new FieldValueDisplay[transitionList.size()];
        Map reqFieldsMap = new HashMap();
        for (int i = 0; i < transitionList.size(); i++) {
            TransitionData transitionRow = transitionList.get(i);
            String toValueName = transitionRow.getToValueName();
            fieldValues[i] = new FieldValueDisplay(toValueName, toValueName);

            // Map the required field IDs associated with the field value name.
            String[] requiredFieldIds = transitionRow.getRequiredFields();
            Set requiredFieldIdsSet = new HashSet();
            for ( int j=0; j < requiredFieldIds.length; j++ ) {
                String requiredFieldId = requiredFieldIds[j];
                possibleReqFieldIds.add( requiredFieldId );
                requiredFieldIdsSet.add( requiredFieldId );
            }
            // If two transitions share a target name, the later one's required set replaces the
            // earlier one here, while both still appear in fieldValues.
            reqFieldsMap.put(toValueName, requiredFieldIdsSet);
        }

        // Built from all status values, not just the allowed targets, so the class of the current
        // value can also be looked up.
        saveStatusValueToValueClassMap(request, statusFieldDO.getFieldValues());
        request.setAttribute(STATUS_FIELD_VALUES_ATTR, fieldValues);
        request.setAttribute("reqFieldsMap", reqFieldsMap);
        request.setAttribute("possibleReqFieldIds", possibleReqFieldIds);
    }


    private static void saveStatusValueToValueClassMap(HttpServletRequest request,
                                                       FieldValueDO[] fieldValues) {
        Map map = new HashMap();
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fieldValue = fieldValues[i];
            // Values with the same text share one key; the last one's class wins.
            map.put(fieldValue.getValue(), fieldValue.getValueClass());
        }
        request.setAttribute(STATUS_FIELD_VALUE_TO_CLASS_MAP_ATTR, map);
    }

    /**
     * Sort transition list by from status and display order.
     * @param transitionList
     */
    public static void sortTransitionList(List<TransitionData> transitionList) {
        // Sorts in place by from-value text, which is case-sensitive, then by display order. A
        // null from-value or display order throws NullPointerException.
        Collections.sort(transitionList, new Comparator<TransitionData>() {
            public int compare(TransitionData o1, TransitionData o2) {
                String s1 = o1.getFromValue();
                String s2 = o2.getFromValue();
                int sComp = s1.compareTo(s2);
                if (sComp != 0) {
                   return sComp;
                }
                Integer x1 = o1.getDisplayOrder();
                Integer x2 = o2.getDisplayOrder();
                return x1.compareTo(x2);
            }});
    }

    /**
     * Adds a field value to the list kept under its display order in a sorted map, so that values
     * given the same display order are all kept, in the order they were put in.
     */
    public static void putInDisplayOrder(Map orderedValues, Integer displayOrder, FieldValueDO valueDO) {
        List values = (List) orderedValues.get(displayOrder);
        if (values == null) {
            values = new ArrayList();
            orderedValues.put(displayOrder, values);
        }
        values.add(valueDO);
    }

 }
