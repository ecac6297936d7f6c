/*
 * Manages the default users attached to fields: adding one to a field found by folder and name,
 * listing a field's default user keys, and building listings of default users for one field or a
 * whole folder with the query generator. createDefaultUser finds the field with getField and loads
 * the user's data from UserService. It then hands both to internalCreateDefaultUser, which refuses
 * duplicates, persists the pairing and rebuilds the result from the stored record. The bean holds
 * no state beyond its injected services and repositories.
 */
package com.galroto.ctf.field.ejb.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldDefaultUser;
import com.galroto.ctf.field.repository.FieldDefaultUserRepository;
import com.galroto.ctf.field.repository.FieldRepository;
import com.galroto.ctf.field.repository.FieldValueRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FieldDefaultUserFields;
import com.jalvinex.sf.server.services.field.FieldDefaultUserList;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.List;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class FieldDefaultUserHelperBean {

    @EJB
    private CoreService coreService;

    @Inject
    private FieldRepository fieldRepository;

    @EJB
    private UserService userService;

    @Inject
    private FieldDefaultUserRepository fieldDefaultUserRepository;

    @Inject
    private FieldValueRepository fieldValueRepository;


    public UserValueDO createDefaultUser(FolderKey fieldGroupKey, String fieldName,
                                         UserKey defaultUserKey) throws
            FieldValueAlreadyExistsException, NoSuchObjectException {
        Field field = getField(fieldGroupKey, fieldName);
        // The returned UserDO supplies the id used by the duplicate check and the full name used
        // in its error message.
        UserDO userData =
                userService.getUserDataByUserKey(defaultUserKey, false, false, new UserSessionKey[0]);
        return internalCreateDefaultUser(field, userData);
    }

    /**
     * Returns the Field with the specified name
     *
     * @param fieldGroupKey key of the field group to search for the field in
     * @param name          name of field to find
     * @return the Field with the specified name
     * @throws javax.persistence.NoResultException if fieldGroup does not exist
     *                                             in the database
     * @throws NoSuchObjectException               if field does not exist in fieldGroup
     */
    public Field getField(FolderKey fieldGroupKey, String name)
            throws NoResultException,
                   NoSuchObjectException {
        // Only a NoResultException from the repository lookup is turned into
        // NoSuchObjectException; anything thrown while resolving the folder handle propagates
        // unchanged. For folder guid "g1" and name "Owner" the message is "g1/Owner".
        Folder folder = (Folder) coreService.getFolderHandle(fieldGroupKey);
        try {
            return fieldRepository.findByFolderAndName(folder, name);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(fieldGroupKey.getGuid() + "/" + name);
        }
    }

    /**
     * Creates a default user for the specified field; throws exception if it
     * already exists
     *
     * @param field    Field to add the default user to
     * @param userData UserData of default user
     * @return UserData of specified user
     */
    private UserValueDO internalCreateDefaultUser(Field field, UserDO userData)
            throws
            FieldValueAlreadyExistsException, NoSuchObjectException {
        try {
            // The duplicate check works by exception: if this lookup returns, the field already
            // has this user and FieldValueAlreadyExistsException is thrown with the field name and
            // the user's full name. A NoResultException means no pairing exists, so the catch
            // block is the only path that creates one.
            fieldDefaultUserRepository.findByFieldAndUser(field, userData.getId().getGuid());
            throw new FieldValueAlreadyExistsException(field.getName(), userData.getFullName());
        } catch (NoResultException e) {
            FieldDefaultUser fieldDefaultUserLocal = fieldDefaultUserRepository.create(field, userData);
            // The result comes from the stored record's user id through the cached user lookup,
            // not from the UserDO passed in.
            return getDefaultUserData(fieldDefaultUserLocal);
        }
    }

    public UserKey[] listDefaultUserIds(FieldKey fieldKey) {
        List<String> result = fieldDefaultUserRepository.findDefaultUserIds(fieldKey.getGuid());

        // When the repository returns null or an empty list this returns null rather than an empty
        // array, so callers must check for null. Otherwise each id becomes a UserKey in the same
        // order, e.g. ["u1", "u2"] gives two keys.
        if (result == null || result.size()==0) {
            return null;
        }
        UserKey[] userKeys = new UserKey[result.size()];
        int count = 0;
        for (String userKey : result) {
            userKeys[count] = new UserKey(userKey);
            count++;
        }
        return userKeys;
    }

    public FieldDefaultUserList listDefaultUsers(FieldKey fieldKey) throws NoSuchObjectException {
        FieldDefaultUserFields fields = new FieldDefaultUserFields();
        Query query = FieldDefaultUserList.getBaseQuery(fields);
        // The field's deleted flag is added as a query member so the second where clause can drop
        // default users of deleted fields. The results are ordered by full name.
        FieldElement fieldDeleted = query.addMember(fields.field().deleted(), "field_deleted");
        query.addWhere(
                new EqualityClause(query.getFieldElement("fieldId"), EqualityClause.EQUALS, fieldKey.getGuid()));
        query.addWhere(
                new EqualityClause(fieldDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addOrderByColumn(query.getFieldElement("fullName"));
        return (FieldDefaultUserList) query.execute(new FieldDefaultUserList());
    }

    public FieldDefaultUserList listDefaultUsers(FolderKey folderKey) throws NoSuchObjectException {
        FieldDefaultUserFields fields = new FieldDefaultUserFields();
        Query query = FieldDefaultUserList.getBaseQuery(fields);
        FieldElement fieldDeleted = query.addMember(fields.field().deleted(), "field_deleted");
        // Filters on the folder id instead of a single field id, so the list covers default users
        // of every non-deleted field in that folder, ordered by full name.
        query.addWhere(new EqualityClause(query.getFieldElement("folderId"), EqualityClause.EQUALS, folderKey.getGuid()));
        query.addWhere(new EqualityClause(fieldDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addOrderByColumn(query.getFieldElement("fullName"));
        return (FieldDefaultUserList) query.execute(new FieldDefaultUserList());
    }


    /**
     * Gets UserData from the specified default user
     *
     * @param defaultUserLocal a FieldDefaultUser object
     * @return a UserData object containing the specified default user's data
     */
    private UserValueDO getDefaultUserData(FieldDefaultUser defaultUserLocal) throws
            NoSuchObjectException {
        // The UserValueDO carries only key, username and full name, all taken from the User
        // returned here.
        User user = userService.getUserPOJOFromIdUsingCache(defaultUserLocal.getUser(),
                new UserSessionKey[0]);
        UserValueDO userValueDO = new UserValueDO();
        userValueDO.setUserKey(new UserKey(user.getId()));
        userValueDO.setUsername(user.getUsername());
        userValueDO.setFullName(user.getFullName());
        return userValueDO;
    }

    public Collection findByArtifactAndField(String artifactId, String fieldId) {
        // Delegates straight to the field value repository.
        return fieldValueRepository.findByArtifactAndField(artifactId, fieldId);

    }
}
