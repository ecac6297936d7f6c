/*
 * Stores and looks up IntegrationDataNamespace rows by name, building on the generic base
 * repository. create builds the entity with a newly generated key and passes it to the base class
 * create. findByName runs a named JPA query and turns an empty result into the module's
 * NoSuchObjectException.
 */
package com.galroto.ctf.integrationdata.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.integrationdata.model.IntegrationDataNamespace;
import com.galroto.ctf.integrationdata.repository.IntegrationDataNamespaceRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.IntegrationDataNamespaceKey;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * {@link IntegrationDataNamespaceRepository} implementation class for the {@link IntegrationDataNamespace} entity.
 * 
 * @restdoc.ignore
 * 
 */
public class IntegrationDataNamespaceRepositoryImpl extends BaseRepositoryImpl<IntegrationDataNamespace> implements
		IntegrationDataNamespaceRepository {

	public IntegrationDataNamespaceRepositoryImpl() {
		super(IntegrationDataNamespace.class);
	}
	
	@Override
	public IntegrationDataNamespace create(String namespace) {
		IntegrationDataNamespace integrationDataNamespace = new IntegrationDataNamespace();
		// The id is the GUID of a freshly generated IntegrationDataNamespaceKey, so the caller
		// supplies only the name.
		integrationDataNamespace.setId(TfKeyGenerator.generateOldWay(IntegrationDataNamespaceKey.class).getGuid());
		integrationDataNamespace.setName(namespace);
		super.create(integrationDataNamespace);
		return integrationDataNamespace;
	}
	
	@Override
	public IntegrationDataNamespace findByName(String namespace) throws NoSuchObjectException {
		TypedQuery<IntegrationDataNamespace> query = getEntityManager().createNamedQuery("IntegrationDataNamespace.findByName",
				IntegrationDataNamespace.class);
		query.setParameter("name", namespace);
		try {
			// getSingleResult throws NoResultException when no row matches; the catch below
			// rethrows it as NoSuchObjectException, passing in the requested namespace name.
			return query.getSingleResult();
		} catch (NoResultException e) {
			throw new NoSuchObjectException(namespace);
		}
	}

}
