/*
 * Persists project tags as JPATag entities and answers tag lookups by id, by name, by project and
 * in bulk. Creation stamps audit fields and hands the entity to newJPAObject. Renaming and
 * deleting only change fields on the given object, and deletion is a soft delete through
 * dateDeleted. The bulk methods bind id or name lists to named queries, split lists above 1000
 * through splitCollection, and merge each run's rows into one list or map.
 */
package com.galroto.ctf.ejb.tag.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.tag.jpa.JPATag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class JPATagRepository
        extends JPARepository
        implements TagRepository {

    /**
     * String.valueOf on the Class yields "class
     * com.galroto.ctf.ejb.tag.domain.JPATagRepository", so that is the logger name rather than
     * the bare class name.
     */
    private static final Logger smLogger = Logger
            .getLogger(String.valueOf(JPATagRepository.class));

    public Tag create(String name, String description, String projectId,
            String currentUserId) {
        JPATag tag = new JPATag();
        // The same Date instance sets both creation and last-modified time, and the same user is
        // both creator and last modifier, so a new tag reports them equal.
        Date date = new Date();

        tag.setName(name);
        tag.setDescription(description);
        tag.setProjectId(projectId);
        tag.setDateCreated(date);
        tag.setCreatedById(currentUserId);
        tag.setDateLastModified(date);
        tag.setLastModifiedById(currentUserId);
        tag.setVersion(99);

        newJPAObject(tag);

        return tag;
    }

    public Iterable<Tag> getTagForProjectId(String projectId) {
        TypedQuery<JPATag> query = null;
        query = getEntityManager().createNamedQuery("findTagsForProjectId",
                                                    JPATag.class);
        query.setParameter("projectId", projectId);
        return new IterableAdapter(query.getResultList());
    }

    public JPATag getTagById(String tagId) {
        TypedQuery<JPATag> query = null;
        query = getEntityManager().createNamedQuery("findTagById",
                                                    JPATag.class);
        query.setParameter("tagId", tagId);
        try {
            // A missing id logs a warning and returns null, as getTagByName does without logging,
            // so callers must check for null.
            return query.getSingleResult();
        } catch (NoResultException e) {
            smLogger.warning("No matching tag found for tagId:" + tagId);
            return null;
        }
    }

    public void setTag(Tag tag, String name, String description, int version,
            String currentUserId) {
        // Only fields on the given object change; no repository call persists or flushes anything
        // here.
        Date date = new Date();
        tag.setName(name);
        tag.setDescription(description);
        tag.setLastModifiedById(currentUserId);
        tag.setDateLastModified(date);
    }

    public void deleteTag(Tag tag,String currentUserId) {
        // Soft delete: the tag is kept, and one Date serves as both its deletion time and its
        // last-modified time.
        Date date = new Date();
        tag.setDateDeleted(date);
        tag.setLastModifiedById(currentUserId);
        tag.setDateLastModified(date);
    }

    @Override
    public JPATag getTagByName(String projectId, String name) {
        TypedQuery<JPATag> query = getEntityManager().createNamedQuery("findTagByName", JPATag.class);
        query.setParameter("projectId", projectId);
        query.setParameter("name", name);
        try {
            // Null when no tag has this name in the project. A NonUniqueResultException from JPA
            // is not caught.
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

	@Override
	public List<JPATag> findTagsInProjectByIds(Collection<String> tagIds,
			String projectId) {
		TypedQuery<JPATag> query = getEntityManager().createNamedQuery("findTagsInProjectByIds", JPATag.class);
        query.setParameter("projectId", projectId);
        List<JPATag> resultList = null;
		// There is no empty check here, so an empty tagIds collection is still bound and run as
		// one query. Above 1000 ids, each group from splitCollection is queried and its tags are
		// appended to one list.
		if(tagIds.size() <= 1000) {
        	query.setParameter("tagIdList", tagIds);
        	resultList = query.getResultList(); 
        } else {
        	resultList = new ArrayList<JPATag>();
        	List<Collection<String>> listOfColl = splitCollection(tagIds, 1000);
        	for(Collection<String> coll : listOfColl) {
			     query.setParameter("tagIdList", coll);
			     resultList.addAll(query.getResultList());
        	}
        }
        return resultList;
	}

	@Override
	public Map<String, String> findTagIdsInProjectByNames(
			Collection<String> tagNames, String projectId) {
    	Map<String, String> tagNameIdMap = new HashMap<String, String>();
		// An empty name collection returns an empty map without touching the database.
		if(tagNames.size() > 0) {
			List<Object[]> dataList = null;
	        Query query = getEntityManager().createNamedQuery("findTagIdsInProjectByNames");
	        query.setParameter("projectId", projectId);
			if(tagNames.size() <= 1000) {
				query.setParameter("tagNamesList", tagNames);
				dataList = (List<Object[]>)query.getResultList();
				if(dataList != null){
					for(Object[] row: dataList){
					     // Rows are [tagId, name], stored as name -> id. For example, rows
					     // (t1,bug) and (t2,ui) give bug -> t1 and ui -> t2. If two rows share a
					     // name, the later row's id wins.
					     tagNameIdMap.put((String)row[1], (String)row[0]);
					}
				}
			} else {
				// Each group's rows are merged into the same map, so the result covers names from
				// every group.
				List<Collection<String>> listOfColl = splitCollection(
						tagNames, 1000);
				for(Collection<String> coll : listOfColl) {
			         query.setParameter("tagNamesList", coll);
			         dataList = (List<Object[]>)query.getResultList();
					if(dataList != null){
						for(Object[] row: dataList){
						     tagNameIdMap.put((String)row[1], (String)row[0]);
						}
					}
				}
        }
    }
		return tagNameIdMap;
	}

	@Override
	public Map<String, String> getTagIdNameMap(Collection<String> tagIds, boolean includeDeleted) {
		Map<String, String> tagIdNameMap = new HashMap<String, String>();
		if(tagIds.size() > 0) {
	        // includeDeleted picks findTagNamesByIds, otherwise findValidTagNamesByIds. The chosen
	        // query object is reused for every group.
	        Query query = getEntityManager().createNamedQuery(includeDeleted ? "findTagNamesByIds": "findValidTagNamesByIds");
			// With exactly 1000 ids one query runs. With 2500, each group that splitCollection
			// returns runs through addTagIdNames into the one shared map.
			if(tagIds.size() <= 1000) {
		         addTagIdNames(tagIds, query, tagIdNameMap);
			} else {
	        	List<Collection<String>> listOfColl = splitCollection(tagIds, 1000);
	        	for(Collection<String> coll : listOfColl) {
	                   addTagIdNames(coll, query, tagIdNameMap);
	        	}
			}

		}
		return tagIdNameMap;
	}
	
	/**
	 * Rebinds tagIdList on the shared query, runs it and stores each row as id -> name. A later
	 * row overwrites an earlier one with the same id.
	 */
	private void addTagIdNames(Collection<String> tagIds, Query query, Map<String, String> tagIdNameMap){
	   query.setParameter("tagIdList", tagIds);
        List<Object[]>  dataList = (List<Object[]>)query.getResultList();
		if(dataList != null){
		     for(Object[] row: dataList){
			        tagIdNameMap.put((String)row[0], (String)row[1]);
		        }
	      }
	}
}
