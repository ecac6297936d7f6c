package com.galroto.ctf.integrationdata.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.integrationdata.model.IntegrationDataNamespace;

/**
 * This interface defines the {@link BaseRepository} for {@link IntegrationDataNamespace} domain class.
 * 
 * @restdoc.ignore
 * 
 */

public interface IntegrationDataNamespaceRepository extends BaseRepository<IntegrationDataNamespace> {
	/**
	 * Creates a new {@link IntegrationDataNamespace} object corresponding to the name specified
	 * 
	 * @param name
	 *            name of namespace
	 * @return {@link IntegrationDataNamespace} created
	 */
	IntegrationDataNamespace create(String name);

	/**
	 * Redeclared from BaseRepository with the namespace type. The implementation does not override
	 * it, so removal is whatever BaseRepositoryImpl does.
	 */
	@Override
	void remove(IntegrationDataNamespace integrationDataNamespace);
	
	/**
	 * Finds a corresponding {@link IntegrationDataNamespace} object corresponding to the name specified
	 * 
	 * @param namspace name of namespace
	 * @return {@link IntegrationDataNamespace} object corresponding to the namespace
	 * @throws NoSuchObjectException if the namespace could not be found
	 */
	IntegrationDataNamespace findByName(String namspace) throws NoSuchObjectException;
}
