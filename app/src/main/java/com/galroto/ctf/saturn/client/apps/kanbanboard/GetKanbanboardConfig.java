/*
 * Answers a client request for a kanban board's configuration in a project, as one of the session
 * commands. execute first checks general tracker view permission on the project, then either loads
 * a saved board or falls back to default status columns. The result is encoded in the response
 * type rather than thrown. The two private helpers turn the stored status and backlog
 * configuration into plain lists for the response.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.KanbanboardNotConfiguredException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.kanbanboard.KanbanStatusData;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardBacklogConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusMapping;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.kanbanboard.service.KanbanboardService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetKanbanboardConfig implements Command<GetKanbanboardConfigRequest, GetKanbanboardConfigResponse>
{
	@Inject
	private KanbanboardService kanbanboardService;
	@Inject
	private CoreService coreService;
	@Inject
	private AccessControlService accessControlService;
	
	/**
	 * Tells the command framework which class to bind the incoming request to.
	 */
	@Override
	public Class<GetKanbanboardConfigRequest> getInputClass()
	{
		return GetKanbanboardConfigRequest.class;
	}

	@Override
	public GetKanbanboardConfigResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
			GetKanbanboardConfigRequest kanbanboardConfigRequest, Session session)
	{
		GetKanbanboardConfigResponse response =  new GetKanbanboardConfigResponse();
		try
		{			
			KanbanboardConfig kanbanboardConfig = null;
			// The permission check runs before any board lookup, so a user without view rights
			// learns nothing about whether a board exists.
			boolean hasTrackerViewPermission = accessControlService.hasGeneralPermission(
					ProjectPath.fromMercury(kanbanboardConfigRequest.getProjectPath()),
					TrackerAppFolderType.CATEGORY_VIEW.VIEW, sessionKey);
			
			if(!hasTrackerViewPermission){
				response.setResponseType(GetKanbanboardConfigResponseType.NoPermission);
				return response;
			}
			
			// An id of zero or less means no board was chosen, so the reply carries the default
			// columns and KanbanboardNotConfigured.
			if (kanbanboardConfigRequest.getBoardConfigId() > 0)
			{
				// The service may throw KanbanboardNotConfiguredException or
				// PermissionDeniedException, which the catch blocks below turn into response
				// types; any other exception leaves this method.
				kanbanboardConfig = kanbanboardService.getKanbanboardConfig(
						kanbanboardConfigRequest.getBoardConfigId(), sessionKey.getGuid());
				response.setProjectId(kanbanboardConfig.getProjectId());
				response.setBoardConfigId(kanbanboardConfig.getSurrogateId());
				response.setName(kanbanboardConfig.getName());
				response.setSelectedBacklogTrackers(populateSelectedBacklogTrackers(kanbanboardConfig));
				response.setKanbanboardStatuses(populateKanbanStatus(kanbanboardConfig));
				response.setResponseType(GetKanbanboardConfigResponseType.KanbanboardConfigFetchOk);
			}
			else
			{
				response.setKanbanboardStatuses(populateKanbanStatus(null));
				response.setResponseType(GetKanbanboardConfigResponseType.KanbanboardNotConfigured);
			}				
		}
		catch (KanbanboardNotConfiguredException e) {
			response.setKanbanboardStatuses(populateKanbanStatus(null));
			response.setResponseType(GetKanbanboardConfigResponseType.KanbanboardNotPresent);
		}
		catch (PermissionDeniedException e) {
			response.setResponseType(GetKanbanboardConfigResponseType.NoPermission);
		} 	
		return response;
    }

	/**
	 * Builds one entry per configured status column, or the default columns when the config is
	 * null or has no statuses.
	 */
	private List<KanbanStatusData> populateKanbanStatus(KanbanboardConfig kanbanboardConfig){
		// Incremented only for non-null entries, so column indexes stay contiguous; for statuses
		// [A, null, B], A gets 0 and B gets 1.
		int index = 0;
		List<KanbanStatusData> statusData = new ArrayList<KanbanStatusData>();
		List<? extends KanbanboardStatusConfig> selectedStatusConfigs = null;
		
		if(kanbanboardConfig!=null){
			selectedStatusConfigs =  kanbanboardConfig.getKanbanboardStatusConfig();
		}
		
		if(selectedStatusConfigs !=null && selectedStatusConfigs.size() > 0){			
			for(KanbanboardStatusConfig kanbanboardStatusConfig: selectedStatusConfigs)
			{
				if (kanbanboardStatusConfig != null)
				{
					KanbanStatusData data =  new KanbanStatusData();
					data.setName(kanbanboardStatusConfig.getName());
					data.setDescription(kanbanboardStatusConfig.getDescription());
					data.setCountWip(kanbanboardStatusConfig.getIsCountWip());
					data.setCountWipMax(kanbanboardStatusConfig.getCountWipMax());
					data.setCountWipMin(kanbanboardStatusConfig.getCountWipMin());
					data.setStatusId(kanbanboardStatusConfig.getSurrogateId());
					data.setIndex(index++);
					// Mapped statuses always start empty here; only the tracker status ids below
					// are filled from the stored mappings.
					data.setMappedStatusList(new ArrayList<String>());
					Set<? extends KanbanboardStatusMapping> KanbanboardStatusMappings = kanbanboardStatusConfig.getKanbanboardStatusMapping();
					
					List<String> trackerStatusList = new ArrayList<String>();
					// Collects the tracker status id of every mapping, so the column lists exactly
					// the tracker statuses it stands for.
					Iterator<? extends KanbanboardStatusMapping> mappIterator = KanbanboardStatusMappings.iterator();
					while(mappIterator.hasNext()) {
						KanbanboardStatusMapping kanbantatusMapping = mappIterator.next();
						trackerStatusList.add(kanbantatusMapping.getTrackerStatusId());
					}
					data.setTrackerStatusList(trackerStatusList);
					statusData.add(data);
				}
			}
		} else {
			// No configured statuses: fall back to the default status columns
			for(String status: KanbanboardUtil.DEFAULT_STATUSES){
				// Default columns carry only a name and position, with both status lists empty.
				KanbanStatusData data = new KanbanStatusData();
				data.setName(status);
				data.setIndex(index++);
				data.setMappedStatusList(new ArrayList<String>());
				data.setTrackerStatusList(new ArrayList<String>());
				statusData.add(data);
			}
		}
		return statusData;
	}
	
	/**
	 * Expects a non-null config, which holds because execute calls it only after loading a board.
	 */
	private List<String> populateSelectedBacklogTrackers(KanbanboardConfig kanbanboardConfig){
		List<String> trackersList = new ArrayList<String>();
		Set<? extends KanbanboardBacklogConfig> selectedBacklogTrackers = kanbanboardConfig.getKanbanboardBacklogConfig();
		// A board with no backlog set yields an empty list rather than null.
		if(selectedBacklogTrackers != null) {
			for(KanbanboardBacklogConfig kanbanboardBacklogConfig: selectedBacklogTrackers){
				trackersList.add(kanbanboardBacklogConfig.getBacklogTrackerId());
			}
		}
		return trackersList;
	}
}
