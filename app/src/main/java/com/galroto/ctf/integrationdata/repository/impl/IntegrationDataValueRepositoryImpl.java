/*
 * Stores and queries IntegrationDataValue rows, each a name/value string pair attached to one
 * object within one namespace. create assembles the entity with a generated key and hands it to
 * the base repository. findByName expects a single match for the namespace, object id and name.
 * findByObject returns every value that an object holds in a namespace.
 */
package com.galroto.ctf.integrationdata.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.integrationdata.model.IntegrationDataNamespace;
import com.galroto.ctf.integrationdata.model.IntegrationDataValue;
import com.galroto.ctf.integrationdata.repository.IntegrationDataValueRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.IntegrationDataValueKey;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Collection;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * {@link IntegrationDataValueRepository} implementation class for the {@link IntegrationDataValue} entity.
 * 
 * @restdoc.ignore
 * 
 */
public class IntegrationDataValueRepositoryImpl extends BaseRepositoryImpl<IntegrationDataValue> implements IntegrationDataValueRepository {

	public IntegrationDataValueRepositoryImpl() {
		super(IntegrationDataValue.class);
	}

	@Override
	public IntegrationDataValue create(IntegrationDataNamespace namespace, ObjectKey objectId, String name, String value) {
		IntegrationDataValue integrationDataValue = new IntegrationDataValue();
		integrationDataValue.setId(TfKeyGenerator.generateOldWay(IntegrationDataValueKey.class).getGuid());
		// Only the key's GUID string is stored, so lookups that take objectId as a String must
		// pass that same GUID form to match; a null objectId fails here with a
		// NullPointerException.
		integrationDataValue.setObjectId(objectId.getGuid());
		integrationDataValue.setName(name);
		integrationDataValue.setValue(value);
		integrationDataValue.setIntegrationDataNamespace(namespace);
		super.create(integrationDataValue);
		return integrationDataValue;
	}
	
	@Override
	public IntegrationDataValue findByName(IntegrationDataNamespace namespace, String objectId, String name) throws NoSuchObjectException {
		TypedQuery<IntegrationDataValue> query = getEntityManager().createNamedQuery("IntegrationDataValue.findByName",
				IntegrationDataValue.class);
		query.setParameter("integrationDataNamespace", namespace);
		query.setParameter("name", name);
		query.setParameter("objectId", objectId);
		try {
			return query.getSingleResult();
		} catch (NoResultException e) {
			// A missing row becomes a NoSuchObjectException that carries the data name rather than
			// the object id.
			throw new NoSuchObjectException(name);
		}
	}
	
	@Override
	public Collection<IntegrationDataValue> findByObject(IntegrationDataNamespace namespace, String objectId) throws NoSuchObjectException {
		TypedQuery<IntegrationDataValue> query = getEntityManager().createNamedQuery("IntegrationDataValue.findByObject",
				IntegrationDataValue.class);
		query.setParameter("integrationDataNamespace", namespace);
		query.setParameter("objectId", objectId);
		// getResultList returns an empty list, not an exception, when the object has no values in
		// the namespace.
		return query.getResultList();
	}
}
