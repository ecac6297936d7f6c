package com.galroto.ctf.search.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.search.model.SearchOrFilterField;
import com.jalvinex.sf.server.types.SearchOrFilterKey;

import java.util.Collection;
import java.util.Date;

import javax.persistence.NoResultException;

/**
 * Stores the single field values of a saved search or filter. Each row holds one name with
 * optional string, date and boolean values, and points to its parent through the parent's GUID.
 */
public interface SearchOrFilterFieldRepository extends BaseRepository<SearchOrFilterField> {

	/**
	 * Create a Saved Search Form Field
	 * @param searchOrFilterId
	 * @param name
	 * @param stringValue
	 * @param dateValue
	 * @param booleanValue
	 * @return saved search filter field
	 */
	SearchOrFilterField create(SearchOrFilterKey searchOrFilterId, String name, String stringValue, Date dateValue, Boolean booleanValue);

	/**
	 * Finds all the search or filter fields with given searchOrFilterId
	 * @param searchOrFilterId
	 * @return collection of search or filter fields
	 * @throws NoResultException
	 */
	Collection findAllBySearchOrFilterId(String searchOrFilterId) throws NoResultException;

}
