package com.galroto.ctf.rest.tracker.validator;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.entities.FieldValueEntity;
import com.galroto.ctf.rest.entities.PatchFieldEntity;
import com.galroto.ctf.rest.entities.PostFieldEntity;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * This class provides methods for validating fields.
 */
public class TrackerValidator {

    @Inject
    private TrackerService trackerService;

    /**
     * This accepts "icon_" followed by exactly two digits and ".png", ignoring case. For example,
     * icon_07.png and ICON_07.PNG both pass, while icon_7.png does not.
     */
    private static final String smIconPatternString = "^icon_[\\d]{2}\\.png$";

    private static final Pattern smIconPattern =
            Pattern.compile(smIconPatternString, Pattern.CASE_INSENSITIVE);
    private static final String TITLE_FIELD_LENGTH = "Tracker title length cannot exceed 255.";

    private static final String INVALID_ICON_FMT =
            "Tracker Icon does not match accepted pattern " + smIconPatternString;

    private static final int TITLE_FIELD_SIZE = 255;

    public static final String NEGATIVE_VALUE = " cannot be negative or zero.";

    public static final String REQUIRED_AND_DISABLEd = "Field cannot be both required and disabled.";

    public static final String DEFAULT_VALUE_NOT_EMPTY = "Default value cannot be empty when it is required.";

    /**
     * Method to validate the tracker title, icon and unit fields while creating and updating the tracker.
     * @param trackerTitle tracker title string.
     * @param icon tracker icon string.
     * @param trackerUnitIdStr tracker unit id string.
     * @param projectIdStr project id string.
     * @param userSessionKey {@link UserSessionKey}
     * @throws SfApplicationException if fields are invalid.
     */
    public void validateFields(String trackerTitle, String icon, String trackerUnitIdStr,
                               String projectIdStr, UserSessionKey userSessionKey) throws SfApplicationException {
        validateTitle(trackerTitle);
        // An empty icon is allowed and skips the pattern check.
        if (!StringUtil.isEmpty(icon)) {
            boolean isInValidIcon = !smIconPattern.matcher(icon).matches();
            if (isInValidIcon) {
                throw new InvalidInputException("icon", INVALID_ICON_FMT);
            }
        }
        // A unit id is valid only if it equals the GUID of one of the project's units. An empty id
        // skips the lookup.
        if (!StringUtil.isEmpty(trackerUnitIdStr)) {
            List<TrackerUnitDO> units = trackerService.getUnitSystem(new ProjectKey(projectIdStr), userSessionKey);
            boolean isValid = false;
            for (TrackerUnitDO unitDO : units) {
                if (unitDO.getId().getGuid().equals(trackerUnitIdStr)) {
                    isValid = true;
                    break;
                }
            }
            if (!isValid) {
                throw new InvalidInputException("trackerUnitId", "Invalid id");
            }
        }
    }

    /**
     * Method to validate the tracker title.
     * @param trackerTitle tracker title.
     * @throws InvalidInputException if trackerTitle is invalid.
     */
    public void validateTitle(String trackerTitle){
        // A title of exactly 255 characters is accepted. 256 is rejected.
        if (trackerTitle.length() > TITLE_FIELD_SIZE) {
            throw new InvalidInputException("title", TITLE_FIELD_LENGTH);
        }
    }

    /**
     * Method to validate the values of an Text Field.
     * @param entity object of type {@link PostFieldEntity}
     * @param sessionKey {@link UserSessionKey} the session key of the user.
     * @throws InvalidInputException if any field is found to be invalid.
     */
    public void validateTextField(PostFieldEntity entity, UserSessionKey sessionKey) {
        validateFieldTitle(entity.getFieldName());
        bothRequiredAndDisabled(entity.getIsRequired(), entity.getIsDisabled());

        checkValueIsPositiveInteger(entity.getDisplayLines(), "displayLines");
        checkValueIsPositiveInteger(entity.getDisplaySize(), "displaySize");

        validateFieldValues(entity);

        // The pattern is checked against the default only when the field is required. An optional
        // text field has its pattern cleared below.
        if (entity.getIsRequired() && !StringUtil.isEmpty(entity.getPattern())) {
            if (!trackerService.isValidText(entity.getPattern(), entity.getFieldValues()[0].getValue(), sessionKey)) {
                throw new InvalidInputException("fieldValues", "Default value doesnot match the pattern.");
            }
            entity.setDefaultValues(new String[] {entity.getFieldValues()[0].getValue()});
        }

        //Reset all fields that might have been set by the user but aren't applicable to a text field
        if (!entity.getIsRequired()) {
            entity.setValues(null);
            entity.setPattern(null);
        }
    }

    /**
     * Method to check that a value is a positive integer.
     * @param value the value to check.
     * @param fieldName name of the field the value belongs to.
     * @throws InvalidInputException if the value is negative or zero.
     */
    public void checkValueIsPositiveInteger(int value, String fieldName) {
        // Zero is rejected as well as negatives, so 1 is the smallest accepted value.
        if (value < 1) {
            throw new InvalidInputException(fieldName, NEGATIVE_VALUE);
        }
    }

    /**
     * Method to validate Field Title.
     * @param title field title.
     * @throws InvalidInputException if title field is invalid.
     */
    public void validateFieldTitle(String title) {
        // Emptiness is checked before length, so the length limit applies only to a non-empty
        // name.
        if (StringUtil.isEmptyContents(title)) {
            throw new InvalidInputException("fieldName", "Field cannot be empty or null");
        }
        if (title.length() > 255) {
            throw new InvalidInputException("fieldName", "Field name can not exceed 255 characters.");
        }
    }

    /**
     * Method to validate the values of a DropDown Field.
     * @param entity object of type {@link PostFieldEntity}
     * @param sessionKey {@link UserSessionKey} the session key of the user.
     * @throws InvalidInputException if any field is found to be invalid.
     */
    public void validateDropdownField(PostFieldEntity entity, UserSessionKey sessionKey) {
        validateFieldTitle(entity.getFieldName());
        bothRequiredAndDisabled(entity.getIsRequired(), entity.getIsDisabled());
        validateFieldValues(entity);
        entity.setPattern(null);
        // Display lines and size are overwritten for dropdowns, so any caller-supplied numbers are
        // discarded and never validated.
        entity.setDisplayLines(-1);
        entity.setDisplaySize(-1);
    }

    private void validateFieldValues(PostFieldEntity entity) {
        // A required field must supply at least one value. Because validateTextField runs this
        // first, the later read of element 0 there always has an element when the field is
        // required.
        if (entity.getIsRequired() && entity.getFieldValues().length == 0) {
            throw new InvalidInputException("fieldValues", "Cannot be empty or null");
        }
        //multiple field values can be provided for dropdown,multiselect fields.
        if (entity.getFieldDisplayType().equals("TEXT")) {
            // A text field keeps only its first supplied value, which becomes the single default.
            // Any further entries are ignored.
            if (entity.getFieldValues().length > 0) {
                entity.setDefaultValues(new String[] {entity.getFieldValues()[0].getValue()});
            }
        } else if (entity.getFieldDisplayType().equals("DROPDOWN") ||
                entity.getFieldDisplayType().equals("MULTISELECT")) {
            boolean isDropdown = "DROPDOWN".equals(entity.getFieldDisplayType());
            int defaultCount = 0;
            List<String> values = new ArrayList<String>();
            List<String> defaultValues = new ArrayList<String>();
            List<String> temp = new LinkedList<String>();
            if (entity.getFieldValues() != null && entity.getFieldValues().length != 0) {

                for (FieldValueEntity valueEntity : entity.getFieldValues()) {
                    // Values are trimmed before the empty and duplicate checks, so " a" and "a"
                    // count as duplicates and a blank entry counts as empty.
                    String value = valueEntity.getValue() != null ? valueEntity.getValue().trim() : valueEntity.getValue();
                    // The temp list only ever holds non-empty values. An empty entry therefore
                    // never matches it and is reported as empty rather than as a duplicate.
                    if (!StringUtil.isEmpty(value) && !temp.contains(value)) {
                        values.add(value);
                        // The default flag is a nullable Boolean. A missing flag counts as not
                        // default instead of failing on unboxing.
                        if (valueEntity.getIsDefault() != null && valueEntity.getIsDefault()) {
                            defaultValues.add(value);
                            defaultCount++;
                        }
                        temp.add(value);
                    } else {
                        if (temp.contains(value)) {
                            throw new InvalidInputException("fieldValues", "Duplicate field values cannot be allowed.");
                        } else {
                            throw new InvalidInputException("fieldValues", "Some field values cannot be empty.");
                        }
                    }
                }
                // A dropdown may mark at most one default. A multiselect may mark any number.
                if (isDropdown && defaultCount > 1) {
                    throw new InvalidInputException("fieldValues", "Only one default value allowed for dropdown");
                }
            }
            //need to check if post values/default values are valid or not.
            entity.setValues(values.toArray(new String[values.size()]));
            entity.setDefaultValues(defaultValues.toArray(new String[defaultValues.size()]));
        }

    }

    /**
     * Method to validate the values of a Multi Select Field.
     * @param entity object of type {@link PostFieldEntity}
     * @throws InvalidInputException if any field is found to be invalid.
     */
    public void validateMultiselectField(PostFieldEntity entity) {
        validateFieldTitle(entity.getFieldName());
        bothRequiredAndDisabled(entity.getIsRequired(), entity.getIsDisabled());
        checkValueIsPositiveInteger(entity.getDisplayLines(), "displayLines");
        // Display size is overwritten for multiselects. Only display lines is checked.
        entity.setDisplaySize(-1);
        validateFieldValues(entity);
    }

    /**
     * Method to validate if both the required and disabled are set to true.
     * @param isRequired is required set to true.
     * @param isDisabled is disabled set to true.
     * @throws InvalidInputException if both disabled and required are set to true.
     */
    public void bothRequiredAndDisabled(boolean isRequired, boolean isDisabled) {
        if (isRequired && isDisabled) {
            throw new InvalidInputException("isRequired", REQUIRED_AND_DISABLEd);
        }
    }

    /**
     * Method to validate the values of a Date Field.
     * @param entity object of type {@link PostFieldEntity}
     * @throws InvalidInputException if any field is found to be invalid.
     */
    public void validateDateField(PostFieldEntity entity) {
        validateFieldTitle(entity.getFieldName());
        bothRequiredAndDisabled(entity.getIsRequired(), entity.getIsDisabled());
        // Date fields get fixed display settings, and every value, default and pattern is dropped.
        entity.setDisplayLines(1);
        entity.setDisplaySize(1);
        entity.setValues(null);
        entity.setDefaultValues(null);
        entity.setPattern(null);
    }

    /**
     * Method to validate the values of a user Field.
     * @param entity object of type {@link PostFieldEntity}
     * @throws InvalidInputException if any field is found to be invalid.
     */
    public void validateUserField(PostFieldEntity entity) {
        validateFieldTitle(entity.getFieldName());
        checkValueIsPositiveInteger(entity.getDisplayLines(), "displayLines");

        if (entity.getIsRequired() && entity.getIsDisabled()) {
            throw new InvalidInputException("isRequired", REQUIRED_AND_DISABLEd);
        }
        // An empty filter is rejected before the equals comparisons. Only "user_proj_member" and
        // "user_all" pass.
        if (StringUtil.isEmpty(entity.getUserFilter())) {
            throw new InvalidInputException("userFilter", "Allowed filter values are: user_proj_member or user_all");
        }
        if (!(entity.getUserFilter().equals("user_proj_member") ||
                entity.getUserFilter().equals("user_all"))) {
            throw new InvalidInputException("userFilter", "Allowed filter values are: user_proj_member or user_all");
        }
    }

    /**
     * Method to validate the default users and return the array of userKeys.
     * @param entity object of type {@link PostFieldEntity} or {@link PatchFieldEntity}
     * @param sessionKey {@link UserSessionKey} session key of the user.
     * @param post boolean value shows that if the request type is POST or Not.
     * @throws InvalidInputException if any user from the list is found to be invalid.
     * @return Array of user Keys.
     */
    public UserKey[] getUserKeys(Entity entity, UserSessionKey sessionKey, boolean post) {
        Set<String> defaultUsers = null;
        if (post) {
            // The post flag picks the cast. Passing the other entity type makes the cast fail.
            defaultUsers = ((PostFieldEntity) entity).getDefaultUsers();
        } else {
            defaultUsers = ((PatchFieldEntity) entity).getDefaultUsers();
        }
        // With no default users, the user service is never called and an empty array is returned.
        if (defaultUsers == null || defaultUsers.size() == 0) {
            return new UserKey[0];
        }

        UserList userList = ServiceUtil.getUserService().listUsersByUsernames(defaultUsers.toArray(new String[defaultUsers.size()]), true, sessionKey);

        // no default users found
        if (userList == null || userList.size() < 1) {
            throw new InvalidInputException("defaultUsers", "Invalid users");
        }

        // A count mismatch means some names were not found. For example, requesting {a, b, c} and
        // finding a and c reports b. Empty names are left out of the reported list.
        if (userList.size() != defaultUsers.size()) {
            HashSet<String> foundUsers = new HashSet<String>();
            Iterator iterator = userList.iterator();
            while (iterator.hasNext()) {
                UserRow userRow = (UserRow) iterator.next();
                foundUsers.add(userRow.getUsername());
            }
            HashSet<String> badUsers = new HashSet<String>();
            for (String username : defaultUsers) {
                if (username != null && username.length() > 0 && !foundUsers.contains(username)) {
                    badUsers.add(username);
                }
            }
            throw new InvalidInputException("defaultUsers", "Invalid users" +StringUtil.join(badUsers.toArray(new String[badUsers.size()]), ","));
        }

        // The keys follow the order of the returned user list, not the order of the requested
        // names.
        UserKey[] userKeys = new UserKey[userList.size()];

        for (int i=0; i < userList.size(); i++) {
            UserRow row = (UserRow) userList.get(i);
            userKeys[i] = row.getId();
        }

        return userKeys;
    }
}
