package com.galroto.ctf.search.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.search.model.SearchOrFilter;
import com.jalvinex.sf.server.services.search.SearchOrFilterAlreadyExistsException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Collection;

import javax.persistence.NoResultException;

/**
 * Stores saved searches and filters, looked up by owner, folder, type and name. find and
 * findByFolderTypeAndName expect at most one match. The implementation's create rejects duplicates
 * for the types "search", "filter" and "public_search" only.
 */
public interface SearchOrFilterRepository extends BaseRepository<SearchOrFilter> {

	/**
	 *
	 * @param userId
	 * @param folderId
	 * @param name
	 * @param saveType
	 * @return saved search
	 * @throws SearchOrFilterAlreadyExistsException
	 */
	SearchOrFilter create(final UserKey userId, final FolderKey folderId, final String name, final String saveType) throws SearchOrFilterAlreadyExistsException;
	
	/**
	 *
	 * @param userId
	 * @param folderId
	 * @param type
	 * @param name
	 * @return saved search
	 * @throws NoResultException
	 */
	SearchOrFilter find(String userId, String folderId, String type, String name) throws NoResultException;
	
	/**
	 * finds a collection of searchOrFilters with given userId, folderId, and type
	 * @param userId
	 * @param folderId
	 * @param type
	 * @return collection of searchOrFilters
	 */
	Collection findByUserFolderAndType(String userId, String folderId, String type);
	
	/**
	 * finds a searchOrFilter with given folderId, type, and name
	 * @param folderId
	 * @param type
	 * @param name
	 * @return savedSearch
	 * @throws NoResultException
	 */
	SearchOrFilter findByFolderTypeAndName(String folderId, String type, String name) throws NoResultException;
	
}
