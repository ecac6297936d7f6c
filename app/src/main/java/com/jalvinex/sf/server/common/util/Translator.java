package com.jalvinex.sf.server.common.util;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Renders values for one reader outside a request, e.g. in mails: localized strings of the
 * application bundles, dates in the reader's date pattern and time zone, and the display names of
 * users, folders and teams. The locale is the one given or set, else the server's; the date pattern
 * is the reader's once {@link #getDatePattern(String)} has been called.
 */
public class Translator {

    private static final String DATE_PATTERN_KEY = "date.datePattern";

    private static final String DEFAULT_DATE_PATTERN = "MM/dd/yyyy";

    private static final String TAG_SEPARATOR = ", ";

    private Locale mLocale;

    private TimeZone mTimeZone;

    private String mDatePattern;

    /**
     * Creates a translator for the server's locale.
     */
    public Translator() {
        this(Locale.getDefault());
    }

    /**
     * @param locale the locale of the reader
     */
    public Translator(Locale locale) {
        mLocale = locale;
    }

    /**
     * @param locale the locale of the reader
     */
    public void setLocale(Locale locale) {
        mLocale = locale;
    }

    /**
     * @param timeZoneId the id of the reader's time zone, such as "Europe/Paris"; null or empty
     *        leaves dates in the server's time zone
     */
    public void setTimeZone(String timeZoneId) {
        mTimeZone = StringUtil.isEmpty(timeZoneId) ? null : TimeZone.getTimeZone(timeZoneId);
    }

    /**
     * Looks up the date pattern of a user and takes the user as the reader: later dates are
     * rendered in that pattern, and the user's locale, if the user has one, becomes the locale.
     *
     * @param username the name of the user
     * @return the user's date pattern
     * @throws InvalidUsernameException if there is no such user
     */
    public String getDatePattern(String username) throws InvalidUsernameException {
        UserDO user = ServiceUtil.getUserService().getUserData(username, new UserSessionKey[0]);
        if (user.getLocale() != null) {
            mLocale = user.getLocale();
        }
        mDatePattern = DateUtil.getDatePattern(null, user);
        return mDatePattern;
    }

    /**
     * @param date a date
     * @return the date in the reader's date pattern (or the locale's), in the reader's time zone
     *         if one is set
     */
    public String getFormattedDate(Date date) {
        String pattern = mDatePattern;
        if (pattern == null) {
            pattern = Localizer.hasLocalizedCommonString(DATE_PATTERN_KEY, mLocale)
                    ? Localizer.getLocalizedCommonString(DATE_PATTERN_KEY, mLocale) : DEFAULT_DATE_PATTERN;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, mLocale == null ? Locale.getDefault() : mLocale);
        if (mTimeZone != null) {
            format.setTimeZone(mTimeZone);
        }
        return format.format(date);
    }

    /**
     * @param applicationName the bundle, named like the application
     * @param key the string key
     * @return the localized string, or the key if the bundle has none
     */
    public String getLocalName(String applicationName, String key) {
        return getLocalName(applicationName, key, key);
    }

    /**
     * @param applicationName the bundle, named like the application
     * @param key the string key
     * @param defaultName returned when the bundle has no string for the key
     * @return the localized string, or the default
     */
    public String getLocalName(String applicationName, String key, String defaultName) {
        String localName = Localizer.getLocalizedApplicationString(key, applicationName, mLocale);
        return localName == null ? defaultName : localName;
    }

    /**
     * Localizes the value of a standard field of an object. A priority is the number N, whose text
     * is the string "&lt;type&gt;.priority.value.N" of the type's application (e.g.
     * "artifact.priority.value.1" of "tracker"); another value is localized when the application
     * has a string keyed by the value itself.
     *
     * @param fieldKey the name of the field
     * @param value the value
     * @param objectType the type of the object
     * @return the localized value, or the value if there is none
     */
    public String getLocalValue(String fieldKey, String value, ObjectType objectType) {
        if (value == null) {
            return null;
        }
        String bundle = objectType.getApplicationName();
        String key = value;
        if ("priority".equals(fieldKey)) {
            key = objectType.getObjectTypeName().toLowerCase(Locale.ENGLISH) + ".priority.value." + value;
        }
        String localValue = Localizer.getLocalizedApplicationString(key, bundle, mLocale);
        return localValue == null ? value : localValue;
    }

    /**
     * @param username the name of a user
     * @return the user's full name, or the username if there is no such user
     */
    public String getUserName(String username) {
        try {
            return ServiceUtil.getUserService().getUserData(username, new UserSessionKey[0]).getFullName();
        } catch (InvalidUsernameException e) {
            return username;
        }
    }

    /**
     * @param folderPath the path of a folder
     * @return the title of the folder, or the path if there is no such folder
     */
    public String getTitle(String folderPath) {
        try {
            FolderKey folderKey = ServiceUtil.getCoreService().getExistingFolderKey(
                    FolderPath.createFolderPathFromString(folderPath), new UserSessionKey[0]);
            return ServiceUtil.getCoreService().getTitleFromId(folderKey.getGuid(), new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            return folderPath;
        }
    }

    /**
     * @param teamKey the key of a team, which may be deleted
     * @return the title of the team, or its id if there is no such team
     */
    public String getTeamTitle(TeamKey teamKey) {
        try {
            return ServiceUtil.getTeamService().getTeamData(teamKey.getGuid(), false, true, new String[0]).getTitle();
        } catch (NoSuchObjectException e) {
            return teamKey.getGuid();
        }
    }

    /**
     * @param tagIds the ids of tags
     * @param tagIdNameMap the names of tags by id
     * @return the names of the tags (the id of a tag without a name), sorted and separated by ", "
     */
    public static String getFormattedTagNames(Collection<String> tagIds, Map<String, String> tagIdNameMap) {
        List<String> names = new ArrayList<String>();
        for (Iterator<String> i = tagIds.iterator(); i.hasNext();) {
            String tagId = i.next();
            String name = tagIdNameMap.get(tagId);
            names.add(name == null ? tagId : name);
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return StringUtil.join(names.toArray(new String[names.size()]), TAG_SEPARATOR);
    }
}
