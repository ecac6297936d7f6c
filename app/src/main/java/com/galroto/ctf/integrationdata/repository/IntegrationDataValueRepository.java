package com.galroto.ctf.integrationdata.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.integrationdata.model.IntegrationDataNamespace;
import com.galroto.ctf.integrationdata.model.IntegrationDataValue;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Collection;

/**
 * This interface defines the {@link BaseRepository} for {@link IntegrationDataValue} domain class.
 * 
 * @restdoc.ignore
 * 
 */

public interface IntegrationDataValueRepository extends BaseRepository<IntegrationDataValue> {
	/**
	 * Creates a new {@link IntegrationDataValue} object corresponding to the inputs specified
	 * 
	 * @param namespace {@link IntegrationDataNamespace} for which value is created
	 * @param objectId object id
	 * @param name name of piece of data
	 * @param value value of piece of data
	 * @return the {@link IntegrationDataValue} newly created
	 */
	IntegrationDataValue create(IntegrationDataNamespace namespace, ObjectKey objectId, String name, String value);

	/**
	 * The implementation does not override this, so removal comes from BaseRepositoryImpl. The
	 * finders below take the object id as a String, while create takes an ObjectKey and stores its
	 * GUID. Callers must pass that GUID string for a lookup to match a value created here.
	 */
	@Override
	void remove(IntegrationDataValue integrationDataNamespace);
	
	/**
	 * Finds a corresponding {@link IntegrationDataValue} object corresponding to the inputs specified
	 * 
	 * @param namespace the {@link IntegrationDataNamespace} to search in
	 * @param objectId object id
	 * @param name name of the data value
	 * @return {@link IntegrationDataValue} object corresponding to the inputs
	 * @throws NoSuchObjectException if the data value could not be found
	 */
	IntegrationDataValue findByName(IntegrationDataNamespace namespace, String objectId, String name) throws NoSuchObjectException;
	
	
	/**
	 * Finds the corresponding {@link IntegrationDataValue}'s for certain object.
	 * 
	 * @param namespace the {@link IntegrationDataNamespace} to search in
	 * @param objectId the object id
	 * @return the corresponding {@link IntegrationDataValue}s
	 */
	Collection<IntegrationDataValue> findByObject(IntegrationDataNamespace namespace, String objectId) throws NoSuchObjectException;
}
