package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.client.util.AbstractPlanningFolderUtil;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

/**
 * Helper for PlanningBoards
 *
 */
public class PlanningBoardHelperUtil {

	/**
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param sessionKey
	 *            user session
	 * @param projectPath
	 *            project
	 * @return json tree object for 'Filter by Planning Folder' on project
	 *         boards
	 * @throws RBACPermissionDeniedException
	 */
	public static JSONObject renderPlanningFolderHierarchy(HttpServletRequest request, UserSessionKey sessionKey, ProjectPath projectPath) throws RBACPermissionDeniedException {
		JSONObject pfHierarchyTree = null;
		try {
			PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
			FolderPath appfolderPath = AbstractPlanningFolderUtil.getRootPlanningFolderPath(projectPath);
			boolean recursive = true;
			boolean populateFileCounts = false;
			boolean populateTrackerUnitList = false;
			// get all the planning folder rows
			FolderList<PlanningFolderRow> folderList = planningApp.getPlanningFolderList(appfolderPath, null, recursive,
					populateFileCounts, populateTrackerUnitList, new UserSessionKey[] { sessionKey });
			// Filtering before the tree is built keeps any folder under a hidden ancestor out of
			// the result.
			folderList = returnOnlyActiveFolders(folderList);
			// Creating the virtual root node
			PlanningFolderRow virtualRootPlanningFolder = PlanningFolderUtil.createVirtualRootPlanningFolderRow(
					request, sessionKey, projectPath);

			/* Building the JSON Tree from the planning folder service call */
			pfHierarchyTree = PlanningFolderHierarchyJSONUtil.buildJSONTree(folderList, virtualRootPlanningFolder);
		} catch (SearchQuerySyntaxException e) {
			// The checked search exception is wrapped as a system exception.
			// RBACPermissionDeniedException propagates unchanged.
			throw new SfSystemException(e);
		}
		return pfHierarchyTree;

	}
	
	
	/**
	 * Remove the inactive (and subfolders are inactive) from the list
	 * @param folderList folder list
	 * @return folder list
	 */
	public static FolderList<PlanningFolderRow> returnOnlyActiveFolders(
			FolderList<PlanningFolderRow> folderList){
		
		FolderList<PlanningFolderRow> resultList = new FolderList<PlanningFolderRow>();
		Map<String, PlanningFolderRow> allFolders = new HashMap<String, PlanningFolderRow>();
		Set<String> hiddenFolders = new HashSet<String>();
		
		//Populating maps
		for(PlanningFolderRow folder : folderList){
			allFolders.put(folder.getPathString(), folder);
			// Case-sensitive match on "Hidden". A null status class throws NullPointerException.
			if(folder.getStatusClass().equals("Hidden")){
				hiddenFolders.add(folder.getPathString());
			}
		}
		
		//Folders are active if neither they nor any of their ancestors are hidden
		for(PlanningFolderRow folder : folderList){
			// Folders found inactive are added to hiddenFolders, so later descendants stop at them
			// instead of walking up to the root.
			if(isInactive(folder, allFolders, hiddenFolders)){
				hiddenFolders.add(folder.getPathString());
				//Hidden folders are not added to the resulting list
			}else{
				resultList.add(folder);
			}
		}
		
		// Keeps the input order of active folders.
		return resultList;
	}
	
	
	private static boolean isInactive(PlanningFolderRow folder, Map<String, PlanningFolderRow> allFolders, Set<String>hiddenFolders){
		if(hiddenFolders.contains(folder.getPathString())){
			return true;
		}
		
		// Top-level folders have "planning" as parent, which ends the walk. Any other folder needs
		// its parent in the list; otherwise get() returns null and the next call throws.
		if(folder.getParentFolderPathString().equals("planning")){
			return false;
		}
		
		return isInactive(allFolders.get(folder.getParentFolderPathString()),
				allFolders, hiddenFolders);
	}

}
