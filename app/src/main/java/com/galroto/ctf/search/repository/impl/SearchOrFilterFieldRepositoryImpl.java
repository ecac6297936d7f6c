/*
 * Persists and loads the value fields of a saved search or filter. create builds a field row under
 * a newly generated id, links it to its parent through the parent key's GUID, and hands it to the
 * base repository. findAllBySearchOrFilterId reads every row for one parent through a named query.
 */
package com.galroto.ctf.search.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.search.model.SearchOrFilterField;
import com.galroto.ctf.search.repository.SearchOrFilterFieldRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.SearchOrFilterFieldKey;
import com.jalvinex.sf.server.types.SearchOrFilterKey;

import java.util.Collection;
import java.util.Date;

import javax.persistence.NoResultException;

public class SearchOrFilterFieldRepositoryImpl extends BaseRepositoryImpl<SearchOrFilterField> implements SearchOrFilterFieldRepository {

	public SearchOrFilterFieldRepositoryImpl() {
		super(SearchOrFilterField.class);
	}
	
	@Override
	public SearchOrFilterField create(SearchOrFilterKey searchOrFilterId, String name, String stringValue, Date dateValue, Boolean booleanValue){
		SearchOrFilterField searchOrFilterField = new SearchOrFilterField();
		// Each call generates a fresh id, so repeated calls with the same parent and name add new
		// rows rather than replacing an existing one.
		searchOrFilterField.setId(TfKeyGenerator.generateOldWay(SearchOrFilterFieldKey.class).getGuid());
		// Only the parent's GUID string is stored, and a null key fails here before anything is
		// persisted.
		searchOrFilterField.setSearchOrFilterId(searchOrFilterId.getGuid());
		searchOrFilterField.setName(name);
		searchOrFilterField.setStringValue(stringValue);
		searchOrFilterField.setDateValue(dateValue);
		searchOrFilterField.setBooleanValue(booleanValue);
		super.create(searchOrFilterField);
		return searchOrFilterField;
	}
	
	@Override
	public Collection findAllBySearchOrFilterId(String searchOrFilterId) throws NoResultException {
		// getResultList returns an empty list when the parent has no fields.
		return getEntityManager().createNamedQuery("SearchOrFilterField.findAllBySearchOrFilterId",SearchOrFilterField.class)
			.setParameter("searchOrFilterId",searchOrFilterId)
			.getResultList();
	}
	
	
}
