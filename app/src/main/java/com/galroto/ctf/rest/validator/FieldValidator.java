/*
 * Checks and normalizes field definitions that arrive through the REST layer. Each broken rule
 * throws InvalidInputException, carrying the name of the offending property, and stops at the
 * first failure. Each per-type validate method checks the title first, then that the field is not
 * both required and disabled, then its type-specific numbers. It then overwrites entity properties
 * the type does not use, such as pattern, display lines and size, values and defaults. Dropdown
 * and multiselect share validateFieldValues, which trims, de-duplicates and collects values and
 * defaults back into the entity. getUserKeys resolves default user names through the user service
 * into keys, and fails if any requested name is not found.
 */
package com.galroto.ctf.rest.validator;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.entities.FieldValueEntity;
import com.galroto.ctf.rest.entities.PatchFieldEntity;
import com.galroto.ctf.rest.entities.PostFieldEntity;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.axis.utils.StringUtils;

/**
 * Validates fields like validations specific to text fields, drop down fields
 * etc
 * 
 * 
 */

public class FieldValidator {
    /**
     * Shared by bothRequiredAndDisabled and the inline check in validateUserField, both reporting
     * it against the "isRequired" property.
     */
    public static final String REQUIRED_AND_DISABLED = "Field cannot be both required and disabled.";

    /**
     * Passed as the message by checkValueIsPositiveInteger for any value below 1, so zero is
     * rejected as well as negatives.
     */
    public static final String NEGATIVE_VALUE = " cannot be negative or zero.";

    /**
     * Used only by validateTextField, to test the default text against the field's pattern.
     */
    @Inject
    private TrackerService trackerService;

    /**
     * Validate the field title and check if it is not empty or does not exceed
     * the limit of 255 characters
     * 
     * @param title
     */
    public void validateFieldTitle(String title) {
        // The length check runs only when this first test passes; the limit is inclusive, so 255
        // characters pass and 256 fail.
        if (StringUtil.isEmptyContents(title)) {
            throw new InvalidInputException("fieldName",
                    "Field cannot be empty or null");
        } else if (title.length() > 255) {
            throw new InvalidInputException("fieldName",
                    "Field name can not exceed 255 characters.");
        }
    }

    /**
     * Validate the text fields. Set default values if any
     * 
     * @param fieldEntity
     * @param sessionKey
     */
    public void validateTextField(PostFieldEntity fieldEntity,
            UserSessionKey sessionKey) {
        // Title and required/disabled checks run before the numeric and default checks, so their
        // errors are reported first.
        validateFieldTitle(fieldEntity.getFieldName());
        bothRequiredAndDisabled(fieldEntity.getIsRequired(),
                fieldEntity.getIsDisabled());

        // Both display values must be at least 1; for example displayLines 0 fails here before
        // displaySize is looked at.
        checkValueIsPositiveInteger(fieldEntity.getDisplayLines(),
                "displayLines");
        checkValueIsPositiveInteger(fieldEntity.getDisplaySize(), "displaySize");

        // A required text field needs a non-empty default text, which becomes the single entry of
        // the default values array; a non-required field keeps whatever defaultValues it came
        // with.
        if (fieldEntity.getIsRequired()) {
            if (fieldEntity.getDefaultTextValue() == null
                    || StringUtils.isEmpty(fieldEntity.getDefaultTextValue())) {
                throw new InvalidInputException("defaultTextValue",
                        "Cannot be empty or null");
            } else {
                fieldEntity
                        .setDefaultValues(new String[] { fieldEntity
                                .getDefaultTextValue() });
            }
        }
        // The pattern is enforced only for required fields with a non-empty pattern, and by this
        // point the default text is known to be non-empty.
        if (fieldEntity.getIsRequired()
                && !StringUtil.isEmpty(fieldEntity.getPattern())) {
            // The tracker service decides whether the text matches, using the caller's session key
            // wrapped in a one-element array.
            if (!trackerService.isValidText(fieldEntity.getPattern(),
                    fieldEntity.getDefaultTextValue(),
                    new UserSessionKey[] { sessionKey })) {
                throw new InvalidInputException("fieldValues",
                        "Default value doesnot match the pattern.");
            }
            fieldEntity.setDefaultValues(new String[] { fieldEntity
                    .getDefaultTextValue() });

        }
    }

    /**
     * Validates the dropdown fields and resets the pattern, display lines and
     * display size
     * 
     * @param fieldEntity
     * @param sessionKey
     */
    public void validateDropdownField(PostFieldEntity fieldEntity,
            UserSessionKey sessionKey) {

        validateFieldTitle(fieldEntity.getFieldName());
        bothRequiredAndDisabled(fieldEntity.getIsRequired(),
                fieldEntity.getIsDisabled());

        // Values are checked before the reset below; display lines and size are not range-checked
        // for dropdowns because they are overwritten anyway.
        validateFieldValues(fieldEntity);

        // Whatever pattern and display settings the client sent for a dropdown are discarded.
        fieldEntity.setPattern(null);
        fieldEntity.setDisplayLines(-1);
        fieldEntity.setDisplaySize(-1);

    }

    /**
     * Validates the multiselect fields
     * 
     * @param fieldEntity
     */
    public void validateMultiselectField(PostFieldEntity fieldEntity) {
        validateFieldTitle(fieldEntity.getFieldName());
        bothRequiredAndDisabled(fieldEntity.getIsRequired(),
                fieldEntity.getIsDisabled());

        checkValueIsPositiveInteger(fieldEntity.getDisplayLines(),
                "displayLines");
        // Multiselect keeps its checked display lines, but display size is always forced to -1.
        fieldEntity.setDisplaySize(-1);
        validateFieldValues(fieldEntity);
    }

    /**
     * Sets the display lines and display size for the date field and clears
     * its values, default values and pattern
     * 
     * @param fieldEntity
     */
    public void validateDateField(PostFieldEntity fieldEntity) {
        validateFieldTitle(fieldEntity.getFieldName());
        bothRequiredAndDisabled(fieldEntity.getIsRequired(),
                fieldEntity.getIsDisabled());
        // Date fields get fixed display settings of 1 and lose any values, defaults and pattern,
        // so they carry no choices.
        fieldEntity.setDisplayLines(1);
        fieldEntity.setDisplaySize(1);
        fieldEntity.setValues(null);
        fieldEntity.setDefaultValues(null);
        fieldEntity.setPattern(null);

    }

    /**
     * Validates the user field. Valid values for the userFilter can be only
     * user_proj_member or user_all
     * 
     * @param fieldEntity
     */
    public void validateUserField(PostFieldEntity fieldEntity) {
        // Unlike the other types, the displayLines check runs before the required/disabled check,
        // so a field failing both reports displayLines.
        validateFieldTitle(fieldEntity.getFieldName());
        checkValueIsPositiveInteger(fieldEntity.getDisplayLines(),
                "displayLines");

        if (fieldEntity.getIsRequired() && fieldEntity.getIsDisabled()) {
            throw new InvalidInputException("isRequired", REQUIRED_AND_DISABLED);
        }

        // Empty and unrecognised filters get the same message; the comparison is exact and
        // case-sensitive, so "USER_ALL" is rejected.
        if (StringUtil.isEmpty(fieldEntity.getUserFilter())) {
            throw new InvalidInputException("userFilter",
                    "Allowed filter values are: user_proj_member or user_all");
        } else if (!fieldEntity.getUserFilter().equals("user_proj_member")
                && !fieldEntity.getUserFilter().equals("user_all")) {
            throw new InvalidInputException("userFilter",
                    "Allowed filter values are: user_proj_member or user_all");
        }
    }

    /**
     * Validate that a field is not both required and disabled
     * 
     * @param isRequired
     * @param isDisabled
     */
    public void bothRequiredAndDisabled(boolean isRequired, boolean isDisabled) {
        if (isRequired && isDisabled) {
            throw new InvalidInputException("isRequired", REQUIRED_AND_DISABLED);
        }
    }

    /**
     * This is mainly for dropdown and multi select. Set the proper default
     * values for the field
     * 
     * @param fieldEntity
     */
    private void validateFieldValues(PostFieldEntity fieldEntity) {

        // Only a required field must supply values; a non-required dropdown or multiselect with
        // none passes and ends with empty values and defaults.
        if (fieldEntity.getIsRequired()
                && (fieldEntity.getFieldValues() == null
                        || fieldEntity.getFieldValues().length == 0)) {
            throw new InvalidInputException("fieldValues",
                    "Cannot be empty or null");
        } else if (fieldEntity.getFieldDisplayType().equals("TEXT")) {
            fieldEntity.setDefaultValues(new String[] { fieldEntity
                    .getDefaultTextValue() });
        } else if (fieldEntity.getFieldDisplayType().equals("DROPDOWN")
                || fieldEntity.getFieldDisplayType().equals("MULTISELECT")) {
            boolean isDropdown = "DROPDOWN".equals(fieldEntity
                    .getFieldDisplayType());
            List<String> values = new ArrayList<String>();
            List<String> defaultValues = new ArrayList<String>();
            // Holds the trimmed values seen so far for duplicate detection; each contains call
            // scans the list, so checking n values costs about n squared comparisons.
            List<String> temp = new LinkedList<String>();

            int defaultCount = 0;

            if (fieldEntity.getFieldValues() != null
                    && fieldEntity.getFieldValues().length != 0) {

                for (FieldValueEntity fv : fieldEntity.getFieldValues()) {
                    // Trimming happens before both checks, so "a" and "a " count as duplicates,
                    // while a null value stays null and is reported as empty.
                    String val = fv.getValue() != null ? fv.getValue().trim() : fv.getValue();
                    // For input "a", "a " the second trims to "a", is found in temp, and fails as
                    // a duplicate; an empty or null value fails with the empty-value message.
                    if (StringUtil.isEmpty(val) || temp.contains(val)) {
                        if (temp.contains(val)) {
                            throw new InvalidInputException("fieldValues",
                                    "Duplicate field values cannot be allowed.");
                        } else {
                            throw new InvalidInputException("fieldValues",
                                    "Some field values cannot be empty.");
                        }

                    } else {
                        values.add(val);
                        // A null isDefault is treated as not default.
                        if (fv.getIsDefault() != null && fv.getIsDefault()) {
                            defaultValues.add(val);
                            defaultCount++;
                        }
                        temp.add(val);
                    }
                }
                // The count is checked after the whole loop, so empty or duplicate errors win;
                // multiselect allows any number of defaults.
                if (isDropdown && defaultCount > 1) {
                    throw new InvalidInputException("fieldValues",
                            "Only one default value allowed for dropdown");
                }
            }
            // Replaces the entity's values with the trimmed values in input order, and its
            // defaults with the defaults in the same order.
            fieldEntity.setValues(values.toArray(new String[values.size()]));
            fieldEntity.setDefaultValues(defaultValues
                    .toArray(new String[defaultValues.size()]));
        }
    }

    /**
     * Validate that the field has positive integer values
     * 
     * @param value
     * @param fieldName
     */
    public void checkValueIsPositiveInteger(int value, String fieldName) {
        // Any value of 0 or less fails, with the given property name.
        if (value < 1) {
            throw new InvalidInputException(fieldName, NEGATIVE_VALUE);
        }
    }

    /**
     * Get UserKeys corresponding to the userNames
     * 
     * @param e
     * @param sessionKey
     * @param isPost
     * @return
     */
    public UserKey[] getUserKeys(Entity e, UserSessionKey sessionKey,
            boolean isPost) {
        // isPost selects which entity type the argument is cast to; passing the other type raises
        // ClassCastException.
        Set<String> userNames;
        if (isPost) {
            userNames = ((PostFieldEntity) e).getDefaultUsers();
        } else {
            userNames = ((PatchFieldEntity) e).getDefaultUsers();
        }
        if (userNames == null || userNames.size() == 0) {
            // With no default users, the user service is never called and an empty array is
            // returned.
            return new UserKey[] {};
        } else {
            /*
             * Verify that users exist on the server
             */
            UserList users = ServiceUtil.getUserService()
                    .listUsersByUsernames(
                            userNames.toArray(new String[userNames.size()]),
                            true, new UserSessionKey[] { sessionKey });
            // When the service finds nobody, the message names no users.
            if (users == null || users.size() < 1) {
                throw new InvalidInputException("defaultUsers", "Invalid users");
            }
            // A count mismatch rebuilds the set of found names so the missing ones can be listed.
            // For example, requesting {ann, bob} and getting back only ann reports bob.
            if (users.size() != userNames.size()) {
                /*
                 * there were not enough users found on the server
                 */
                Set<String> foundUsers = new HashSet<String>();
                Iterator<UserRow> userIterator = users.iterator();
                while (userIterator.hasNext()) {
                    final UserRow u = userIterator.next();
                    foundUsers.add(u.getUsername());
                }

                Set<String> badUsers = new HashSet<String>();
                for (String name : userNames) {
                    // Null or empty requested names are left out of the reported list.
                    if (name != null && name.length() > 0
                            && !foundUsers.contains(name)) {
                        badUsers.add(name);
                    }
                }

                // The missing names are joined with commas and appended directly after "Invalid
                // users".
                throw new InvalidInputException("defaultUsers",
                        "Invalid users"
                                + StringUtil.join(
                                        badUsers.toArray(new String[badUsers.size()]),
                                        ","));
            }
            // Keys follow the order of the rows returned by the service, not the order of the
            // requested names.
            UserKey[] userKeys = new UserKey[users.size()];
            for (int i = 0; i < users.size(); i++) {
                UserRow u = (UserRow) users.get(i);
                userKeys[i] = u.getId();
            }
            return userKeys;
        }
    }
}
