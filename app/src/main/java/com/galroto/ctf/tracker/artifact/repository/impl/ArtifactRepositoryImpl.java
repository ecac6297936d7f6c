/*
 * Reads and writes Artifact entities through the base repository's entity manager. Lookups and the
 * rank maximum use named queries, and the bulk flex-field update builds JPQL text. The point,
 * effort and neighbour-rank methods build criteria queries that join Artifact, Relationship, Item
 * and Folder through equality predicates in the where clause rather than mapped joins. Aggregates
 * that come back null because no rows match are turned into zero. clearFlexFields only resets
 * fields on the object it is given.
 */
package com.galroto.ctf.tracker.artifact.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.relationship.model.Relationship;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.galroto.ctf.tracker.artifact.repository.ArtifactRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.TeamKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

@Dependent
public class ArtifactRepositoryImpl extends BaseRepositoryImpl<Artifact> implements ArtifactRepository {

  public ArtifactRepositoryImpl() {
    super(Artifact.class);
  }
  
  /**
   * Builds a new artifact with a GUID from the key generator's older scheme and copies the effort,
   * point and autosum values onto it. It then passes the artifact to the base create, and
   * afterwards sets the group, category, status and customer from each key's GUID.
   */
  public Artifact create(IFolder folder, PlanningFolderKey planningFolderKey, TeamKey teamKey, String title,
      String description, int priority, int estimatedEffort, int actualEffort, int remainingEffort,
      boolean autosumming, int points, boolean autoSummingPoints, FieldValueKey group, FieldValueKey category,
			  FieldValueKey status, FieldValueKey customer) {
    
    Artifact artifact = new Artifact();
    artifact.setId((TfKeyGenerator.generateOldWay(ArtifactKey.class)).getGuid());
    artifact.setDescription(description);
    artifact.setPriority(priority);
    artifact.setEstimatedEffort(estimatedEffort);
    artifact.setActualEffort(actualEffort);
    artifact.setRemainingEffort(remainingEffort);
    artifact.setAutosumming(autosumming);
    artifact.setPoints(points);
    artifact.setAutoSummingPoints(autoSummingPoints);
    super.create(artifact);
    // Each of these four keys must be non-null because getGuid is called on it, and they are
    // assigned only after the base create call.
    artifact.setGroup(group.getGuid());
    artifact.setCategory(category.getGuid());
    artifact.setStatus(status.getGuid());
    artifact.setCustomer(customer.getGuid());

    return artifact;
  }

  /**
   * Pages the named query's rows: with offset 20 and max 10 it returns the 21st through 30th rows,
   * in the order that query gives.
   */
  public Collection findArtifactsInFolder(String projectPath, String folderPath, int offset, int max) {
    TypedQuery<Artifact> query = getEntityManager().createNamedQuery("Artifact.findArtifactsInFolder",
        Artifact.class);
    query.setParameter("projectPath", projectPath);
    query.setParameter("folderPath", folderPath);
    return query.setFirstResult(offset).setMaxResults(max).getResultList();
  }

  public void updateNewFlexFieldForAllArtifacts(String trackerId, String columnName, String fieldValueId) {
    String updateSql = " update Artifact a "
    		+ " set a.columnName = :fieldValueId "
    		+ " where a.id in (                    select i.id                  "
    		+ " from Item i                  where i.folder.id = :trackerId                ) ";
    // The JPQL holds the literal token columnName as a placeholder, and replaceAll swaps it for
    // the given attribute name before the query is parsed. For "fv3" the clause becomes set a.fv3
    // = :fieldValueId, applied to every artifact whose item sits in the tracker folder.
    Query query = getEntityManager().createQuery(updateSql.replaceAll("columnName", columnName));
    query.setParameter("fieldValueId", fieldValueId);
    query.setParameter("trackerId", trackerId);
    // Runs as one bulk update over all matching artifacts.
    query.executeUpdate();
  }

  /**
   * Sums points over artifacts that are targets of non-deleted relationships of the given type
   * from artifactId and that sit in a non-deleted folder. The four roots form a cross product,
   * which the equality conditions below narrow to matching rows.
   */
  public int sumPoints(String projectId, List trackersToExclude, String artifactId, String relationshipTypeName,
      boolean autosumForeignChildren) {
	  
	    CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();

	    CriteriaQuery<Number> cq = cb.createQuery(Number.class);
	    Root<Artifact> artifact = cq.from(Artifact.class);
	    Root<Relationship> relationship = cq.from(Relationship.class);
	    Root<Item> item = cq.from(Item.class);
	    Root<Folder> folder = cq.from(Folder.class);

	    List<Predicate> conditions = new ArrayList<>();

	    // Relationship criteria
	    conditions.add(cb.equal(relationship.get("originId"), artifactId));
	    conditions.add(cb.equal(relationship.get("relationshipTypeName"), relationshipTypeName));
	    conditions.add(cb.isFalse(relationship.get("deleted")));
	    conditions.add(cb.isFalse(folder.get("deleted")));

	    // Join relationship with artifact and item/folder
	    conditions.add(cb.equal(relationship.get("targetId"), artifact.get("id")));
	    conditions.add(cb.equal(artifact.get("id"), item.get("id")));
	    
	    // Join the Item table to the Folder table
	    conditions.add(cb.equal(item.get("folder").get("id"), folder.get("id")));
	    
	    // Add foreign children criteria
	    if (!autosumForeignChildren) {
	      // Unless foreign children are counted, children whose folder belongs to another project
	      // are left out.
	      conditions.add(cb.equal(folder.get("project").get("id"), projectId));
	    }

	    // Add trackers criteria
	    if (trackersToExclude != null && !trackersToExclude.isEmpty()) {
	      // The exclusion is added only when the list has entries, which keeps an empty IN list
	      // out of the query; items in any listed folder are skipped.
	      conditions.add(item.get("folder").get("id").in(trackersToExclude).not());
	    }
	    
	    Selection<Number> sumSelection = cb.sum(artifact.get("points"));
	    
	    TypedQuery<Number> query = getEntityManager().createQuery(cq.select(sumSelection).where(conditions.toArray(new Predicate[] {})));
	    
	    // SUM over no rows yields null, so an artifact with no matching children gives 0; children
	    // with 3 and 5 points give 8.
	    Number points = query.getSingleResult();
	    
	    if (points == null) {
	      return 0;
	    }
	    else {
	      return points.intValue();
	    }
  }

  /**
   * Uses the same filters as sumPoints. With a null fieldName it totals estimated, actual and
   * remaining effort into slots 0, 1 and 2. Otherwise it totals only the named attribute into slot
   * 0 and leaves slots 1 and 2 at 0.
   */
  public int[] sumEfforts(
		  String projectId,
		  String fieldName,
		  List trackersToExclude,
		  String artifactId,
		  String relationshipTypeName,
		  boolean autosumForeignChildren) {
	  
	  CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
	  
	  CriteriaQuery cq = cb.createQuery();
	  Root<Artifact> artifact = cq.from(Artifact.class);
	  Root<Relationship> relationship= cq.from(Relationship.class);
	  Root<Item> item= cq.from(Item.class);
	  Root<Folder> folder= cq.from(Folder.class);
	  
	  List<Predicate> conditions = new ArrayList<>();
	  
	  // Relationship criteria
	  conditions.add(cb.equal(relationship.get("originId"), artifactId));
      conditions.add(cb.equal(relationship.get("relationshipTypeName"), relationshipTypeName));
      conditions.add(cb.isFalse(relationship.get("deleted")));
      conditions.add(cb.isFalse(folder.get("deleted")));
      
      // Join relationship with artifact and item/folder
      conditions.add(cb.equal(relationship.get("targetId"), artifact.get("id")));
      conditions.add(cb.equal(artifact.get("id"), item.get("id")));
      // Join the Item and folder table
      conditions.add(cb.equal(item.get("folder").get("id"), folder.get("id")));
      
	  // Add foreign children criteria
	  if (!autosumForeignChildren) {
		  conditions.add(cb.equal(folder.get("project").get("id"), projectId));
	  }
	  // Add trackers criteria
	  if (trackersToExclude != null && !trackersToExclude.isEmpty()) {
		  conditions.add(item.get("folder").get("id").in(trackersToExclude).not());
	  }
	  
	  // Starts at zero, so any slot the query does not fill, or whose sum is null, reports 0.
	  int []efforts = {
			  0, 0, 0
	  };
	  
	  if (fieldName==null) {
		  List<Selection> selections = new ArrayList<>();
		  selections.add(cb.sum(artifact.get("estimatedEffort")));
		  selections.add(cb.sum(artifact.get("actualEffort")));
		  selections.add(cb.sum(artifact.get("remainingEffort")));
		  
		  TypedQuery<Object[]> query = getEntityManager().createQuery(cq.multiselect(selections).where(conditions.toArray(new Predicate[] {})));
		  
		  Object[] result = query.getSingleResult();
		  
		  for (int i = 0; i < result.length; i++) {
			  // Each sum is cast to Long and narrowed to int; for children with efforts (2,1,1)
			  // and (3,0,3) the result is {5,1,4}.
			  efforts[i] = result[i] == null ? 0 : ((Long)result[i]).intValue();
		  }
	  } else {
		  // fieldName is used as an attribute path on Artifact, so it must name a numeric
		  // persistent attribute of that entity.
		  TypedQuery query = getEntityManager().createQuery(cq.select(cb.sum(artifact.get(fieldName))).where(conditions.toArray(new Predicate[] {})));
		  
		  Object result = query.getSingleResult();
		  
		  // A null sum, when no child matches, leaves slot 0 at 0.
		  efforts[0] = result == null ? 0 : ((Number)query.getSingleResult()).intValue();
	  }
      
	  return efforts;
  }

  public Collection findOpenChildArtifact(String artifactId, String relationshipTypeName, String openStatusValue) {
    TypedQuery<Artifact> query = getEntityManager().createNamedQuery("Artifact.findOpenChildArtifact", Artifact.class);
    query.setParameter("artifactId", artifactId);
    query.setParameter("relationshipTypeName", relationshipTypeName);
    query.setParameter("openStatusValue", openStatusValue);
    return query.getResultList();
  }

  public Collection findClosedParentArtifact(String artifactId, String relationshipTypeName, String closedStatusValue) {
    TypedQuery<Artifact> query = getEntityManager().createNamedQuery("Artifact.findClosedParentArtifact",
        Artifact.class);
    query.setParameter("artifactId", artifactId);
    query.setParameter("relationshipTypeName", relationshipTypeName);
    query.setParameter("closedStatusValue", closedStatusValue);
    return query.getResultList();
  }

  public Collection findArtifactForStatus(String statusId) {
    TypedQuery<Artifact> query = getEntityManager().createNamedQuery("Artifact.findArtifactForStatus", Artifact.class);
    query.setParameter("statusId", statusId);
    return query.getResultList();
  }
  
  /**
   * Narrows the declared raw Collection to Collection<Date>. statusId fills the parameter named
   * statusClass, and both dates are bound as parameters of the named query.
   */
  public Collection<Date> findArtifactStatsForStatus(String projectId, String statusId, Date startDate, Date endDate) {
    TypedQuery<Date> query = getEntityManager().createNamedQuery(
    		"Artifact.findProjectArtifactsForStatus",
    		Date.class);
    query.setParameter("projectId", projectId);
    query.setParameter("statusClass", statusId);
    query.setParameter("startDate", startDate);
    query.setParameter("endDate", endDate);
    return query.getResultList();

  }

  /**
   * Builds the map from two-column rows, with the first column as the key and the second as the
   * value. When a key repeats, the later row overwrites the earlier one; no rows give an empty
   * map.
   */
  public Map<String, String> getChildToParentIdMap(String trackerId) {
	  Query query = getEntityManager().createNamedQuery("Artifact.childToParentIdMapQuery");
	  query.setParameter("trackerId", trackerId);
	  List<Object[]> dataList = query.getResultList();
	  Map<String, String> map = new HashMap<>();
	  for (Object[] row : dataList) {
	        map.put((String)row[0], (String)row[1]);
	    }
	  return map;
  }

  public long findMaxRank(String projectId) {
	  TypedQuery<Number> query = getEntityManager().createNamedQuery("Artifact.getMaxRank", Number.class);
	  query.setParameter("projectId", projectId); 
	  Number maxRank = query.getSingleResult();
	  // When the project has no ranked artifacts the maximum is null and 0 is returned; otherwise
	  // the value is read as a Long.
	  return maxRank != null ? ((Long) maxRank).longValue() : 0;
  }
  
  /**
   * Collects the ranks of artifacts whose item's planning folder belongs to the project, starting
   * from referenceRank inclusive. It goes ascending from that rank when isFromAbove is true and
   * descending otherwise. With ranks 10, 20 and 30 and reference 20, it yields [20, 30] from above
   * and [20, 10] from below; a reference held by no artifact yields its nearest ranks on that
   * side.
   */
  public List<Number> findRankBasedOnReference(String projectId, boolean isFromAbove, long referenceRank) {
	    CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
	    CriteriaQuery cq = cb.createQuery();
	    Root<Artifact> artifactRoot = cq.from(Artifact.class);
	    Root<Item> itemRoot = cq.from(Item.class);
	    Root<Folder> folderRoot = cq.from(Folder.class);

	    List<Predicate> conditions = new ArrayList<>();

	    if (isFromAbove) {
	        conditions.add(cb.greaterThanOrEqualTo(artifactRoot.get("rank"), referenceRank));
	        cq.orderBy(cb.asc(artifactRoot.get("rank")));
	    } else {
	        conditions.add(cb.lessThanOrEqualTo(artifactRoot.get("rank"), referenceRank));
	        cq.orderBy(cb.desc(artifactRoot.get("rank")));
	    }
	    conditions.add(cb.equal(artifactRoot.get("id"), itemRoot.get("id")));
	    // The item's planningFolder is compared directly with the folder id.
	    conditions.add(cb.equal(itemRoot.get("planningFolder"), folderRoot.get("id")));
	    conditions.add(cb.equal(folderRoot.get("project").get("id"), projectId));

	    cq.select(artifactRoot.get("rank"));

	    TypedQuery<Number> query = getEntityManager().createQuery(cq.where(conditions.toArray(new Predicate[] {})));

	    // Only the first two rows in rank order are kept, so the result is usually the reference
	    // rank and its nearest neighbour.
	    query.setMaxResults(2);
	    List<Number> resultList = query.getResultList();

	    return resultList;
  }

  /**
   * Sets the thirty text, thirty fv and thirty d fields, numbered 0 to 29, to null on the given
   * object. It issues no query itself, so the change reaches the database only if the entity is
   * later saved or is managed when the transaction commits.
   */
  public void clearFlexFields(Artifact artifact){
	  artifact.setText2(null);
	  artifact.setText1(null);
	  artifact.setText3(null);
	  artifact.setText4(null);
	  artifact.setText5(null);
	  artifact.setText6(null);
	  artifact.setText0(null);
	  artifact.setText7(null);
	  artifact.setText8(null);
	  artifact.setText9(null);
	  artifact.setText10(null);
	  artifact.setText11(null);
	  artifact.setText12(null);
	  artifact.setText13(null);
	  artifact.setText14(null);
	  artifact.setText15(null);
	  artifact.setText16(null);
	  artifact.setText17(null);
	  artifact.setText18(null);
	  artifact.setText19(null);
	  artifact.setText20(null);
	  artifact.setText21(null);
	  artifact.setText22(null);
	  artifact.setText23(null);
	  artifact.setText24(null);
	  artifact.setText25(null);
	  artifact.setText26(null);
	  artifact.setText27(null);
	  artifact.setText28(null);
	  artifact.setText29(null);
	  
	  artifact.setFv0(null);
	  artifact.setFv1(null);
	  artifact.setFv2(null);
	  artifact.setFv3(null);
	  artifact.setFv4(null);
	  artifact.setFv5(null);
	  artifact.setFv6(null);
	  artifact.setFv7(null);
	  artifact.setFv8(null);
	  artifact.setFv9(null);
	  artifact.setFv10(null);
	  artifact.setFv11(null);
	  artifact.setFv12(null);
	  artifact.setFv13(null);
	  artifact.setFv14(null);
	  artifact.setFv15(null);
	  artifact.setFv16(null);
	  artifact.setFv17(null);
	  artifact.setFv18(null);
	  artifact.setFv19(null);
	  artifact.setFv20(null);
	  artifact.setFv21(null);
	  artifact.setFv22(null);
	  artifact.setFv23(null);
	  artifact.setFv24(null);
	  artifact.setFv25(null);
	  artifact.setFv26(null);
	  artifact.setFv27(null);
	  artifact.setFv28(null);
	  artifact.setFv29(null);

	  artifact.setD0(null);
	  artifact.setD1(null);
	  artifact.setD2(null); 
	  artifact.setD3(null);
	  artifact.setD4(null);
	  artifact.setD5(null);
	  artifact.setD6(null);
	  artifact.setD7(null);
	  artifact.setD8(null);
	  artifact.setD9(null);
	  artifact.setD10(null);
	  artifact.setD11(null);
	  artifact.setD12(null);
	  artifact.setD13(null);
	  artifact.setD14(null);
	  artifact.setD15(null);
	  artifact.setD16(null);
	  artifact.setD17(null);
	  artifact.setD18(null);
	  artifact.setD19(null);
	  artifact.setD20(null);
	  artifact.setD21(null);
	  artifact.setD22(null);
	  artifact.setD23(null);
	  artifact.setD24(null);
	  artifact.setD25(null);
	  artifact.setD26(null);
	  artifact.setD27(null);
	  artifact.setD28(null);
	  artifact.setD29(null);
  }
}
