/*
 * Stores and reads named preferences for an object type, each scoped by an optional user and an
 * optional folder, with values kept as Java-serialized byte arrays. The public `setPreference` and
 * `getPreferenceValue` methods turn a username into a `UserKey` through the cached user lookup,
 * then find the matching record through the repository. Setting always uses the exact scope and
 * then creates, updates or removes the record. Reading uses either the exact scope or a fallback
 * search from the most specific scope to the least. Values are encoded by `setPreferenceValue` and
 * decoded by the private `getPreferenceValue`, so both sides depend on standard Java object
 * serialization.
 */
package com.galroto.ctf.core.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.model.Preference;
import com.galroto.ctf.core.repository.PreferenceRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class PreferenceHelperBean {

    @Inject
    Logger logger;

    @Inject
    PreferenceRepository preferenceRepository;

    @EJB
    UserService userService;

    /**
     * A null or empty-string value means "clear": it removes an existing record, or does nothing
     * if none exists. Only a `String` equal to "" matches the empty check, because `equals` is
     * called on the literal. For example, `setPreference(type, "bob", null, "theme", "")` deletes
     * Bob's user-level "theme" record.
     */
    public void setPreference(
            ObjectType objectType,
            String username,
            FolderKey folderId,
            String preferenceName,
            Object preferenceValue
    ) throws InvalidUsernameException {
        // A null username leaves `userId` null, which selects application-level or folder-level
        // scope in the lookup below.
        UserKey userId = null;
        if (username != null) {
            // The returned user is dereferenced without a null check, so an unknown name must be
            // handled inside the user service.
            User user = userService.getUserPOJOUsingCache(username);
            userId = new UserKey(user.getId());
        }
        // An exact-scope lookup is used, so setting a user-level value never touches the
        // folder-level or application-level record with the same name.
        Preference preference = getPreferenceExactMatch(objectType, userId, folderId, preferenceName);
        if (preference == null) {
            // new preference to set
            if (preferenceValue == null || "".equals(preferenceValue)) {
                // If a null value is set on a Preference which doesn't exist then do nothing
            } else {
                // Create new preference
                preference = createPreference(objectType, userId, folderId, preferenceName, preferenceValue);
            }
        } else {
            // existing preference to update
            if (preferenceValue == null || "".equals(preferenceValue)) {
                // If a null value is passed in, remove the existing Preference instead of updating it
                preferenceRepository.remove(preference);
            } else {
                // The new bytes are written onto the record returned by the repository; no
                // repository call follows in this method.
                setPreferenceValue(preference, preferenceValue);
            }
        }
    }

    public Object getPreferenceValue(ObjectType objectType, String username, FolderKey folderId,
            String preferenceName, boolean exactMatch) throws InvalidUsernameException {
        // A null type or name returns null, the same result as a preference that is not found, so
        // callers cannot tell the two cases apart.
        if (objectType == null) {
            return null;
        }
        if (preferenceName == null || "".equals(preferenceName)) {
            return null;
        }
        UserKey userId = null;
        if (username != null) {
            User user = userService.getUserPOJOUsingCache(username);
            userId = new UserKey(user.getId());
        }
        Preference preference;
        // With `exactMatch` false, a missing user-level value can fall back to a folder-level or
        // application-level value.
        if (exactMatch) {
            preference = getPreferenceExactMatch(objectType, userId, folderId, preferenceName);
        } else {
            preference = getPreferenceBestMatch(objectType, userId, folderId, preferenceName);
        }
        if (preference != null) {
            return getPreferenceValue(preference);
        }
        return null;
    }

    /**
     * Each call inserts a new record with a fresh GUID, without checking for an existing one.
     * Callers such as `setPreference` look up the exact match first.
     */
    public Preference createPreference(
            ObjectType objectType,
            UserKey userId,
            FolderKey folderId,
            String prefName,
            Object prefValue) {
        Preference preference = new Preference();
        preference.setId(GuidKey.newKey().getGuid());
        preference.setObjectType(objectType.getObjectTypeName());
        preference.setPreferenceName(prefName);
        setPreferenceValue(preference, prefValue);
        if (userId != null) {
            preference.setAssociatedUser(userId.getGuid());
        } else {
            // An absent user or folder is stored as the literal "---" rather than null.
            preference.setAssociatedUser("---");
        }
        if (folderId != null) {
            preference.setAssociatedFolder(folderId.getGuid());
        } else {
            preference.setAssociatedFolder("---");
        }
        // The debug check avoids building the concatenated message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Created a new Preference for userID " + userId + ": " + prefName + " with Value: " +
                    prefValue);
        }
        preferenceRepository.create(preference);
        return preference;
    }

    /**
     * Serializes the value with `ObjectOutputStream`. A value that is not `Serializable` makes
     * `writeObject` throw `NotSerializableException`, an `IOException` that is rethrown as
     * `SfSystemException`.
     */
    private void setPreferenceValue(Preference preference, Object propertyValue) {
        ByteArrayOutputStream byos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(byos);
            oos.writeObject(propertyValue);
            // `ObjectOutputStream` buffers data internally, so the flush is needed before
            // `toByteArray`; without it the stored bytes could be truncated.
            oos.flush();
            preference.setPreferenceValue(byos.toByteArray());
        } catch (IOException e) {
            throw new SfSystemException(e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    throw new SfSystemException("Error closing the outputStream ", e);
                }
            }
        }
    }

    /**
     * Reverses `setPreferenceValue`. The stored object's class must be loadable, or
     * `ClassNotFoundException` is wrapped in `SfSystemException`.
     */
    private Object getPreferenceValue(Preference preference) {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(preference.getPreferenceValue()));
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SfSystemException(e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    throw new SfSystemException(e);
                }
            }
        }
    }

    /**
     * Chooses one of four repository finders by which of `userId` and `folderId` are present, so
     * the scope must match exactly. The repository signals "not found" with `NoResultException`,
     * which is mapped to null here.
     */
    private Preference getPreferenceExactMatch(ObjectType objectType, UserKey userId,
            FolderKey folderId, String preferenceName) {
        try {
            Preference preference;
            if (userId == null && folderId == null) {
                preference = preferenceRepository.findByApplication(objectType.getObjectTypeName(),
                        preferenceName);
            } else if (userId == null) {
                preference = preferenceRepository.findByFolder(objectType.getObjectTypeName(),
                        preferenceName, folderId.getGuid());
            } else if (folderId == null) {
                preference = preferenceRepository.findByUser(objectType.getObjectTypeName(),
                        preferenceName, userId.getGuid());
            } else {
                preference = preferenceRepository.findByAll(objectType.getObjectTypeName(),
                        preferenceName, userId.getGuid(), folderId.getGuid());
            }
            return preference;
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Each scope is tried only when its keys are present, and the first hit returns at once.
     * Example: with both user and folder given, no user-and-folder record, and a user-level record
     * present, the user-level record is returned and folder-level and application-level records
     * are never consulted.
     */
    private Preference getPreferenceBestMatch(ObjectType objectType, UserKey userId, FolderKey folderId,
            String preferenceName) {
        Preference preference = null;
        // check for values in order: all, user, folder, application
        if (userId != null && folderId != null) {
            try {
                preference = preferenceRepository.findByAll(objectType.getObjectTypeName(), preferenceName,
                        userId.getGuid(), folderId.getGuid());
                return preference;
            } catch (NoResultException e) {
                //Ignore the exception here.
            }
        }
        if (userId != null) {
            try {
                preference = preferenceRepository.findByUser(objectType.getObjectTypeName(),
                        preferenceName, userId.getGuid());
                return preference;
            } catch (NoResultException e) {
                //Ignore the exception here.
            }
        }
        if (folderId != null) {
            try {
                preference = preferenceRepository.findByFolder(objectType.getObjectTypeName(),
                        preferenceName, folderId.getGuid());
                return preference;
            } catch (NoResultException e) {
                //Ignore the exception here.
            }
        }
        // The application-level lookup is the last resort. If it also finds nothing, the method
        // returns null.
        try {
            preference = preferenceRepository.findByApplication(objectType.getObjectTypeName(), preferenceName);
        }  catch (NoResultException e) {
            //Ignore the exception here.
        }
        return preference;
    }
}
