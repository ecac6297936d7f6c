/*
 * Holds the shared state and helpers for building a tree of nodes from the rows of a DataList. A
 * subclass such as AbstractTree supplies the base node id, script imports, tree command and node
 * markup, and drives the helpers. It calls validate before reading rows and getIdFromList on each
 * id cell. It records each row as a NodeInfo keyed by id, then calls findRootNodes to hang
 * orphaned subtrees under the base node. Three collections are shared across these steps: node
 * info by id, inactive ids, and a parent-to-children id map that removeChildren walks to prune a
 * subtree. Icon getters build paths from a base directory, the tree style and a filename.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractAllTree implements Serializable {
    public static final String DEFAULT_PATH_PNG = "/sf-images/pngs/";
    public static final String DEFAULT_ICON_PATH = "/sf-images/icons/";
    public static final String DEFAULT_OPEN_FOLDER_ICON_FILENAME = "folder_open.png";
    public static final String DEFAULT_CLOSED_FOLDER_ICON_FILENAME = "folder_closed.png";
    public static final String INACTIVE_OPEN_FOLDER_ICON_FILENAME = "folder_inactive_open.png";
    public static final String RELEASE_PF_ICON_FILENAME = "release_active.png";
    public static final String INACTIVE_RELEASE_PF_ICON_FILENAME = "release_inactive.png";
    public static final String ITERATION_PF_ICON_FILENAME = "iteration_active.png";
    public static final String INACTIVE_ITERATION_PF_ICON_FILENAME = "iteration_inactive.png";
    public static final String INACTIVE_CLOSED_FOLDER_ICON_FILENAME = "folder_inactive_closed.png";
    public static final String TEAM_ICON_FILENAME = "sidebar_team.png";
    /**
     * These path constants join the PNG directory and a filename with no style segment, e.g.
     * "/sf-images/pngs/" + "folder_open.png" gives "/sf-images/pngs/folder_open.png".
     */
    public static final String DEFAULT_ICON_OPEN = DEFAULT_PATH_PNG + DEFAULT_OPEN_FOLDER_ICON_FILENAME;
    public static final String DEFAULT_ICON_CLOSED = DEFAULT_PATH_PNG + DEFAULT_CLOSED_FOLDER_ICON_FILENAME;
    public static final String INACTIVE_ICON_OPEN = DEFAULT_PATH_PNG + INACTIVE_OPEN_FOLDER_ICON_FILENAME;
    public static final String INACTIVE_ICON_CLOSED = DEFAULT_PATH_PNG + INACTIVE_CLOSED_FOLDER_ICON_FILENAME;
    /**
     * Keys under which getNodeOptions stores icon paths or "true" flags in a node's options map.
     */
    protected static final String OPTION_KEY_ICON_OPEN = "openIcon";
    protected static final String OPTION_KEY_ICON_CLOSED = "closedIcon";
    protected static final String OPTION_KEY_ICON_INACTIVE_OPEN = "inactiveOpenIcon";
    protected static final String OPTION_KEY_ICON_INACTIVE_CLOSED = "inactiveClosedIcon";
    protected static final String OPTION_KEY_ICON_INACTIVE = "inactiveNode";
    protected static final String OPTION_KEY_ICON_TEAM = "teamIcon";
    public static final String TREE_DIV_CLASS = "ObjectTree";
    /**
     * Set once by the constructor; mFolderPath is forced to null whenever mProjectPath is null.
     */
    protected ProjectPath mProjectPath;
    protected FolderPath mFolderPath;
    protected String mLinkLocation;

    /**
     * Node id to node data; findRootNodes treats a parent id with no entry here as unknown and
     * promotes its children to the base node.
     */
    protected Map<String, NodeInfo> mNodeInfoMap = new HashMap<String, NodeInfo>();
    /**
     * Ids left out of promotion by findRootNodes; removeChildren adds every pruned descendant
     * here.
     */
    protected Set<String> mInactiveNodes = new HashSet<String>();
    /**
     * Parent id to child ids, read by removeChildren; the LinkedHashMap keeps parents in insertion
     * order.
     */
    protected Map<String, List<String>> mParentNodeIdToChildrenNodeIdsMap = new LinkedHashMap<String, List<String>>();
    /**
     * An empty style makes the instance icon getters return the same paths as the style-free
     * constants.
     */
    protected String mTreeStyle = "";
    protected String mNodeNameClass;
    protected boolean isNodesHasContextualMenu = false;

    /**
     * A folder path only has meaning inside a project, so a null project also drops the folder
     * path; validate then requires a folder path column.
     */
    public AbstractAllTree(ProjectPath projectPath, FolderPath folderPath) {
        if (projectPath == null) {
            folderPath = null;
        }
        mProjectPath = projectPath;
        mFolderPath = folderPath;
    }

    /**
     * Throws SfSystemException at the first failed check, in this order: descriptor validity, id
     * column, folder path source, optional project path column, title, parent, then the icon map
     * column when custom icons are on; callers run it before iterating rows.
     */
    protected void validate(DataList nodeList, TreeDescriptor treeHelper) {
        if (!treeHelper.isValid()) {
            throw new SfSystemException();
        }
        if (!nodeList.isColumnAvailable(treeHelper.getIdColumn())) {
            throw new SfSystemException();
        }
        // The folder path must come either from a per-row column or from the constructor; with
        // neither, nodes could not be given a path.
        if (treeHelper.getFolderPathColumn() == null && mFolderPath == null) {
            throw new SfSystemException();
        }
        if (treeHelper.getFolderPathColumn() != null
            && !nodeList.isColumnAvailable(treeHelper.getFolderPathColumn())) {
            throw new SfSystemException();
        }
        if (treeHelper.getProjectPathColumn() != null
            && !nodeList.isColumnAvailable(treeHelper.getProjectPathColumn())) {
            throw new SfSystemException();
        }
        if (!nodeList.isColumnAvailable(treeHelper.getTitleColumn())) {
            throw new SfSystemException();
        }
        if (!nodeList.isColumnAvailable(treeHelper.getParentColumn())) {
            throw new SfSystemException();
        }
        if (treeHelper.hasCustomIcons() && !nodeList.isColumnAvailable(treeHelper.getIconMapColumn())) {
            throw new SfSystemException();
        }
    }

    /**
     * Turns an id cell into a string key: a null cell becomes "", an ObjectKey gives its guid, and
     * anything else uses toString, so an Integer 42 becomes "42". Rows whose parent cell is null
     * therefore all share the parent key "".
     */
    protected String getIdFromList(DataListIterator listIterator, String columnName) {
        Object nodeIdObject = listIterator.getColumnData(columnName);
        String nodeId;
        if (nodeIdObject == null) {
            nodeId = "";
        } else if (nodeIdObject instanceof ObjectKey) {
            nodeId = ((ObjectKey)nodeIdObject).getGuid();
        } else {
            nodeId = nodeIdObject.toString();
        }
        return nodeId;
    }

    /**
     * nodeMap maps parent id to an ArrayList of child ids and must already hold a list under the
     * base id. Every other parent key that has no NodeInfo and is not inactive has its children
     * appended to the base list. Example: row A has parent P, but P is never a row, so A becomes a
     * top-level node.
     */
    protected void findRootNodes(Map nodeMap, Set<String> inactiveNodes) {
        String baseNodeId = getBaseNodeId();
        ArrayList rootNodes = (ArrayList)nodeMap.get(baseNodeId);
        Iterator iterator = nodeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry nodeEntry = (Map.Entry)iterator.next();
            if (!baseNodeId.equals(nodeEntry.getKey())
                && !mNodeInfoMap.containsKey(nodeEntry.getKey())
                && !inactiveNodes.contains(nodeEntry.getKey())) {
                // Appends in nodeMap iteration order, so a LinkedHashMap from the caller keeps
                // promoted nodes in first-seen order.
                rootNodes.addAll((Collection)nodeEntry.getValue());
            }
        }
    }

    /**
     * Emits one external script tag per import path, in array order.
     */
    protected void prepareImports(StringBuffer result) {
        String[] imports = getImports();
        for (int i = 0; i < imports.length; i++) {
            String scriptName = imports[i];
            result.append("<script type=\"text/javascript\" src=\"");
            result.append(scriptName);
            result.append("\"></script>\n");
        }
    }

    /**
     * Key of the synthetic top node under which root nodes are listed, both in nodeMap and in
     * findRootNodes.
     */
    protected abstract String getBaseNodeId();

    protected final NodeInfo getNodeInfo(String nodeId) {
        return mNodeInfoMap.get(nodeId);
    }

    /**
     * Empty hooks that subclasses override; AbstractTree writes the content block first and then,
     * in order, imports, start block, prerequisites, nodes and end block.
     */
    protected String getStartBlock() {
        return "";
    }

    protected String getEndBlock() {
        return "";
    }

    protected String getContentBlock() {
        return "";
    }

    protected String getPrerequisites() {
        return "";
    }

    public String getTreeStyle() {
        return mTreeStyle;
    }

    public void setTreeStyle(String treeStyle) {
        mTreeStyle = treeStyle;
    }

    public String getNodeNameClass() {
        return mNodeNameClass;
    }

    public void setNodeNameClass(String nodeNameClass) {
        mNodeNameClass = nodeNameClass;
    }

    /**
     * Instance getters put mTreeStyle between the PNG directory and the filename with no
     * separator, so the style carries its own slash: "dark/" gives
     * "/sf-images/pngs/dark/folder_open.png".
     */
    public String getDefaultOpenIcon() {
        return DEFAULT_PATH_PNG + mTreeStyle + DEFAULT_OPEN_FOLDER_ICON_FILENAME;
    }

    /**
     * Static overloads use the icons directory and the given style, e.g. "/sf-images/icons/" +
     * style + "folder_open.png".
     */
    public static String getDefaultOpenIcon(String style) {
        return DEFAULT_ICON_PATH + style + DEFAULT_OPEN_FOLDER_ICON_FILENAME;
    }

    public String getDefaultClosedIcon() {
        return DEFAULT_PATH_PNG + mTreeStyle + DEFAULT_CLOSED_FOLDER_ICON_FILENAME;
    }

    public static String getDefaultClosedIcon(String style) {
        return DEFAULT_ICON_PATH + style + DEFAULT_CLOSED_FOLDER_ICON_FILENAME;
    }

    public String getInactiveReleaseIcon() {
        return DEFAULT_PATH_PNG + mTreeStyle + INACTIVE_RELEASE_PF_ICON_FILENAME;
    }

    public String getInactiveIterationIcon() {
        return DEFAULT_PATH_PNG + mTreeStyle + INACTIVE_ITERATION_PF_ICON_FILENAME;
    }

    public String getReleaseIcon() {
        return DEFAULT_PATH_PNG + mTreeStyle + RELEASE_PF_ICON_FILENAME;
    }

    public String getIterationIcon() {
        return DEFAULT_PATH_PNG + mTreeStyle + ITERATION_PF_ICON_FILENAME;
    }

    public String getInactiveOpenIcon() {
        return DEFAULT_PATH_PNG + mTreeStyle + INACTIVE_OPEN_FOLDER_ICON_FILENAME;
    }

    public static String getInactiveOpenIcon(String style) {
        return DEFAULT_ICON_PATH + style + INACTIVE_OPEN_FOLDER_ICON_FILENAME;
    }

    public String getInactiveClosedIcon() {
        return DEFAULT_PATH_PNG + mTreeStyle + INACTIVE_CLOSED_FOLDER_ICON_FILENAME;
    }

    public static String getInactiveClosedIcon(String style) {
        return DEFAULT_ICON_PATH + style + INACTIVE_CLOSED_FOLDER_ICON_FILENAME;
    }

    /**
     * The team icon has no style segment.
     */
    public static String getTeamIcon() {
        return DEFAULT_ICON_PATH + TEAM_ICON_FILENAME;
    }

    /**
     * Custom icons go under the active or the inactive key pair, depending on isActiveNode. Flags
     * are stored as the string "true".
     */
    protected final Map getNodeOptions(TreeDescriptor treeHelper, String customIconValue, boolean noRootHighlight,
            boolean isActiveNode) {
        Map options = new HashMap();
        if (treeHelper.hasCustomIcons()) {
            if (isActiveNode) {
                options.put(OPTION_KEY_ICON_OPEN, treeHelper.getOpenIcon(customIconValue));
                options.put(OPTION_KEY_ICON_CLOSED, treeHelper.getClosedIcon(customIconValue));
            } else {
                options.put(OPTION_KEY_ICON_INACTIVE_OPEN, treeHelper.getOpenIcon(customIconValue));
                options.put(OPTION_KEY_ICON_INACTIVE_CLOSED, treeHelper.getClosedIcon(customIconValue));
            }
        }
        if (noRootHighlight) {
            options.put("noRootHighlight", "true");
        }
        if (!isActiveNode) {
            options.put(OPTION_KEY_ICON_INACTIVE, "true");
        }
        // An active node with no custom icons and with highlighting allowed gets null here, not an
        // empty map.
        if (options.isEmpty()) {
            return null;
        }
        return options;
    }

    protected abstract void setTreeId(String treeId);

    protected abstract String[] getImports();

    protected abstract String getTreeCommand();

    protected abstract String generateRootNode(NodeInfo nodeInfo);

    protected abstract String generateChildNode(NodeInfo nodeInfo);

    /**
     * Recurses depth-first through the parent-to-children map. Each descendant is dropped from
     * mNodeInfoMap and marked inactive, so findRootNodes will not promote its own children. The
     * starting node itself is left in place.
     */
    protected void removeChildren(String nodeId) {
        List<String> children = mParentNodeIdToChildrenNodeIdsMap.get(nodeId);
        if (children != null) {
            for (String childId : children) {
                mNodeInfoMap.remove(childId);
                mInactiveNodes.add(childId);
                removeChildren(childId);
            }
        }
    }

    /**
     * Per-node data. AbstractTree increments the child count once per row naming this node as
     * parent, then overwrites it with the real child list size while rendering. The root node id
     * is set only when the tree has a single root.
     */
    protected class NodeInfo {
        private String mParentNodeId;
        private String mRootNodeId;
        private String mNodeId;
        private String mTitle;
        private String mLinkLocation;
        private Map mNodeOptions;
        private int mChildCount = 0;
        private boolean mLastChild;
        private FolderPath mFolderPath;

        NodeInfo(String parentNodeId, String nodeId, String title, String linkLocation, FolderPath folderPath,
                Map nodeOptions) {
            mParentNodeId = parentNodeId;
            mNodeId = nodeId;
            mTitle = title;
            mLinkLocation = linkLocation;
            mNodeOptions = nodeOptions;
            mFolderPath = folderPath;
        }

        protected void setParentNodeId(String parentNodeId) {
            mParentNodeId = parentNodeId;
        }

        protected void setNodeId(String nodeId) {
            mNodeId = nodeId;
        }

        protected void setRootNodeId(String nodeId) {
            mRootNodeId = nodeId;
        }

        protected void setLinkLocation(String linkLocation) {
            mLinkLocation = linkLocation;
        }

        protected String getLinkLocation() {
            return mLinkLocation;
        }

        protected String getNodeId() {
            return mNodeId;
        }

        protected String getRootNodeId() {
            return mRootNodeId;
        }

        protected Map getNodeOptions() {
            return mNodeOptions;
        }

        protected String getParentNodeId() {
            return mParentNodeId;
        }

        protected String getTitle() {
            return mTitle;
        }

        public void incrementChildCount() {
            mChildCount++;
        }

        public boolean isParent() {
            return mChildCount > 0;
        }

        public int getChildCount() {
            return mChildCount;
        }

        public void setChildCount(int childCount) {
            this.mChildCount = childCount;
        }

        void setIsLastChild(boolean isLastChild) {
            mLastChild = isLastChild;
        }

        public boolean isLastChild() {
            return mLastChild;
        }

        public FolderPath getFolderPath() {
            return mFolderPath;
        }
    }

    /**
     * Adds a mutable planning folder type to the base node data.
     */
    protected class PlanningFolderNodeInfo extends NodeInfo {
        private EnumPlanningFolderType pfType;

        PlanningFolderNodeInfo(String parentNodeId, String nodeId, String title, String linkLocation,
                FolderPath folderPath, Map nodeOptions, EnumPlanningFolderType pfType) {
            super(parentNodeId, nodeId, title, linkLocation, folderPath, nodeOptions);
            this.pfType = pfType;
        }

        public EnumPlanningFolderType getPfType() {
            return pfType;
        }

        public void setPfType(EnumPlanningFolderType pfType) {
            this.pfType = pfType;
        }
    }
}
