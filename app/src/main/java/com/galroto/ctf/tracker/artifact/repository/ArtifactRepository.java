/*
 * Declares artifact persistence: building and storing artifacts, paged folder listing, status and
 * relationship lookups, a child-to-parent id map, bulk and per-artifact flex-field changes, point
 * and effort totals over related artifacts, and rank lookups. The implementation answers each call
 * with one JPA query, built from a named query, JPQL text or the criteria API.
 */
package com.galroto.ctf.tracker.artifact.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.TeamKey;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ArtifactRepository extends BaseRepository<Artifact> {
  
  /**
   * The implementation gives each new artifact a fresh id and copies the effort, point and autosum
   * values onto it before storing it.
   */
  public Artifact create(IFolder folder, PlanningFolderKey planningFolderKey, TeamKey teamKey, String title,
	      String description, int priority, int estimatedEffort, int actualEffort, int remainingEffort,
	      boolean autosumming, int points, boolean autoSummingPoints, FieldValueKey groupKey,
	      FieldValueKey statusKey, FieldValueKey statusClassKey, FieldValueKey categoryKey);

  public Collection findArtifactsInFolder(String projectPath,String folderPath, int offset, int max);

  public Collection findOpenChildArtifact(String artifactId, String relationshipTypeName, String openStatusValue);

  public Collection findClosedParentArtifact(String artifactId, String relationshipTypeName,
      String closedStatusValue);

  public Collection findArtifactForStatus(String statusId);

  public Collection findArtifactStatsForStatus(String projectId, String statusId, Date startDate, Date endDate) ; 

  public void clearFlexFields(Artifact artifact);

  public void create(Artifact artifact);

  public void remove(Artifact artifact);

  public Map<String, String> getChildToParentIdMap(String trackerId); 

  public void updateNewFlexFieldForAllArtifacts(String trackerId, String columnName, String fieldValueId);
  
  /**
   * Totals the points of artifacts related to artifactId by the named relationship type, and gives
   * 0 when none match.
   */
  public int sumPoints(String projectId, List trackersToExclude, String artifactId, String relationshipTypeName,
	      boolean autosumForeignChildren);
  
  /**
   * Yields three totals when fieldName is null, and otherwise one total in the first slot.
   */
  public int[] sumEfforts(String projectId, String fieldName, List trackersToExclude, String artifactId,
	      String relationshipTypeName, boolean autosumForeignChildren); 

	public long findMaxRank(String projectId);
	/**
	 * Returns at most two ranks, starting at referenceRank and going up or down.
	 */
	public List<Number> findRankBasedOnReference(String projectId, boolean isFromAbove, long referenceRank);
}
