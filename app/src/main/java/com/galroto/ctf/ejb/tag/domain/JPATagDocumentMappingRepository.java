/*
 * Stores and queries links between tags and documents through JPA named queries on
 * JPATagDocumentMapping, as the artifact repository does for artifacts, and adds bulk lookups over
 * many document ids. Those bulk lookups bind the id list as a query parameter. Above 1000 ids they
 * run the same query once per group returned by splitCollection and concatenate the results.
 * getTagNamesForDocuments then groups its rows into tag name lists per document.
 */
package com.galroto.ctf.ejb.tag.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.tag.domain.TagDocumentMapping;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.tag.jpa.JPATag;
import com.galroto.ctf.server.tag.jpa.JPATagDocumentMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class JPATagDocumentMappingRepository extends JPARepository
    implements TagDocumentMappingRepository
{

    public TagDocumentMapping createTagDocumentMapping(JPATag tag,
            String documentId, String currentUserId) {
    	// A single Date is the creation timestamp; the creating user id is the only other audit
    	// field set.
    	Date date = new Date();
        JPATagDocumentMapping tagDocumentMapping = new JPATagDocumentMapping();
	    tagDocumentMapping.setTag(tag);
	    tagDocumentMapping.setDocumentId(documentId);
	    tagDocumentMapping.setDateCreated(date);
	    tagDocumentMapping.setCreatedById(currentUserId);
	    newJPAObject(tagDocumentMapping);
        return tagDocumentMapping;
    }

    public Iterable<TagDocumentMapping> getTagDocumentMappingByTagId(String tagId) {
        TypedQuery<JPATagDocumentMapping> query = null;
        query = getEntityManager()
                .createNamedQuery(
                        "findTagDocumentMappingByTag",
                        JPATagDocumentMapping.class);
        query.setParameter("tagId", tagId);
        return new IterableAdapter(query.getResultList());
    }

    public void deleteTagDocumentMapping(TagDocumentMapping tagDocumentMapping) {
    	// Only JPATagDocumentMapping instances are accepted; the cast fails with
    	// ClassCastException for any other implementation.
    	removeJPAObject((JPATagDocumentMapping)tagDocumentMapping);
    	
    }

	@Override
	public Iterable<JPATagDocumentMapping> getTagDocumentMappingByDocumentId(
			String documentId) {
        TypedQuery<JPATagDocumentMapping> query = null;
        query = getEntityManager()
                .createNamedQuery(
                        "findTagDocumentMappingByDocumentId",
                        JPATagDocumentMapping.class);
        query.setParameter("documentId", documentId);
        // All matching mappings are loaded at once. A document with no mapping gives an empty list
        // to the adapter.
        return new IterableAdapter(query.getResultList());
	}

	@Override
	public TagDocumentMapping getTagDocumentMapping(String tagId, String documentId) {
        try{
            TypedQuery<JPATagDocumentMapping> query = null;
            query = getEntityManager()
                    .createNamedQuery(
                            "findTagDocumentMapping",
                            JPATagDocumentMapping.class);
            query.setParameter("tagId", tagId);
            query.setParameter("documentId", documentId);
            // An absent tag/document pair yields null through NoResultException. Several matches
            // would surface as an uncaught NonUniqueResultException.
            return (TagDocumentMapping) query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }        
	}
	

	@Override
	public Collection<String> filterDocumentIdsByTagIdsAny(Collection<String> documentIds, Collection<String> tagIds) {
		TypedQuery<String> query = getEntityManager().createNamedQuery("filterDocumentIdsByTagIdsAny", String.class);
		// The tag id list is bound once and kept for every run, so each document chunk is filtered
		// against all tag ids.
		query.setParameter("tagIdList", tagIds);
		Collection<String> result = null;
		// Exactly 1000 ids still take the single-query branch. With 1001, the ids go through
		// splitCollection, each returned group is bound in turn, and the results are appended to
		// one ArrayList.
		if(documentIds.size() <= 1000) {
			query.setParameter("documentIdList", documentIds);
			result = query.getResultList();
		} else {
			result = new ArrayList<String>();
			List<Collection<String>> listOfColl = splitCollection(documentIds, 1000);
			for(Collection<String> coll : listOfColl) {
				query.setParameter("documentIdList", coll);
				result.addAll(query.getResultList());
			}
			
		}
		return result;
	}

	@Override
	public Collection<String> findDocumentIdsByTagName(String tagNameSearchTxt, String projectId) {
		// The search text is bound as given; no wildcard characters are added here.
		TypedQuery<String> query = getEntityManager().createNamedQuery("findDocumentIdsByTagName", String.class);
		query.setParameter("searchText", tagNameSearchTxt);
		query.setParameter("projectId", projectId);
		return query.getResultList();
	}

	@Override
	public Map<String, List<String>> getTagNamesForDocuments(Collection<String> documentIds, String projectId) {
		Query query = getEntityManager().createNamedQuery("getTagNamesForDocumentIds");
		query.setParameter("projectId", projectId);
		List<Object[]> resultList = null;
		// Same 1000-id split as filterDocumentIdsByTagIdsAny, with projectId bound once for all
		// runs.
		if(documentIds.size() <= 1000) {
			query.setParameter("documentIdList", documentIds);
			resultList = (List<Object[]>)query.getResultList();
		} else {
			resultList = new ArrayList<Object[]>();
			List<Collection<String>> listOfColl = splitCollection(documentIds, 1000);
			for(Collection<String> coll : listOfColl) {
				query.setParameter("documentIdList", coll);
				resultList.addAll((List<Object[]>)query.getResultList());
			}
			
		}
		Map<String, List<String>> docTagNamesMap = new HashMap<String, List<String>>();
		List<String> tagNameList = null;
		if(resultList != null && !resultList.isEmpty()) {
			// Rows are [documentId, tagName]. For example, (D1,a), (D1,b), (D2,a) give D1 -> [a,
			// b] and D2 -> [a]. Documents with no rows are absent from the map, not mapped to an
			// empty list.
			for(Object[] resultObject : resultList){
				String documentId = (String)resultObject[0];
				tagNameList = docTagNamesMap.get(documentId);
				if(tagNameList == null) {
					tagNameList = new ArrayList<String>();
					docTagNamesMap.put(documentId, tagNameList);
				}
				String tagName = (String)resultObject[1];
				tagNameList.add(tagName);
			}
		}
		return docTagNamesMap;
	}

	@Override
	public Map<String, List<String>> findDocumentTagsByMappedTagId(String tagId) {
    	Map<String, List<String>> documentTagListMap = new HashMap<String, List<String>>();
		
		Query query = getEntityManager().createNamedQuery("findDocumentTagsByMappedTagId");
		query.setParameter("tagId", tagId);
		@SuppressWarnings("unchecked")
		List<Object[]> dataList = (List<Object[]>)query.getResultList();
		// Grouping matches getTagNamesForDocuments but without chunking, since the only parameter
		// is a single tag id.
		if(dataList != null){
			for(Object[] row: dataList){
				String documentId = (String)row[0];
				List<String> tags = documentTagListMap.get(documentId);
				if(tags == null){
					tags = new ArrayList<String>();
					documentTagListMap.put(documentId, tags);
				}
				tags.add((String)row[1]);
			
			}
		}

		return documentTagListMap;
	}
	
}
