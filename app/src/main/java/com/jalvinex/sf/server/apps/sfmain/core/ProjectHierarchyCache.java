package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Caching of project path hierarchies internally into the core module.
 */
public class ProjectHierarchyCache {

	// singleton instance
	private static final ProjectHierarchyCache CACHE = new ProjectHierarchyCache();

	/**
	 * Stays false until setCacheReady has resolved the projects branch id; nothing else in this
	 * class sets it.
	 */
	private static boolean smIsCacheReady = false; 
	
	// cache of project path hierarchies
	private Hashtable<String, ProjectHierarchyNode> mHierarchyPaths = new Hashtable<String, ProjectHierarchyNode>(50);
	
	// this cacher listens for changes in path hierarchy events that it needs to cache
	private ProjectHierarchyCacheEventListener mListener = new ProjectHierarchyCacheEventListener();

	// this smFilter determines what criteria determines if an event is a path hierarchy event
	private ProjectHierarchyCacheEventFilter mFilter = new ProjectHierarchyCacheEventFilter();

	// this cacher listens for project delete events to delete project path hierarchies
	private ProjectHierarchyCacheProjectDeleteEventListener mProjectDeleteListener = 
			new ProjectHierarchyCacheProjectDeleteEventListener();

	/**
	 * Holds the configured separator with a space on each side, set once in the constructor.
	 */
	private String mProjectPathSeparator = null;
	
	/**
	 * Null until setCacheReady runs. While null, no node matches it in loadHierarchyPath, so the
	 * projects branch title still shows up in paths.
	 */
	private String mProjectsProjectId = null;
	
	/**
	 * Constructor
	 */
	private ProjectHierarchyCache() {
		
		ConfigurationDO resultConfigurationDO;
		resultConfigurationDO = SfConfiguration.getConfiguration();
		// Pads the separator with spaces so titles join with a gap: a separator of "/" turns A and
		// B into "A / B".
		mProjectPathSeparator = " " + resultConfigurationDO.getProjectPathSeparator() + " ";
	}

	/**
	 * A simple method to return back the whole project hierarchy path.
	 * @param projectId  The project id
	 * @return  A hierarchical string containing both the project title and the parent projects
	 */
	public static final String getProjectHierarchyPathString(String projectId) {
		// Passes false, so the path starts at the parent and leaves out the project's own title. A
		// project with no visible parent gives "".
		return(CACHE.getHierarchyPathString(projectId, false));
	}
	
	/**
	 * The workhouse method to get to the hierarchical path string.
	 * @param guid    The project id
	 * @param isForProject  flag to check if the path is for the project or for the child of this project
	 * @return  A hierarchical string containing the name of the parent projects and the project itselg
	 */
	private final String getHierarchyPathString(String guid, boolean isForProject) {
		ArrayList<String> list = new ArrayList<String>();
		ProjectHierarchyNode currentProjectNode = null;
		ProjectHierarchyNode nodeToStartWith = null;
		
		// Check to see if this proejct is not in the cache
		if (!mHierarchyPaths.containsKey(guid)) {
			// refresh the cache
			refreshCacheForProject(guid);
		}
		
		// The node lock is held while the parent chain is read, but ancestor nodes are not locked.
		currentProjectNode = mHierarchyPaths.get(guid);
		if (currentProjectNode == null) {
			return("");
		}
		synchronized (currentProjectNode) {
			if (isForProject) {
				nodeToStartWith = currentProjectNode;
			} else {
				nodeToStartWith = currentProjectNode.getParentProjectNode();
			}
			loadHierarchyPath(list, nodeToStartWith);
			return(getHierarchyPathString(list));
		}
	}

	/**
	 * A little utility method to convert a list of project titles into a single hierarchy string
	 * that contains the parent projects paths from top to down.
	 * @param list  The ordered list of the project title path names
	 * @return  A pretty string that represents the hierarchical path and the parent projects
	 */
	private final String getHierarchyPathString(ArrayList<String> list) {
		// Joins titles in list order with the separator between them, never after the last one. An
		// empty list gives "".
		Iterator<String> iter = list.iterator();
		String returnString = "";
		
		while(iter.hasNext()) {
			String aString = iter.next();
			returnString = returnString + aString;
			if (iter.hasNext()) {
				returnString = returnString + mProjectPathSeparator;
			}
		}
		
		return(returnString);
	}

	/**
	 * Stores the new title first, which also puts the node into the cache. The overload below
	 * expects the guid to be present already.
	 */
	private final void refreshCacheForProject(ProjectDO projectData, String newParentProjectGuid) {
		String guid = projectData.getId().getGuid();
		setProjectData(guid, projectData);
		refreshCacheForProject(guid, newParentProjectGuid);
	}
	
	/**
	 * Reloads from the service only when the cached parent differs from the new one or the node
	 * has no parent. A root project therefore reloads on every update.
	 */
	private final void refreshCacheForProject(String guid, String newParentProjectGuid) {
		ProjectHierarchyNode currentProjectNode = mHierarchyPaths.get(guid);
		ProjectHierarchyNode parentProjectNode = currentProjectNode.getParentProjectNode();
		
		if (parentProjectNode != null) {
			String parentGuid = parentProjectNode.getCurrentProjectGuid();
			// A null new parent never equals a cached parent guid, so moving a project to the top
			// always triggers a reload.
			if (!parentGuid.equals(newParentProjectGuid))  {
				// refresh the cache
				refreshCacheForProject(guid);
			}
		} else {
			// refresh the cache
			refreshCacheForProject(guid);
		}
	}
	
	// update the cache for the new path hierarchy
	private final void refreshCacheForProject(String guid) {
		// Each row links one project to its parent, from column 0 project key, 1 title, 2 parent
		// key, 3 parent title. No rows means no parent: the project is loaded alone as a root, or
		// dropped from the cache if the service no longer knows it.
		CoreService coreService = ServiceUtil.getCoreService();
		DataList dataList = coreService.getProjectHierarchyPathDataList(guid);
		if (dataList.size() > 0) {
			Iterator<GenericDataRow> iter = dataList.iterator();
			while (iter.hasNext()) {
				GenericDataRow dataRow = iter.next();
				// Rows with a null key in column 0 or 2 would fail here with a
				// NullPointerException; a root is only written through the empty-list branch.
				String currentProjectGuid = ((ProjectKey)dataRow.get(0)).getGuid();
				String currentProjectTitle = (String)dataRow.get(1);
				String parentProjectGuid = ((ProjectKey)dataRow.get(2)).getGuid();
				String parentProjectTitle = (String)dataRow.get(3);
				setHierarchyPath(currentProjectGuid, currentProjectTitle, parentProjectGuid, parentProjectTitle);
			}
		} else {
			ProjectKey projectKey = new ProjectKey(guid);
			try {
				ProjectDO projectData = coreService.getProjectData(projectKey, false, false, new UserSessionKey[0]);
				setHierarchyPath(guid, projectData.getTitle(), null, null);
			} catch (NoSuchObjectException e) {
				removeProject(guid);
			}
		}
	}

	/**
	 * Titles come from the row only when a node is created. Existing nodes keep their cached
	 * title, and a null parent guid detaches the node from any parent.
	 */
	private final void setHierarchyPath(String currentProjectGuid, String currentProjectTitle,
			String parentProjectGuid, String parentProjectTitle) {
		ProjectHierarchyNode currentProjectNode = mHierarchyPaths.get(currentProjectGuid);
		ProjectHierarchyNode parentProjectNode = null;

		// The current project node did not exist, so we create one and add it to the cache
		// In the constructor, it puts itself into the cache
		if (currentProjectNode == null) {
			currentProjectNode = getOrCreateNode(currentProjectGuid, currentProjectTitle);
		}
		
		if (parentProjectGuid != null) {
			parentProjectNode = mHierarchyPaths.get(parentProjectGuid);
			// If the parent project node did not exist, we create one and add it to the cache.
			// In the constructor, it puts itself into the cache
			if (parentProjectNode == null) {
				parentProjectNode = getOrCreateNode(parentProjectGuid, parentProjectTitle);
			}
		}
		
		currentProjectNode.setParentProjectNode(parentProjectNode);
	}

	// returns the cached node for the guid, creating it under the cache lock when missing
	private ProjectHierarchyNode getOrCreateNode(String guid, String title) {
		synchronized (mHierarchyPaths) {
			ProjectHierarchyNode node = mHierarchyPaths.get(guid);
			if (node == null) {
				node = new ProjectHierarchyNode(guid, title);
			}
			return node;
		}
	}
	
	/**
	 * This method loads the hierarchy path begining at the current node. If the given node is null or is the ROOT of
	 * everything then this method returns. Otherwise the method calls itself recursively to load the hierarhcy path 
	 * from the current node.
	 * @param list  The list to add to
	 * @param node  The node to load the path from
	 */
	private final void loadHierarchyPath(ArrayList<String> list, ProjectHierarchyNode node) {
		if (node == null) {
			// the current node is empty with no parent node, this generally means this
			// project is the root of all projects for this server.
			return;
		} 
		String currentGuid = node.getCurrentProjectGuid();
		
		if (currentGuid.equals(mProjectsProjectId)) {
			// This is the projects directory - we do not show this
			return;
		}
		
		String currentTitle = node.getCurrentProjectTitle();

		loadHierarchyPath(list, node.getParentProjectNode());

		// Add this node to the list
		list.add(currentTitle);
	}
	
	// remove project from the cache
	private final void removeProject(String guid) {
		// Children are reloaded first, while the node still lists them, because remove() below
		// clears that set. The node is then detached and dropped from the map.
		ProjectHierarchyNode node = mHierarchyPaths.get(guid);
		if (node != null) {
			synchronized (node) {
				node.refreshChildrenHierarchy();
				node.remove();
			}
		}
	}

	// when changing the title of a project
	private final void setProjectData(String guid, ProjectDO projectData) {
		// Also creates the node when it is missing, so callers can rely on the guid being cached
		// afterwards.
		ProjectHierarchyNode currentProjectNode = mHierarchyPaths.get(guid);
		if (currentProjectNode == null) {
			// If the project node did not exist, we create one and add it to the cache.
			// In the constructor, it puts itself into the cache
			currentProjectNode = getOrCreateNode(guid, projectData.getTitle());
		}
		currentProjectNode.setCurrentProjectTitle(projectData.getTitle());
	}

	/**
	 * @return Returns the hierarchyCacher.
	 */
	public static ProjectHierarchyCacheEventListener getEventListener() {
		return CACHE.mListener;
	}

	/**
	 * @return Returns the mProjectDeleteListener.
	 */
	public static ProjectHierarchyCacheProjectDeleteEventListener getProjectDeleteEventListener() {
		return CACHE.mProjectDeleteListener;
	}

	/**
	 * @return Returns the hierarchyEventFilter.
	 */
	public static ProjectHierarchyCacheEventFilter getEventFilter() {
		return CACHE.mFilter;
	}

	/**
	 * Listener for updates to the project path hierarchy
	 */
	public class ProjectHierarchyCacheEventListener implements EventListener {
		/**
		 * The create branch runs only for events that reach this listener. getEventFilter passes
		 * only update and delete.
		 */
		public void notifyEvent(Event event) {
			ObjectEvent projectEvent = (ObjectEvent)event;
			if ("create".equals(event.getEventOperation())) {
				ProjectDO projectData = (ProjectDO)projectEvent.getUpdateDO();
				refreshCacheForProject(projectData.getId().getGuid());
			} else if ("update".equals(event.getEventOperation())) {
				ProjectDO origProjectData = (ProjectDO)projectEvent.getOriginalDO();
				ProjectDO projectData = (ProjectDO)projectEvent.getUpdateDO();
				ProjectKey parentProjectKey = projectData.getParentProjectId();
				String originalProjectTitle = origProjectData.getTitle();
				String updatedProjectTitle = projectData.getTitle();
				if (!originalProjectTitle.equals(updatedProjectTitle)) {
					// The project title name was changed
					setProjectData(projectData.getId().getGuid(), projectData);
				}
				// A null parent key becomes a null guid, which forces a reload in
				// refreshCacheForProject.
				String parentProjectGuid = null;
				if (parentProjectKey != null) {
					parentProjectGuid = parentProjectKey.getGuid();
				}
				refreshCacheForProject(projectData, parentProjectGuid);
			}
		}
	}

	/**
	 * Listener for project delete 
	 */
	public class ProjectHierarchyCacheProjectDeleteEventListener implements EventListener {
		public void notifyEvent(Event event) {
			ObjectEvent projectEvent = (ObjectEvent)event;
			if ("delete".equals(event.getEventOperation())) {
				// The deleted project is read from getUpdateDO, not getOriginalDO.
				ProjectDO projectData = (ProjectDO)projectEvent.getUpdateDO();
				String guid = projectData.getId().getGuid();
				removeProject(guid);
			}
		}
	}
	
	/**
	 * A smFilter to pass project update and delete events
	 */
	public class ProjectHierarchyCacheEventFilter implements EventFilter {
		public boolean filterPass(Event event) {
			// Passes only update and delete operations in the object.project category.
			if ("update".equals(event.getEventOperation()) || "delete".equals(event.getEventOperation())) {
				if (event.eventInCategory ("object.project")) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * A node represents a parent path of a project
	 */
	private class ProjectHierarchyNode {
		
		/**
		 * Equality and hash use only this guid, so the map and child sets treat two nodes with the
		 * same guid as one.
		 */
		private final String mCurrentProjectGuid;
		private String mCurrentProjectTitle;
		private ProjectHierarchyNode mParentProjectNode;
		private HashSet<ProjectHierarchyNode> mChildProjects = new HashSet<ProjectHierarchyNode>();

		/**
		 * Constructor used by ProjectHierarchyCache; the node puts itself into the cache
		 * @param guid  The project guid ID
		 * @param title  The project title (name)
		 */
		public ProjectHierarchyNode(String guid, String title) {
			mCurrentProjectGuid = guid;
			mCurrentProjectTitle = title;
			// put replaces any existing entry for this guid. Callers construct a node only after
			// get returned null.
			mHierarchyPaths.put(mCurrentProjectGuid, this);
		}

		public void refreshChildrenHierarchy() {
			synchronized (mChildProjects) {
				// Walks a copy because each refresh can reattach a child through
				// setParentProjectNode. That removes the child from this set inside the loop, and
				// the lock is reentrant for the same thread.
				HashSet<ProjectHierarchyNode> clone = new HashSet<ProjectHierarchyNode>();
				clone.addAll(mChildProjects);
				Iterator<ProjectHierarchyNode> iter = clone.iterator();
				while (iter.hasNext()) {
					ProjectHierarchyNode child = iter.next();
					refreshCacheForProject(child.getCurrentProjectGuid());
				}
			}
		}
		
		/**
		 * Retrieves the node of the immediate parent project.
		 * @return  Returns the node of the immediate parent project
		 */
		public ProjectHierarchyNode getParentProjectNode() {
			return(mParentProjectNode);
		}

		/**
		 * Sets the node of the immediate parent project
		 * @param node  The parent project node to set
		 */
		public void setParentProjectNode(ProjectHierarchyNode node) {
			synchronized (this) {
				// Detaches from the old parent before attaching, so a node sits in at most one
				// parent's child set.
				if (mParentProjectNode != null) {
					mParentProjectNode.removeChildProjectNode(this);
					mParentProjectNode = null;
				}
				mParentProjectNode = node;
				if (mParentProjectNode != null) {
					mParentProjectNode.addChildProjectNode(this);
				}
			}
		}
		
		/**
		 * This calls the setParentProjectNode with null parameter
		 */
		public void removeParentProjectNode() {
			setParentProjectNode(null);
		}

        /**
         * @return Returns the name of the current project.
         */
        public String getCurrentProjectTitle() {
            return(mCurrentProjectTitle);
        }
        
        /**
         * Sets the title of the current project
         * @param name  The project name
         */
        public void setCurrentProjectTitle(String name) {
        	mCurrentProjectTitle = name;
        }

        /**
         * @return Returns the id of the current project.
         */
        public String getCurrentProjectGuid() {
            return(mCurrentProjectGuid);
        }

        private void addChildProjectNode(ProjectHierarchyNode child) {
        	synchronized (mChildProjects) {
        		mChildProjects.add(child);
        	}
        }
        
        private boolean removeChildProjectNode(ProjectHierarchyNode child) {
        	synchronized (mChildProjects) {
        		return(mChildProjects.remove(child));
        	}
        }

        private void removeAllChildren() {
        	synchronized (mChildProjects) {
        		mChildProjects.clear();
        	}
        }
        
        /**
         * Children keep their own parent reference; only this node's child set is cleared.
         */
        public void remove() {
        	removeParentProjectNode();
        	removeAllChildren();
			mHierarchyPaths.remove(getCurrentProjectGuid());
        }
        
        /**
         * This equals check only checks the the current project id since this is the key into the cache
         */
        public boolean equals(Object o) {
        	if (o==null) {
        		return false;
        	} else if (!(o instanceof ProjectHierarchyNode)) {
        		return false;
        	} else {
        		// Compare the current project keys of each hierarchy path cache
        		if (mCurrentProjectGuid.equals(((ProjectHierarchyNode)o).mCurrentProjectGuid)) {
        			return true;
        		} else {
        			return false;
        		}
        	}
        }
        
        public int hashCode() {
        	return mCurrentProjectGuid.hashCode();
        }
	}
	
	/**
	 * True only when parentProjectId is the direct parent of projectId; grandparents do not count.
	 * Either project is loaded on a cache miss, and false is returned when projectId cannot be
	 * found.
	 */
	private boolean areProjectsInHierarchy(String parentProjectId, String projectId) {
		ProjectHierarchyNode parentProjectNode = mHierarchyPaths.get(parentProjectId);
		ProjectHierarchyNode currentProjectNode = mHierarchyPaths.get(projectId);
		if (currentProjectNode == null) {
			// Check to see if this proejct is not in the cache
			// refresh the cache
			refreshCacheForProject(projectId);
			currentProjectNode = mHierarchyPaths.get(projectId);
			if (currentProjectNode == null) {
				return false;
			}
		}
		// The parent is read before the second refresh; refreshing the parent id does not change
		// this node's link.
		ProjectHierarchyNode actualParentProjectNode = currentProjectNode.getParentProjectNode();
		if (parentProjectNode == null) {
			// Check to see if this proejct is not in the cache
			// refresh the cache
			refreshCacheForProject(parentProjectId);
			parentProjectNode = mHierarchyPaths.get(parentProjectId);
		}
		if (parentProjectNode != null && parentProjectNode.equals(actualParentProjectNode)) {
			return true;
		}
		return false;
	}

	public static boolean checkHierarchy(String parentProjectId, String projectId) {
		return(CACHE.areProjectsInHierarchy(parentProjectId, projectId));
	}

	public static boolean hasParent(String projectId) {
		String projectHierarchyPathString = ProjectHierarchyCache.getProjectHierarchyPathString(projectId);
		// An empty path means no visible parent. This covers projects at the top and those
		// directly under the projects branch, since that branch is left out of paths.
		if (StringUtil.isEmpty(projectHierarchyPathString)) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isCacheReady() {
		return smIsCacheReady;
	}

	public static void setCacheReady() {
		// Fetch the projects project node
		CoreService coreService = ServiceUtil.getCoreService ();
		// The branch guid is stored before the flag is set, so once isCacheReady is true, paths
		// already omit the projects branch.
		ProjectKey projectsProject = coreService.getProjectKey (ProjectPath.PROJECTS_BRANCH, new UserSessionKey[0]);
		CACHE.mProjectsProjectId  = projectsProject.getGuid();
		smIsCacheReady = true;
	}
}
