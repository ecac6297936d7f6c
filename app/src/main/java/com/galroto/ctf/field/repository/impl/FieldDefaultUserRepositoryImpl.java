/*
 * JPA-backed store for FieldDefaultUser links. The two create overloads build an entity with a new
 * id, the field and the user's guid string, then hand it to BaseRepositoryImpl.create. The finders
 * run named queries through the base class. The entity holds the user only as a guid string, so
 * each overload reduces its user argument to that string before persisting.
 */
package com.galroto.ctf.field.repository.impl;

import com.galroto.ctf.base.GuidGenerator;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldDefaultUser;
import com.galroto.ctf.field.repository.FieldDefaultUserRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FieldDefaultUserKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;

/**
 * Dependent-scoped CDI bean, so each injection point gets its own instance.
 */
@Dependent
public class FieldDefaultUserRepositoryImpl extends BaseRepositoryImpl<FieldDefaultUser> implements
        FieldDefaultUserRepository {

    public FieldDefaultUserRepositoryImpl() {
        super(FieldDefaultUser.class);
    }

    @Override
    public FieldDefaultUser create(Field field, UserDO user) {
        FieldDefaultUser fieldDefaultUser = new FieldDefaultUser();
        // The id comes from TfKeyGenerator for FieldDefaultUserKey, while the UserKey overload
        // below uses GuidGenerator with a prefix; both produce a string id.
        fieldDefaultUser.setId(TfKeyGenerator.generate(FieldDefaultUserKey.class).getGuid());
        fieldDefaultUser.setField(field);
        // The user must be non-null because its id is dereferenced here.
        fieldDefaultUser.setUser(user.getId().getGuid());
        super.create(fieldDefaultUser);
        return fieldDefaultUser;
    }

    @Override
    public FieldDefaultUser create(Field field, UserKey userKey) {
        FieldDefaultUser fieldDefaultUser = new FieldDefaultUser();
        fieldDefaultUser.setId(GuidGenerator.newGuid("fldu"));
        fieldDefaultUser.setField(field);
        fieldDefaultUser.setUser(userKey.getGuid());
        super.create(fieldDefaultUser);
        return fieldDefaultUser;
    }

    @Override
    public FieldDefaultUser findByFieldAndUser(Field field, String userId) throws NoResultException {
        FieldDefaultUser defaultUser = null;
        // Binds the field's id string rather than the Field entity. getSingleResult throws
        // NoResultException when no link exists and NonUniqueResultException when more than one
        // does.
        defaultUser = getEntityManager().createNamedQuery("FieldDefaultUser.findByFieldAndUser",
                FieldDefaultUser.class).setParameter("field", field.getId()).setParameter("user", userId)
                .getSingleResult();
        return defaultUser;
    }

    @Override
    public List<String> findDefaultUserIds(String fieldId) {
        // Untyped query, so the result list is returned unchecked as List<String>; the id is bound
        // under the parameter name fieldId.
        Query query = createNamedQueryWithCache("FieldDefaultUser.findDefaultUserIds");
        query.setParameter("fieldId", fieldId);
        return query.getResultList();

    }

}
