/*
 * Answers FolderRepository with JPA named queries that bind project, path, parent and position
 * parameters and return single folders, folder lists, String lists or a count. Three lookups take
 * a collection. Each binds a collection of at most 1000 entries per run: larger collections are
 * split with splitCollection, the same query is re-bound for each piece, and the lists are
 * concatenated. getAllParentFolders and getAllChildFolders choose an Oracle-specific or a
 * DB2-specific query from DataSource.getDatabaseType on every call. Single-result lookups throw
 * NoResultException from getSingleResult when nothing matches.
 */
package com.galroto.ctf.core.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.repository.FolderRepository;
import com.jalvinex.sf.server.common.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Dependent
public class FolderRepositoryImpl extends BaseRepositoryImpl<Folder> implements FolderRepository {

    public FolderRepositoryImpl() {
        super(Folder.class);
    }

    @Override
    public Folder findByProjectAndPath(String projectId, String path) {
        // findByProjectAndPath and findByPath take input of the same shape, but findByPath names
        // the project by its path instead of its id; both go through createNamedQueryWithCache.
        TypedQuery<Folder> query = createNamedQueryWithCache("Folder.findByProjectAndPath",Folder.class);
        query.setParameter("projectId", projectId);
        query.setParameter("path", path);
        return query.getSingleResult();
    }

    @Override
    public Folder findByPath(String projectPath, String folderPath) {
        TypedQuery<Folder> query = createNamedQueryWithCache("Folder.findByPath",Folder.class);
        query.setParameter("projectPath", projectPath);
        query.setParameter("folderPath", folderPath);
        return query.getSingleResult();
    }

    @Override
	public Collection<Folder> findByParent(String parentFolderId) {
		TypedQuery<Folder> query = createNamedQueryWithCache("Folder.findByParent", Folder.class);
		query.setParameter("parentFolderId", parentFolderId);
		return query.getResultList();
    }

    @Override
	public Collection<Folder> findByParentAndGreaterThanDisplayPosition(String parentFolderId, int displayPosition) {
		// Uses the entity manager directly rather than createNamedQueryWithCache, unlike
		// findByParent above.
		TypedQuery<Folder> query = getEntityManager().createNamedQuery("Folder.findByParentAndGreaterThanDisplayPosition",
				Folder.class);
		query.setParameter("parentFolderId", parentFolderId);
		query.setParameter("displayPosition", displayPosition);
		return query.getResultList();
	}

    @Override
    public Collection<Folder> findDocumentFoldersByPathList(String projectId, Collection<String> documentFolderPaths) {
    	TypedQuery<Folder> query = getEntityManager().createNamedQuery("DocFolders.findByProjectAndPathList",
    			Folder.class);
    	query.setParameter("projectId", projectId);
    	// A null collection fails with NullPointerException at the size check. Exactly 1000 paths
    	// still run as one query, while 1001 take the split branch.
    	Collection<Folder> result = null;
    	if (documentFolderPaths.size() <= 1000) {
    		query.setParameter("folderPaths", documentFolderPaths);
    		result = query.getResultList();
    	} else {
    		result = new ArrayList<Folder>();
    		// Each piece from splitCollection is bound in turn to the same query object, and its
    		// results are appended to one ArrayList in piece order, without removing duplicates.
    		List<Collection<String>> listOfColl = splitCollection(documentFolderPaths, 1000);
			for (Collection<String> folderPaths : listOfColl) {
				query.setParameter("folderPaths", folderPaths);
				result.addAll(query.getResultList());
			}
    	}
    	return result;
    }

	@Override
	public Collection<Folder> findDocumentFoldersByParentId(String projectId, String parentDocFolderId) {
		TypedQuery<Folder> query = createNamedQueryWithCache("DocFolders.findByProjectAndParentId",
    			Folder.class);
		query.setParameter("projectId", projectId);
		query.setParameter("parentDocFolderId", parentDocFolderId);
		return query.getResultList();
	}

	@Override
    public Collection<Folder> findDocumentFoldersByParentIdList(String projectId, Collection<String> parentDocFolderIds) {
    	TypedQuery<Folder> query = getEntityManager().createNamedQuery("DocFolders.findByProjectAndParentIdList",
    			Folder.class);
    	query.setParameter("projectId", projectId);
    	Collection<Folder> result = null;
    	// Applies the same 1000-entry split as findDocumentFoldersByPathList, here to parent
    	// folder ids.
    	if (parentDocFolderIds.size() <= 1000) {
    		query.setParameter("parentDocFolderIds", parentDocFolderIds);
    		result = query.getResultList();
    	} else {
    		result = new ArrayList<Folder>();
    		List<Collection<String>> listOfColl = splitCollection(parentDocFolderIds, 1000);
			for (Collection<String> parentIds : listOfColl) {
				query.setParameter("parentDocFolderIds", parentIds);
				result.addAll(query.getResultList());
			}
    	}
    	return result;
    }

    @Override
    public Collection<String> filterDocumentFoldersWithSubFolders(String projectId, Collection<String> parentDocFolderIds) {
    	// Uses the same split as above, but the query yields Strings and is built through
    	// createNamedQueryWithCache, and each piece reruns that one query object.
    	TypedQuery<String> query = createNamedQueryWithCache("DocFolders.filterValidParentFolders",
    			String.class);
    	query.setParameter("projectId", projectId);
    	Collection<String> result = null;
    	if (parentDocFolderIds.size() <= 1000) {
    		query.setParameter("parentDocFolderIds", parentDocFolderIds);
        	result = query.getResultList();
		} else {
			result = new ArrayList<String>();
			List<Collection<String>> listOfColl = splitCollection(parentDocFolderIds, 1000);
			for (Collection<String> parentIds : listOfColl) {
				query.setParameter("parentDocFolderIds", parentIds);
				result.addAll(query.getResultList());
			}
		}
    	return result;
    }

    @Override
	public long parentFolderIdCount(String parentFolderId) {
		Query query = createNamedQueryWithCache("Folder.parentFolderIdCount");
		query.setParameter("parentFolderId", parentFolderId);
		// The untyped query's single result is cast to Long before it is unboxed into the long
		// return value.
		return (Long) query.getSingleResult();
	}

    @Override
    public List<String> getAllParentFolders(String folderId) {
    	Query query = null;
		// Any database type other than exactly "Oracle", including null, selects the DB2 query,
		// because the constant sits on the left of equals.
		if ("Oracle".equals(DataSource.getDatabaseType())) {
			query = getEntityManager().createNamedQuery("Folder.getAllParentFoldersForGivenFolderForOracle");
		} else {
			query = getEntityManager().createNamedQuery("Folder.getAllParentFoldersForGivenFolderForDB2");
		}
		query.setParameter("folderId", folderId);
		// The raw Query yields an untyped list, which is returned unchecked as List<String>.
		return query.getResultList();
    }

	@Override
	public List<String> getAllChildFolders(String folderId) {
		Query query = null;
		if ("Oracle".equals(DataSource.getDatabaseType())) {
			query = getEntityManager().createNamedQuery("Folder.getAllChildFoldersForGivenFolderForOracle");
		} else {
			query = getEntityManager().createNamedQuery("Folder.getAllChildFoldersForGivenFolderForDB2");
		}
		query.setParameter("folderId", folderId);
		return query.getResultList();
	}
}
