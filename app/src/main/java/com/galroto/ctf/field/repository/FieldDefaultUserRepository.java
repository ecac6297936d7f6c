/*
 * Contract for storing and looking up FieldDefaultUser rows, which tie a Field to a user id; the
 * user can be given either as a UserDO or as a UserKey.
 */
package com.galroto.ctf.field.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldDefaultUser;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserKey;

import java.util.List;

import javax.persistence.NoResultException;

public interface FieldDefaultUserRepository extends BaseRepository<FieldDefaultUser> {

    FieldDefaultUser create(Field field, UserDO user);
    
    FieldDefaultUser create(Field field, UserKey userKey);

    FieldDefaultUser findByFieldAndUser(Field field, String userId) throws NoResultException;

    /**
     * Returns plain user id strings for the given field id, not FieldDefaultUser entities.
     */
    List<String> findDefaultUserIds(String currentFieldId);
}
