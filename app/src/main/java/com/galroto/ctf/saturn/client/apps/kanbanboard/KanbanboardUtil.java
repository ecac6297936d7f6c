package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.common.kanbanboard.KanbanStatusData;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusMapping;
import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;
import com.galroto.ctf.saturn.client.apps.tracker.predicates.FilterSimpleArtifactByTeamKey;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.jalvinex.sf.server.types.TeamKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 *	Utility class for handling the kanban board related operations
 */
public class KanbanboardUtil {

	/**
	 * Default kanban status names, in this order.
	 */
	public static final String[] DEFAULT_STATUSES = {"Not Started","In Progress","Closed"};
	public static final int CLOSE_DAYS = 60;
	
	/**
	 * Set the Kanbanboard status to Tracker status mapping in KanbanStatusData object
	 * @param kanbanStatusDetails
	 * @param trackerStatusMapList
	 */
	public static void  populateKanbanMappedStatuses(List<KanbanStatusData> kanbanStatusDetails, 
			Map<String,List<String>> trackerStatusMapList){
		if(kanbanStatusDetails != null && trackerStatusMapList != null){
			for(KanbanStatusData kanbanStatusData : kanbanStatusDetails){
				List<String> trackerIdList = trackerStatusMapList.get(kanbanStatusData.getName());
				kanbanStatusData.setTrackerStatusList(trackerIdList);
			}
		}
	}
	
	/**
	 * Return all the tracker status mapped in the given Set<KanbanboardStatusMapping> kanbanStatusMappings  
	 * @param kanbanStatusMappings
	 */
	public static SortedSet<String> getKanbanMappingStatuses(Set<? extends KanbanboardStatusMapping> kanbanStatusMappings){
		SortedSet<String> trackerStatuses = new TreeSet<String>();
		for(KanbanboardStatusMapping statusMap : kanbanStatusMappings){
			trackerStatuses.add(statusMap.getTrackerStatusId());
		}
		return trackerStatuses;
	}

	/**
	 * Sort the artifacts in Kanban Status on the basis of rank
	 * @param artifactKanbanStatusMap
	 */
	public static void orderRankedArtifactList(Map<String, List<SimpleArtifact>> artifactKanbanStatusMap) {
		if(artifactKanbanStatusMap != null){
			for(Map.Entry<String, List<SimpleArtifact>> entry : artifactKanbanStatusMap.entrySet()){
				if(entry.getValue() != null){
					Collections.sort(entry.getValue(),new ArtifactRankComparator());
				}
			}
		}
	}
	
	/**
	 * Get the size per Artifact Kanban Status list
	 * @param artifactKanbanStatusMap
	 */
	public static Map<String,Integer> getkanbanSwimlaneArtifactsCount(
				Map<String, List<SimpleArtifact>> artifactKanbanStatusMap){
		Map<String, Integer> artifactCountMap = new HashMap<String, Integer>();
		if(artifactKanbanStatusMap != null ){
			for(Map.Entry<String,List<SimpleArtifact>> entry : artifactKanbanStatusMap.entrySet()){
				if(entry.getValue() != null){
					artifactCountMap.put(entry.getKey(), entry.getValue().size());
				}
			}
		}
		return artifactCountMap;
	}
	
	/**
	 * Filter the artifact list on the basis of TeamKey
	 * @param artifactKanbanStatusMap
	 * @param teamKey
	 */
	public static void filterKanbanArtifactsByTeamKey(Map<String,List<SimpleArtifact>> artifactKanbanStatusMap,
			TeamKey teamKey){
		if(artifactKanbanStatusMap != null && teamKey != null){
			FilterSimpleArtifactByTeamKey<SimpleArtifact> byTeamKey = 
					new FilterSimpleArtifactByTeamKey<SimpleArtifact>(teamKey.getGuid());
			for(Map.Entry<String, List<SimpleArtifact>> entry : artifactKanbanStatusMap.entrySet()){
				if(entry.getValue() != null){
					Iterables.removeIf(entry.getValue(), Predicates.not(byTeamKey));
				}
			}
		}
	}
	
	/**
	 * Helper method for populate the GetItemsForKanbanboardResponse parameters
	 * @param kanbanResponse
	 * @param artifactStatusMap
	 * @param teamKey
	 */
	public static void populateKanbanboardResponse(GetItemsForKanbanboardResponse kanbanResponse,
			Map<String, List<SimpleArtifact>> artifactStatusMap,TeamKey teamKey){
		
		// The counts are taken before team filtering, so they show the full per-status totals
		// rather than what remains after filtering.
		kanbanResponse.setKanbanArtifactCount(getkanbanSwimlaneArtifactsCount(artifactStatusMap));
		// Filtering comes before sorting so that only the kept artifacts are ranked. The map is
		// changed in place and then stored in the response.
		filterKanbanArtifactsByTeamKey(artifactStatusMap, teamKey);
		orderRankedArtifactList(artifactStatusMap);
		kanbanResponse.setKanbanBacklogs(artifactStatusMap);
	}
}
