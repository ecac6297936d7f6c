/*
 * Persists and looks up ChangePreference rows through the entity manager from BaseRepositoryImpl.
 * create builds the entity with a freshly generated GUID and persists it at once. Both finders run
 * named JPQL queries that expect exactly one match and turn "no match" into NoSuchObjectException.
 * Deletion is not supported: delete throws MethodNotImplementedException.
 */
package com.galroto.ctf.change.repository.impl;

import com.galroto.ctf.base.MethodNotImplementedException;
import com.galroto.ctf.change.model.ChangePreference;
import com.galroto.ctf.change.repository.ChangePreferenceRepository;
import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ChangePreferenceKey;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class ChangePreferenceRepositoryImpl extends BaseRepositoryImpl<ChangePreference> implements ChangePreferenceRepository {

	public ChangePreferenceRepositoryImpl() {
		super(ChangePreference.class);
	}

	@Override
	public ChangePreference create(
		String objectTypeString,
		String context,
		String preferenceName,
		String preferenceValue) {

		ChangePreference changePref = new ChangePreference();
		// The GUID comes from TfKeyGenerator for ChangePreferenceKey, so the id exists before
		// persisting. The entity needs no database generator.
		changePref.setId(TfKeyGenerator.generateOldWay(ChangePreferenceKey.class).getGuid());
		changePref.setContext(context);
		changePref.setPreferenceName(preferenceName);
		changePref.setPreferenceValue(preferenceValue);
		changePref.setObjectType(objectTypeString);

		// Persists through the base class. The same instance is returned, now carrying its
		// assigned id.
		super.create(changePref);

		return changePref;
	}

	@Override
	public ChangePreference findByContextName(
		String context,
		String objectTypeString,
		String preferenceName) throws NoSuchObjectException {
		TypedQuery<ChangePreference> query = getEntityManager()
			.createNamedQuery("ChangePreference.findByContextName", ChangePreference.class);

		// Parameter names must match the named parameters in the
		// ChangePreference.findByContextName query exactly, or JPA throws
		// IllegalArgumentException.
		query.setParameter("context", context);
		query.setParameter("objectTypeString", objectTypeString);
		query.setParameter("preferenceName", preferenceName);

		// getSingleResult throws NoResultException on zero rows, which becomes
		// NoSuchObjectException. Two or more rows raise JPA's NonUniqueResultException, which is
		// not caught here.
		try {
			return query.getSingleResult();
		} catch (NoResultException e) {
			throw new NoSuchObjectException("No change preferences found");
		}
	}

	@Override
	public ChangePreference findByName(
		String objectTypeString,
		String preferenceName) throws NoSuchObjectException {
		// Same lookup without context. It binds only object type and name, so it can return a
		// single row only when exactly one matches.
		TypedQuery<ChangePreference> query = getEntityManager()
			.createNamedQuery("ChangePreference.findByName", ChangePreference.class);
		
		query.setParameter("objectTypeString", objectTypeString);
		query.setParameter("preferenceName", preferenceName);

		try {
			return query.getSingleResult();
		} catch (NoResultException e) {
			throw new NoSuchObjectException("No change preferences found");
		}
	}

	/**
	 * Always throws, for any user and entity.
	 */
	@Override
	public void delete(UserDO user, CTFObject entity) {
		throw new MethodNotImplementedException("need to implement removing change preferences");
	}

}
