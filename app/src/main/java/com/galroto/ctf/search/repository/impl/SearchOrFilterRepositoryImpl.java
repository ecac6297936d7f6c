/*
 * Stores saved searches and filters and looks them up by owner, folder, type and name through
 * named queries. Before create persists a new row under a generated id, it checks for a duplicate
 * with find or with findByFolderTypeAndName, depending on the type.
 */
package com.galroto.ctf.search.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.search.model.SearchOrFilter;
import com.galroto.ctf.search.repository.SearchOrFilterRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.search.SearchOrFilterAlreadyExistsException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Collection;

import javax.persistence.NoResultException;

public class SearchOrFilterRepositoryImpl extends BaseRepositoryImpl<SearchOrFilter> implements SearchOrFilterRepository {

	public SearchOrFilterRepositoryImpl() {
		super(SearchOrFilter.class);
	}

	@Override
	public SearchOrFilter create(UserKey userId, FolderKey folderId,
			String name, String saveType)
			throws SearchOrFilterAlreadyExistsException {
		// Private searches and filters must be unique per user, folder, type and name. Public
		// searches must be unique per folder, type and name, whoever owns them. Any other type is
		// created without a duplicate check.
		if ("search".equals(saveType)||"filter".equals(saveType)) { // private search or filter
			try{
				// If a match is found, the already-exists exception is thrown with the existing
				// id. If none is found, find throws NoResultException, which is swallowed so
				// creation continues. For example, a second "search" named N from the same user in
				// the same folder throws, but another user's "search" named N does not.
				SearchOrFilter searchOrFilter = find(userId.getGuid(), folderId.getGuid(), saveType, name);
				throw new SearchOrFilterAlreadyExistsException(userId.getGuid(), folderId.getGuid(), name, searchOrFilter.getId());
			} catch (NoResultException ignored) { }
		} else if ("public_search".equals(saveType)) { // public search
			try{
				// The owner is not part of this lookup, so a public search named N in folder F
				// blocks every user from creating another one.
				SearchOrFilter searchOrFilter = findByFolderTypeAndName(folderId.getGuid(), saveType, name);
				throw new SearchOrFilterAlreadyExistsException(folderId.getGuid(), name, searchOrFilter.getId());
			} catch (NoResultException ignored) { }
		}
		SearchOrFilter searchOrFilter = new SearchOrFilter();
		searchOrFilter.setId(TfKeyGenerator.generateOldWay(SearchOrFilterKey.class).getGuid());
		searchOrFilter.setUserId(userId.getGuid());
		searchOrFilter.setFolderId(folderId.getGuid());
		searchOrFilter.setName(name);
		searchOrFilter.setType(saveType);
		super.create(searchOrFilter);
		return searchOrFilter;
	}
	
	@Override
	public SearchOrFilter find(String userId, String folderId, String type, String name) throws NoResultException {
		// getSingleResult throws NoResultException when no row matches, and create depends on
		// that. It throws NonUniqueResultException if more than one row matches.
		return getEntityManager().createNamedQuery("SearchOrFilter.find", SearchOrFilter.class)
			.setParameter("userId", userId)
			.setParameter("folderId", folderId)
			.setParameter("type", type)
			.setParameter("name", name)
			.getSingleResult();
	}

	@Override
	public Collection findByUserFolderAndType(String userId, String folderId, String type) {
		// When nothing matches, this returns an empty list rather than throwing an exception.
		return getEntityManager().createNamedQuery("SearchOrFilter.findByUserFolderAndType", SearchOrFilter.class)
			.setParameter("userId", userId)
			.setParameter("folderId", folderId)
			.setParameter("type", type)
			.getResultList();
	}

	@Override
	public SearchOrFilter findByFolderTypeAndName(String folderId, String type,
			String name) throws NoResultException {
		return getEntityManager().createNamedQuery("SearchOrFilter.findByFolderTypeAndName", SearchOrFilter.class)
			.setParameter("folderId", folderId)
			.setParameter("type", type)
			.setParameter("name", name)
			.getSingleResult();
	}


}
