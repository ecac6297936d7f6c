package com.jalvinex.sf.server.services.auditing;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Turns stored audit values into the text shown for them: a username or user id becomes the user's
 * full name, user ids and tag ids joined in a list become names, the id of an object becomes its title and a date in
 * milliseconds becomes a date. A value referring to an object that no longer exists is shown as
 * stored and flagged as deleted; in a list of user ids such an entry is shown as " $" followed by
 * the id. Other values are shown as stored.
 */
public class AuditDataFormat {

    private static final Logger smLogger = Logger.getLogger(AuditDataFormat.class);

    /** The type of the values that are user ids. */
    private static final AuditingPropertyType USER_KEY = AuditingPropertyType.lookup("UserKey");

    /** Marks a user id of a user array that names no user. */
    private static final String UNKNOWN_USER_PREFIX = " $";

    /**
     * The text shown for one value, and whether the object it refers to no longer exists.
     */
    public static class FormattedData implements Serializable {

        private static final long serialVersionUID = -1853208391771432671L;

        private String mFormattedValue;
        private boolean mValueDeleted;

        /**
         * No text, not deleted.
         */
        public FormattedData() {
        }

        FormattedData(String formattedValue, boolean valueDeleted) {
            mFormattedValue = formattedValue;
            mValueDeleted = valueDeleted;
        }

        public String getFormattedValue() {
            return mFormattedValue;
        }

        public boolean isValueDeleted() {
            return mValueDeleted;
        }
    }

    private AuditDataFormat() {
    }

    /**
     * @param propertyType the type of a value
     * @return true if formatting a value of this type looks objects up, so that the result is worth
     *         keeping for other changes with the same value
     */
    public static boolean isCacheableType(AuditingPropertyType propertyType) {
        return propertyType != null && (AuditingPropertyType.USERNAME.equals(propertyType)
            || AuditingPropertyType.USER_KEY_ARRAY.equals(propertyType) || isKeyType(propertyType));
    }

    /**
     * @param propertyType the type of the value; may be null (the value is then shown as stored)
     * @param value the stored value; may be null
     * @return the text shown for the value
     */
    public static FormattedData getFormattedValue(AuditingPropertyType propertyType, String value) {
        if (propertyType == null || StringUtil.isEmpty(value)) {
            return new FormattedData(value, false);
        }
        if (AuditingPropertyType.USERNAME.equals(propertyType)) {
            return formatUsername(value);
        }
        if (AuditingPropertyType.USER_KEY_ARRAY.equals(propertyType)) {
            return formatUserIds(value);
        }
        if (AuditingPropertyType.TAG_TYPE.equals(propertyType)) {
            return formatTagIds(value);
        }
        if (AuditingPropertyType.DATE.equals(propertyType)) {
            return formatDate(value);
        }
        if (USER_KEY.equals(propertyType)) {
            return formatUserId(value);
        }
        if (isKeyType(propertyType)) {
            return formatObjectId(propertyType, value);
        }
        return new FormattedData(value, false);
    }

    /**
     * @return true for the types whose values are object ids (the name ends with "Key")
     */
    private static boolean isKeyType(AuditingPropertyType propertyType) {
        return propertyType.toString().endsWith("Key");
    }

    private static FormattedData formatUsername(String username) {
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        try {
            User user = userService.getUserData(username, new String[0]);
            return new FormattedData(user.getFullName(), false);
        } catch (InvalidUsernameException e) {
            return new FormattedData(username, true);
        }
    }

    private static FormattedData formatUserId(String userId) {
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        try {
            return new FormattedData(userService.getUserDataById(userId, new String[0]).getFullName(), false);
        } catch (NoSuchObjectException e) {
            return new FormattedData(userId, true);
        }
    }

    private static FormattedData formatUserIds(String value) {
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        String[] userIds = value.split(AuditingPropertyType.STRINGARRAY_DELIMITER_AS_STRING);
        List<String> names = new ArrayList<String>(userIds.length);
        for (String userId : userIds) {
            try {
                names.add(userService.getUserDataById(userId.trim(), new String[0]).getFullName());
            } catch (NoSuchObjectException e) {
                names.add(UNKNOWN_USER_PREFIX + userId);
            }
        }
        return new FormattedData(StringUtil.join(names.toArray(new String[0]),
            AuditingPropertyType.STRINGARRAY_DELIMITER_AS_STRING), false);
    }

    private static FormattedData formatTagIds(String value) {
        List<String> tagIds = new ArrayList<String>(Arrays.asList(
            value.split(AuditingPropertyType.STRINGARRAY_DELIMITER_AS_STRING)));
        Map<String, String> tagNames = ServiceUtil.getTagService().getTagIdNameMap(tagIds, new String[0]);
        List<String> names = new ArrayList<String>(tagIds.size());
        for (String tagId : tagIds) {
            String name = tagNames.get(tagId);
            names.add(name != null ? name : tagId);
        }
        return new FormattedData(StringUtil.join(names.toArray(new String[0]),
            AuditingPropertyType.STRINGARRAY_DELIMITER_AS_STRING), false);
    }

    private static FormattedData formatDate(String value) {
        try {
            Date date = new Date(Long.parseLong(value.trim()));
            return new FormattedData(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                .format(date), false);
        } catch (NumberFormatException e) {
            return new FormattedData(value, false);
        }
    }

    private static FormattedData formatObjectId(AuditingPropertyType propertyType, String value) {
        // only projects, folders and items have a title: CoreService.getTitleFromId throws for any other key (a
        // document version, a file), which would roll back the caller's transaction; those ids are shown as stored
        if (!hasTitle(propertyType)) {
            return new FormattedData(value, false);
        }
        try {
            return new FormattedData(ServiceUtil.getCoreService().getTitleFromId(value, new UserSessionKey[0]),
                false);
        } catch (NoSuchObjectException e) {
            return new FormattedData(value, true);
        }
    }

    /**
     * @return true if the type names a key class (of com.jalvinex.sf.server.types) of projects, folders or items
     */
    private static boolean hasTitle(AuditingPropertyType propertyType) {
        try {
            Class<?> key = Class.forName(ProjectKey.class.getPackage().getName() + "." + propertyType);
            return ProjectKey.class.isAssignableFrom(key) || FolderKey.class.isAssignableFrom(key)
                || ItemKey.class.isAssignableFrom(key);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
