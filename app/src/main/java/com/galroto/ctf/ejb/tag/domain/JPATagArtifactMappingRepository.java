/*
 * Stores and queries links between tags and tracker artifacts through JPA named queries on
 * JPATagArtifactMapping. Single-link lookups return null when absent, and list lookups wrap the
 * query's result list in IterableAdapter. The two projection queries return rows that are grouped
 * here into maps keyed by artifact id. Writes go through the inherited newJPAObject and
 * removeJPAObject.
 */
package com.galroto.ctf.ejb.tag.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.tag.domain.TagArtifactMapping;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.tag.jpa.JPATag;
import com.galroto.ctf.server.tag.jpa.JPATagArtifactMapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class JPATagArtifactMappingRepository extends JPARepository
    implements TagArtifactMappingRepository
{

    public TagArtifactMapping createTagArtifactMapping(JPATag tag,
            String artifactId, String currentUserId) {
    	// One Date serves as the creation time. Only the creator id is recorded; no modification
    	// fields are set.
    	Date date = new Date();
        JPATagArtifactMapping tagArtifactMapping = new JPATagArtifactMapping();
	    tagArtifactMapping.setTag(tag);
	    tagArtifactMapping.setArtifactId(artifactId);
	    tagArtifactMapping.setDateCreated(date);
	    tagArtifactMapping.setCreatedById(currentUserId);
	    // Returned as the TagArtifactMapping interface, and it is the same instance handed to
	    // newJPAObject.
	    newJPAObject(tagArtifactMapping);
        return tagArtifactMapping;
    }

    public TagArtifactMapping getTagArtifactMapping(String tagId,
            String artifactId) {
        try{
            TypedQuery<JPATagArtifactMapping> query = null;
            query = getEntityManager()
                    .createNamedQuery(
                            "findTagArtifactMapping",
                            JPATagArtifactMapping.class);
            query.setParameter("tagId", tagId);
            query.setParameter("artifactId", artifactId);
            // JPA's getSingleResult throws NoResultException when nothing matches, which is turned
            // into null. More than one match raises NonUniqueResultException, which is not caught.
            return (TagArtifactMapping) query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    public Iterable<JPATagArtifactMapping> getTagArtifactMappingByArtifactId(String artifactId) {
        TypedQuery<JPATagArtifactMapping> query = null;
        query = getEntityManager()
                .createNamedQuery(
                        "findTagArtifactMappingByArtifactId",
                        JPATagArtifactMapping.class);
        query.setParameter("artifactId", artifactId);
        // getResultList loads all rows at once. With no match it returns an empty list, which is
        // wrapped too.
        return new IterableAdapter(query.getResultList());
    }

    public Iterable<TagArtifactMapping> getTagArtifactMappingByTagId(String tagId) {
        TypedQuery<JPATagArtifactMapping> query = null;
        query = getEntityManager()
                .createNamedQuery(
                        "findTagArtifactMappingByTagId",
                        JPATagArtifactMapping.class);
        query.setParameter("tagId", tagId);
        return new IterableAdapter(query.getResultList());
    }

    public void deleteTagArtifactMapping(TagArtifactMapping tagArtifactMapping) {
    	// The cast requires the JPA-backed implementation; any other TagArtifactMapping fails with
    	// ClassCastException.
    	removeJPAObject((JPATagArtifactMapping)tagArtifactMapping);    
    }

	@Override
	public Map<String, List<ArtifactData.CtfObject>> getTagsForAllArtifacts(String projectId) {
        Query query = getEntityManager()
				.createNamedQuery("findTagsForAllArtifactsByProjectid");
		query.setParameter("projectId", projectId);

		@SuppressWarnings("unchecked")
		List<Object[]> resultList = (List<Object[]>)query.getResultList();
		Map<String, List<ArtifactData.CtfObject>> artifactTagsMap = new HashMap<String, List<ArtifactData.CtfObject>>();
		List<ArtifactData.CtfObject> artifactTags = null;
		// Rows are grouped by artifact id in row order. For example, (A1,t1,x), (A1,t2,y),
		// (A2,t1,x) give A1 -> [t1/x, t2/y] and A2 -> [t1/x]. No rows give an empty map.
		if(resultList != null && !resultList.isEmpty()) {
			for(Object[] resultObject : resultList){
				String artifactId = (String)resultObject[0];
				artifactTags = artifactTagsMap.get(artifactId);
				if(artifactTags == null) {
					artifactTags = new ArrayList<ArtifactData.CtfObject>();
					artifactTagsMap.put(artifactId, artifactTags);
				}
				String tagId = (String)resultObject[1];
				String tagName = (String)resultObject[2];
				ArtifactData.CtfObject tagObject = new ArtifactData.CtfObject(tagId, tagName); 
				artifactTags.add(tagObject);
			}
		}
		return artifactTagsMap;
	}

	@Override
	public Map<String, List<String>> findArtifactTagsByMappedTagId(String tagId) {
    	Map<String, List<String>> artifactTagListMap = new HashMap<String, List<String>>();
		
		Query query = getEntityManager().createNamedQuery("findArtifactTagsByMappedTagId");
		query.setParameter("tagId", tagId);
		@SuppressWarnings("unchecked")
		List<Object[]> dataList = (List<Object[]>)query.getResultList();
		// Rows are [artifactId, string from the second column], grouped the same way. Each
		// artifact keeps its values in query order, and an artifact id appears only if it has at
		// least one row.
		if(dataList != null){
			for(Object[] row: dataList){
				String artifactId = (String)row[0];
				List<String> tags = artifactTagListMap.get(artifactId);
				if(tags == null){
					tags = new ArrayList<String>();
					artifactTagListMap.put(artifactId, tags);
				}
				tags.add((String)row[1]);
			
			}
		}

		return artifactTagListMap;
	}

}
