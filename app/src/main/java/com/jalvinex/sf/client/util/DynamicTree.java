/*
 * Builds an expandable HTML tree from the rows of a DataList, where each row names a node id and
 * its parent id, and draws it with plus/minus toggles, indentation images and, for team trees,
 * per-node action icons. buildTree (folder and planning trees) or buildTeamTree (team trees) must
 * run first. Each fills the inherited id-to-children and id-to-NodeInfo maps under a synthetic
 * BaseNode parent, can lift out a single root when root folding is disabled, and marks parents and
 * last children. getHtml then walks down from BaseNode and descends into every node in the opened
 * set; expandNode and hideChildren redraw one node after changing that set. Depth, opened nodes
 * and the selected path or URL stay on the instance between calls, which is why getHtml resets the
 * depth before it draws.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.InvalidColumnNameException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Data structure for maintaining a list of trees, where the parent-child
 * relationship between nodes is maintained via an id-based relationship.
 *
 *
 */
public class DynamicTree extends AbstractAllTree {

    /**
     * the tree container div
     */
    private static final String CONTAINER_ID = "_treeContainer";

    /**
     * the prefix of the div for a node (by appending the node id) in the tree
     */
    private static final String NODE_PREFIX = "_tree_";
    /**
     * Suffixes added to "_tree_" plus a node id to build element ids: "_" for the div that wraps a
     * parent's child rows, "_image" for the toggle image, "_icon" for the node icon and "_link"
     * for the node's anchor.
     */
    private static final String NODE_BLOCK_SUFFIX = "_";
    private static final String IMAGE_SUFFIX = "_image";
    private static final String ICON_SUFFIX = "_icon";
    private static final String LINK_SUFFIX = "_link";
    /**
     * Id of the synthetic parent of every top-level node. openSelectedNode and getTreeLineSrcArray
     * stop climbing when they reach it, and getDeleteTeamIcon passes an empty parent id in its
     * place.
     */
    private static final String BASE_NODE_ID = "BaseNode";
    /**
     * a mapping of a node id to its depth in the tree
     */
    private Map<String, Integer> mDepthMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Counts, for each parent id, how many of its children buildNode has visited so far. For a
     * parent with 3 children the counts run 1, 2, 3, and the child that reaches 3 is marked as the
     * last child.
     */
    private Map<String, Integer> mChildCountMap = new HashMap<>();
    /**
     * Holds only the nodes that have children, keyed by id, in the order addNodes visits them.
     * buildNode and getTreeLineSrcArray look up ancestors here, not in the full node map.
     */
    private Map<String, NodeInfo> mParentNodeMap = new HashMap<String, NodeInfo>();
    /**
     * Depth of the node drawn most recently, where top-level nodes are 1. generateNodeHtml
     * compares a new node's depth with it to decide how many divs to close or whether to open a
     * child block, and getTreeLineSrcArray sizes its array from it. getHtml and
     * generateNoFoldingRootNodeHtml reset it to 0.
     */
    private int mCurrentDepth = 0;

    /**
     * Empty, so getImports gives the tree no extra imports.
     */
    public static final String[] REQUIRED_IMPORT = {};

    /**
     * Defaults that the constructor replaces with localized messages. mTeamText has no setter
     * here, so it always stays "Team".
     */
    private String mLastNodeText = "L-Connector";
    private String mPlusText = "Plus";
    private String mMinusText = "Minus";
    private String mFolderClosedText = "Closed Folder";
    private String mLineText = "Line-Connector";
    private String mTeamText = "Team";
    private String mTeamDeleteConfirmText = "Are you sure you want to delete this team?";
    /**
     * Ids of expanded nodes, read by isNodeExpanded. expandNode, openSelectedNode and drawNodeList
     * add ids (drawNodeList adds ancestors of the selection), and hideChildren removes a node with
     * all of its descendants. Because it is a HashSet, getExpandedNodes lists the ids in no fixed
     * order.
     */
    private Set<String> mOpenedNodes = new HashSet<String>();

    /**
     * Comes from the descriptor in each build method and is passed as an argument to the
     * client-side expandNode and hideChildren calls.
     */
    private String mTreeId;
    /**
     * Pre-order position of each node below BaseNode. It is filled only for "planning" and "team"
     * trees, so it stays empty for every other type.
     */
    private Map<String, Integer> mTreeNodeSequence = new HashMap<>();
    /**
     * Per-node permissions filled by buildTeamTree and read by generateNodeHtml when contextual
     * menus are on. A drawn node with no entry would throw NullPointerException when the Boolean
     * is unboxed.
     */
    private Map<String, Boolean> mHasCreateTeamPermission = new HashMap<>();
    private Map<String, Boolean> mHasEditTeamPermission = new HashMap<>();
    /**
     * Holds for the whole tree, not per node. buildTeamTree sets it once, and only when the tree
     * type is "team".
     */
    private boolean mHasDeleteTeamPermission = false;
    private String mCreateTeamText = "Create Team";
    private String mCreateChildTeamText = "Create Sub Team";
    private String mEditTeamText = "Edit Team";
    private String mDeleteTeamText = "Delete Team";
    private String mViewTeamMembersText = "View Team Members";

    /**
     * Values "planning", "team", "docman" or anything else. The type decides how rows are read,
     * how links are formed, which cookie suffix is sent to the client and which icons are used. It
     * must be set before drawing, because a switch on a null String throws.
     */
    private String mTreeType;

    /**
     * Written into the client toggle calls as the literal true or false.
     */
    private boolean mPersistOpening;
    /**
     * With root folding disabled and exactly one root, that root is taken out of the node map and
     * kept in mDisabledRootFoldingRootNode. getHtml then draws it once as a header that cannot
     * fold, and its children become the top-level nodes. In every other case
     * mDisabledRootFoldingRootNode stays null.
     */
    private boolean mDisableRootFolding;
    private NodeInfo mDisabledRootFoldingRootNode;

    /**
     * Construct the tree structure.
     *
     * @param request
     * @param projectPath
     */
    public DynamicTree(HttpServletRequest request, ProjectPath projectPath, boolean isNodesHasContextualMenu) {
        // The request's folder path becomes the initial selection that getClassForDiv compares
        // against, until getHtml replaces it.
        super(projectPath, RequestUtil.getFolderPath(request));
        // Each default label is replaced with a message from the named bundle, rendered for this
        // request.
        setLastNodeText(MessageUtil.renderString(request, "sfmain", "img.lastNode.text"));
        setPlusText(MessageUtil.renderString(request, "sfmain", "img.plus.text"));
        setFolderClosedText(MessageUtil.renderString(request, "sfmain", "icon.closedFolder.text"));
        setMinusText(MessageUtil.renderString(request, "sfmain", "img.minus.text"));
        setLineText(MessageUtil.renderString(request, "tracker", "img.line.text"));
        setDeleteTeamConfirmText(MessageUtil.renderString(request, "teams", "team_delete.confirm.text"));
        setCreateTeamText(MessageUtil.renderString(request, "teams", "team.create.team.title"));
        setCreateChildTeamText(MessageUtil.renderString(request, "teams", "team.create.child.team.title"));
        setEditTeamText(MessageUtil.renderString(request, "teams", "team.edit.team.title"));
        setViewTeamMembersText(MessageUtil.renderString(request, "teams", "team.view.team.members.title"));
        setDeleteTeamText(MessageUtil.renderString(request, "teams", "team.delete.team.title"));
        // Turns on the contextual icon block that generateNodeHtml and
        // generateNoFoldingRootNodeHtml add to each row.
        this.isNodesHasContextualMenu = isNodesHasContextualMenu;
    }

    /**
     * Returns the field itself, so a caller that changes the set also changes which nodes draw as
     * expanded.
     */
    public Set<String> getOpenedNodes() {
        return mOpenedNodes;
    }

    /**
     * Builds a tree from a ResultSet w/ BaseNode as the root.
     *
     * @param treeHelper       helper with info for building node
     * @param treeType         the type of tree that is built
     * @param nodeList         result set that has the tree structure
     * @param nodeAction       link URL part
     * @param nodeParams       parameter(s) that will be added to the output URL link
     * @param noRootHighlight  true if root highlighting is disabled; false otherwise
     * @param noRootFolding    true if root folding is disabled; false otherwise
     * @param persistOpening   true if all opened nodes should be persisted by session cookie;
     *                         false if all nodes are closed by default
     */
    public void buildTree(TreeDescriptor treeHelper, String treeType, DataList nodeList,
                          String nodeAction, String nodeParams, boolean noRootHighlight,
                          boolean noRootFolding, boolean persistOpening) {
        // These fields are set before any row is read; drawing reads them later, and the cookie
        // suffix and toggle calls depend on them.
        setTreeId(treeHelper.getTreeId());
        setDisableRootFolding(noRootFolding);
        setTreeType(treeType);
        setPersistOpening(persistOpening);
        validate(nodeList, treeHelper);

        // Default paths for every node. When the descriptor names path columns, each row
        // overwrites them with its own values.
        String projectPathString = "";
        String folderPathString = "";

        if (mProjectPath != null) {
            projectPathString = mProjectPath.getProjectPathString();
        }
        if (mFolderPath != null) {
            folderPathString = mFolderPath.getFolderPathString();
        }

        // rootNodeIds is the same list object that is stored under BaseNode, so anything added to
        // it through the map shows up here. It is read only after findRootNodes runs below.
        String baseNodeId = getBaseNodeId();
        List<String> rootNodeIds = new ArrayList<>();
        mParentNodeIdToChildrenNodeIdsMap.put(baseNodeId, rootNodeIds);
        DataListIterator listIterator = nodeList.getListIterator();

        // Each row makes one node. Ids are read through getIdFromList with the id and parent
        // columns that the descriptor names.
        while (listIterator.next()) {
            String nodeId = getIdFromList(listIterator, treeHelper.getIdColumn());
            String parentId = getIdFromList(listIterator, treeHelper.getParentColumn());
            String title = (String) listIterator.getColumnData(treeHelper.getTitleColumn());
            // Planning rows that carry a folder type name replace the Standard default.
            // PlanningFolderNodeInfo keeps that type so getIconOptions can pick release or
            // iteration icons.
            EnumPlanningFolderType pfType = EnumPlanningFolderType.Standard;
            if ("planning".equalsIgnoreCase(treeType) && listIterator.getColumnData("planningFolderTypeName") != null) {
                pfType = EnumPlanningFolderType.getInstance((String) listIterator.getColumnData("planningFolderTypeName"));
            }

            if (treeHelper.getProjectPathColumn() != null) {
                projectPathString = (String) listIterator.getColumnData(treeHelper.getProjectPathColumn());
            }
            if (treeHelper.getFolderPathColumn() != null) {
                folderPathString = (String) listIterator.getColumnData(treeHelper.getFolderPathColumn());
            }

            String value = "";

            // The icon map column is read only for descriptors with custom icons; otherwise the
            // value stays an empty string.
            if (treeHelper.hasCustomIcons()) {
                value = (String) listIterator.getColumnData(treeHelper.getIconMapColumn());
            }

            //Determine if the type is PlanningFolder and if it has a statusId/active filter type
            Object statusId = null;
            if ("planning".equalsIgnoreCase(treeType)) {
                try {
                    statusId = listIterator.getColumnData("statusId");
                } catch (InvalidColumnNameException e) {
                    //Do nothing, the type does not have statusId which is required if it's PF
                }
            }

            // A node whose status is not among the active ids is, with the filter on, recorded as
            // inactive, has its children removed and is skipped. With the filter off it is kept
            // but flagged, so getNodeOptions can give it inactive icons. Example: active ids {1,
            // 2}, row status 3, filter on, so the row is dropped.
            boolean isActiveNode = true;
            if (statusId != null && treeHelper.getActiveNodesIds() != null
                && !treeHelper.getActiveNodesIds().contains(statusId)) {
                if (treeHelper.isFilterActive()) {
                    mInactiveNodes.add(nodeId);
                    removeChildren(nodeId);
                    continue;
                } else {
                    isActiveNode = false;
                }
            }

            // A child of an inactive node is dropped as well. This catches only children whose
            // parent row came earlier in the list.
            if (mInactiveNodes.contains(parentId)) {
                mInactiveNodes.add(nodeId);
                removeChildren(nodeId);
                continue;
            }

            Map nodeOptions = getNodeOptions(treeHelper, value, noRootHighlight, isActiveNode);

            // Every node gets a children list, even a leaf, because drawNodeList iterates the list
            // it is given without a null check.
            if (mParentNodeIdToChildrenNodeIdsMap.get(nodeId) == null) {
                mParentNodeIdToChildrenNodeIdsMap.put(nodeId, new ArrayList<>());
            }

            // The parent's list may be created before the parent's own row is read, so rows can
            // link up in any order. A row read twice would add its id to the parent's list twice.
            List<String> children = mParentNodeIdToChildrenNodeIdsMap.get(parentId);
            if (children == null) {
                children = new ArrayList<>();
                mParentNodeIdToChildrenNodeIdsMap.put(parentId, children);
            }

            children.add(nodeId);
            // The link is nodeAction, a slash and the folder path string, with the encoded
            // nodeParams after "?". Example: nodeAction "/act" and nodeParams "a=b" give
            // "/act/<path>?" followed by the encoded "a=b".
            FolderPath folderPath = new FolderPath(projectPathString, folderPathString);
            String linkLocation = nodeAction + "/" + folderPath.getPathString();

            if (!StringUtils.isEmpty(nodeParams)) {
                linkLocation = linkLocation + "?" + StringUtil.encodeUrlParams(nodeParams);
            }

            // Every node of a planning tree is a PlanningFolderNodeInfo, because generateNodeHtml
            // casts planning nodes to that type.
            if ("planning".equalsIgnoreCase(treeType)) {
                mNodeInfoMap.put(nodeId, new PlanningFolderNodeInfo(parentId, nodeId, title, linkLocation, folderPath, nodeOptions, pfType));
            } else {
                mNodeInfoMap.put(nodeId, new NodeInfo(parentId, nodeId, title, linkLocation, folderPath, nodeOptions));
            }

            // The count is raised only for parents already read. addNodes later resets each count
            // from the real size of the children list.
            NodeInfo parentNode = mNodeInfoMap.get(parentId);
            if (parentNode != null) {
                parentNode.incrementChildCount();
            }
        }

        // The base list, rootNodeIds, is used only after this call.
        findRootNodes(mParentNodeIdToChildrenNodeIdsMap, mInactiveNodes);

        // The base node has no link, path or options. In planning trees it is a
        // PlanningFolderNodeInfo too, so the cast in generateNodeHtml also holds for it.
        NodeInfo baseNode = null;
        if ("planning".equalsIgnoreCase(treeType)) {
            baseNode = new PlanningFolderNodeInfo(null, baseNodeId, baseNodeId, null, null, null, EnumPlanningFolderType.Standard);
        } else {
            baseNode = new NodeInfo(null, baseNodeId, baseNodeId, null, null, null);
        }

        // Example: a single root R with children A and B. BaseNode then lists [A, B], R leaves the
        // node map, and getHtml draws R once above A and B. With zero roots or several roots
        // nothing is lifted.
        if (getDisableRootFolding() && rootNodeIds.size() == 1) {
            NodeInfo rootNode = mNodeInfoMap.get(rootNodeIds.get(0));
            rootNodeIds = mParentNodeIdToChildrenNodeIdsMap.get(rootNode.getNodeId());
            mParentNodeIdToChildrenNodeIdsMap.put(getBaseNodeId(), rootNodeIds);
            mNodeInfoMap.remove(rootNode.getNodeId());
            mDisabledRootFoldingRootNode = rootNode;
        }

        // Top-level nodes get BaseNode as their parent so that isRootNode recognises them; after a
        // lift this applies to R's former children.
        baseNode.setChildCount(rootNodeIds.size());
        for (String rootNodeId : rootNodeIds) {
            NodeInfo rootNode = mNodeInfoMap.get(rootNodeId);
            rootNode.setParentNodeId(baseNodeId);
        }
        // The base node has to be in the map before addNodes runs, because addNodes stops at any
        // id that has no NodeInfo.
        mNodeInfoMap.put(baseNodeId, baseNode);
        // Walks the tree depth-first from the base to register parents and flag last children.
        addNodes(baseNodeId, mParentNodeIdToChildrenNodeIdsMap);

        // The sequence is built only when the type is exactly "planning", compared with case.
        if ("planning".equals(treeType)) {
            addNodesToTreeNodeSequence(baseNodeId, 0);
        }

    }

    /**
     * Builds a tree from a ResultSet
     *
     * @param request
     * @param treeHelper       helper with info for building node
     * @param treeType         the type of tree that is built
     * @param nodeList         result set that has the tree structure
     * @param nodeAction       link URL part
     * @param nodeParams       parameter(s) that will be added to the output URL link
     * @param noRootHighlight  true if root highlighting is disabled; false otherwise
     * @param noRootFolding    true if root folding is disabled; false otherwise
     * @param persistOpening   true if all opened nodes should be persisted by session cookie;
     *                         false if all nodes are closed by default
     */
    public void buildTeamTree(HttpServletRequest request, TreeDescriptor treeHelper, String treeType, DataList nodeList, String nodeAction, String nodeParams, boolean noRootHighlight, boolean noRootFolding, boolean persistOpening) {
        // The request supplies the user, session key and project for the permission checks. This
        // method follows buildTree but has no validation, status filter, custom icons or folder
        // paths.
        UserDO currentUserDO = RequestUtil.getUserData(request);
        UserSessionKey sessionKey = RequestUtil.getUserSessionKey(request);
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        setTreeId(treeHelper.getTreeId());
        setDisableRootFolding(noRootFolding);
        setTreeType(treeType);
        setPersistOpening(persistOpening);
        String projectPathString = "";

        if (mProjectPath != null) {
            projectPathString = mProjectPath.getProjectPathString();
        }

        String baseNodeId = getBaseNodeId();
        List<String> rootNodeIds = new ArrayList<>();
        mParentNodeIdToChildrenNodeIdsMap.put(baseNodeId, rootNodeIds);
        DataListIterator listIterator = nodeList.getListIterator();

        // mTreeType was set by setTreeType above, so this check only works because that call comes
        // first.
        if ("team".equals(mTreeType)) {
            mHasDeleteTeamPermission = TeamUtil.isUserhasDeletePermission(sessionKey, projectPath);
        }
        while (listIterator.next()) {
            String nodeId = getIdFromList(listIterator, treeHelper.getIdColumn());
            String parentId = getIdFromList(listIterator, treeHelper.getParentColumn());
            String title = (String) listIterator.getColumnData(treeHelper.getTitleColumn());
            String ownerId = (String) listIterator.getColumnData(treeHelper.getOwnerIdColumn());

            // Edit permission depends on each row's owner. Create permission is computed per row
            // from the session and project alone.
            mHasEditTeamPermission.put(nodeId, TeamUtil.isUserhasEditPermission(currentUserDO, ownerId, sessionKey, projectPath));
            mHasCreateTeamPermission.put(nodeId, TeamUtil.isUserhasCreatePermission(sessionKey, projectPath));


            if (treeHelper.getProjectPathColumn() != null) {
                projectPathString = (String) listIterator.getColumnData(treeHelper.getProjectPathColumn());
            }

            // With an empty value and an active flag, team nodes always use the plain node
            // options.
            String value = "";
            boolean isActiveNode = true;

            Map nodeOptions = getNodeOptions(treeHelper, value, noRootHighlight, isActiveNode);

            if (mParentNodeIdToChildrenNodeIdsMap.get(nodeId) == null) {
                mParentNodeIdToChildrenNodeIdsMap.put(nodeId, new ArrayList<>());
            }

            List<String> children = mParentNodeIdToChildrenNodeIdsMap.get(parentId);
            if (children == null) {
                children = new ArrayList<>();
                mParentNodeIdToChildrenNodeIdsMap.put(parentId, children);
            }

            children.add(nodeId);
            // The link is nodeAction, a slash, the project path, "?" and the team query. Extra
            // parameters follow "&" because the link already has a query. A null FolderPath marks
            // the node as link-based, so generateNodeHtml uses the link both to find the selection
            // and to handle clicks.
            String teamQueryString = TeamUtil.buildTeamQueryString(nodeId);
            String linkLocation = nodeAction + "/" + projectPathString + "?" + teamQueryString;

            if (!StringUtils.isEmpty(nodeParams)) {
                linkLocation = linkLocation + "&" + StringUtil.encodeUrlParams(nodeParams);
            }

            mNodeInfoMap.put(nodeId, new NodeInfo(parentId, nodeId, title, linkLocation, null, nodeOptions));
            NodeInfo parentNode = mNodeInfoMap.get(parentId);
            if (parentNode != null) {
                parentNode.incrementChildCount();
            }
        }

        findRootNodes(mParentNodeIdToChildrenNodeIdsMap, mInactiveNodes);

        // The team base node is a plain NodeInfo with no link, path or options.
        NodeInfo baseNode = new NodeInfo(null, baseNodeId, baseNodeId, null, null, null);

        if (getDisableRootFolding() && rootNodeIds.size() == 1) {
            NodeInfo rootNode = mNodeInfoMap.get(rootNodeIds.get(0));
            rootNodeIds = mParentNodeIdToChildrenNodeIdsMap.get(rootNode.getNodeId());
            mParentNodeIdToChildrenNodeIdsMap.put(getBaseNodeId(), rootNodeIds);
            mNodeInfoMap.remove(rootNode.getNodeId());
            mDisabledRootFoldingRootNode = rootNode;
        }

        baseNode.setChildCount(rootNodeIds.size());
        for (String rootNodeId : rootNodeIds) {
            NodeInfo rootNode = mNodeInfoMap.get(rootNodeId);
            rootNode.setParentNodeId(baseNodeId);
        }
        mNodeInfoMap.put(baseNodeId, baseNode);
        addNodes(baseNodeId, mParentNodeIdToChildrenNodeIdsMap);

        // Team trees number their nodes in pre-order, as planning trees do.
        if ("team".equals(treeType)) {
            addNodesToTreeNodeSequence(baseNodeId, 0);
        }

    }

    /**
     * Numbers the subtree below nodeId in pre-order, starting at startingPosition, and returns how
     * many nodes it numbered. Example: BaseNode has [A, B] and A has [C]; A=0, C=1, B=2, and the
     * call returns 3.
     */
    private int addNodesToTreeNodeSequence(String nodeId, int startingPosition) {
        List<String> nodeChildren = mParentNodeIdToChildrenNodeIdsMap.get(nodeId);
        if (nodeChildren == null || nodeChildren.isEmpty()) {
            return 0;
        }
        Iterator<String> childrenIterator = nodeChildren.iterator();
        int index = startingPosition;
        while (childrenIterator.hasNext()) {
            String child = childrenIterator.next();
            mTreeNodeSequence.put(child, index++);
            int numNodeInserted = addNodesToTreeNodeSequence(child, index);
            index += numNodeInserted;
        }
        return index - startingPosition;
    }

    /**
     * Draws the whole tree for a folder selection. It stores the path that getClassForDiv compares
     * against, writes the content, import, start and prerequisite blocks, then any lifted root
     * header, then the top-level list. drawNodeList also opens every node whose path appears
     * inside the selected path.
     */
    public String getHtml(FolderPath selectedFolderPath) {
        mCurrentDepth = 0;
        mFolderPath = selectedFolderPath;
        StringBuffer result = new StringBuffer(getContentBlock());
        result.append("\n");
        prepareImports(result);
        result.append(getStartBlock());
        result.append(getPrerequisites());
        result.append("\n");
        // The header div that generateNoFoldingRootNodeHtml opens is closed at the end, after the
        // list.
        if (getDisableRootFolding()) {
            generateNoFoldingRootNodeHtml(result, mDisabledRootFoldingRootNode);
        }
        drawNodeList(result, mParentNodeIdToChildrenNodeIdsMap.get(getBaseNodeId()), selectedFolderPath, true);
        if (getDisableRootFolding()) {
            result.append("</div>\n");
        }
        return result.toString();
    }

    /**
     * Draws the tree for link-based nodes. It stores the selected URL in mLinkLocation, which
     * getClassForDiv(String, boolean) compares with each node's link.
     */
    public String getHtml(String selectedNodeRedirectUrl) {
        mCurrentDepth = 0;
        mLinkLocation = selectedNodeRedirectUrl;
        StringBuffer result = new StringBuffer(getContentBlock());
        result.append("\n");
        prepareImports(result);
        result.append(getStartBlock());
        result.append(getPrerequisites());
        result.append("\n");
        if (getDisableRootFolding()) {
            generateNoFoldingRootNodeHtml(result, mDisabledRootFoldingRootNode);
        }
        drawNodeList(result, mParentNodeIdToChildrenNodeIdsMap.get(getBaseNodeId()), selectedNodeRedirectUrl, true);
        if (getDisableRootFolding()) {
            result.append("</div>\n");
        }
        return result.toString();
    }

    /**
     * Returns the content block, which is empty for this tree.
     *
     * @return the content block
     */
    protected String getContentBlock() {
        return "";
    }

    /**
     * Expand one page (node) and return the html for that page (node).
     *
     * @param divId the id of the node to get the html
     * @return the html of the node
     */
    public String expandNode(String divId) {
        // An unknown id returns the literal "failed" instead of HTML.
        NodeInfo nodeInfo = getNodeInfo(divId);
        if (nodeInfo == null) {
            return "failed";
        }
        // The node is added before drawing, so drawNode treats it as expanded and appends its
        // children. checkDepth is false, so the output has no wrapping divs and can replace the
        // node's existing markup.
        mOpenedNodes.add(divId);
        StringBuffer result = new StringBuffer();
        if ("team".equals(mTreeType)) {
            // Team trees use the node's link, minus its first character, as the selected URL for
            // the redraw.
            String redirectUrl = nodeInfo.getLinkLocation().substring(1);
            drawNode(result, nodeInfo.getNodeId(), redirectUrl, false, false);
        } else {
            drawNode(result, nodeInfo.getNodeId(), mFolderPath, false, false);
        }
        return result.toString();
    }

    /**
     * Hide the children of the node corresponding to the given div id.
     *
     * @param nodeId a div id
     * @return html for the node whose children will be hiden
     */
    public String hideChildren(String nodeId) {
        // Collapses the node and every node below it, so a later expand shows the whole subtree
        // closed. Only the node's own row is drawn, with a plus toggle.
        NodeInfo nodeInfo = getNodeInfo(nodeId);
        removeNodeFromOpenedNodes(nodeId, nodeId);
        StringBuffer result = new StringBuffer();
        if ("team".equals(mTreeType)) {
            String redirectUrl = nodeInfo.getLinkLocation().substring(1);
            drawNode(result, nodeInfo.getNodeId(), redirectUrl, false, false);
        } else {
            drawNode(result, nodeId, mFolderPath, false, true);
        }
        return result.toString();
    }

    /**
     * un-expand the node and its children.
     *
     * @param nodeId                    the folder id of the node that needs to un-expand
     * @param selectedForUnexpandNodeId
     */
    private void removeNodeFromOpenedNodes(String nodeId, String selectedForUnexpandNodeId) {
        // Recurses through the children lists; a node with no list ends that branch.
        mOpenedNodes.remove(nodeId);

        List<String> children = mParentNodeIdToChildrenNodeIdsMap.get(nodeId);
        if (children == null) {
            return;
        }

        for (String childId : children) {
            removeNodeFromOpenedNodes(childId, selectedForUnexpandNodeId);
        }
    }

    /**
     * Returns ajax html for a given folder path according to if the node is
     * expanding the children (open children) or not.
     *
     * @param nodeInfo the NodeInfo of the node to get the html
     * @return the html of the node
     */
    protected String generateChildNode(NodeInfo nodeInfo) {
        // checkDepth is true, so the row comes with the depth-driven opening and closing divs.
        StringBuffer result = new StringBuffer();
        return generateNodeHtml(result, nodeInfo, true, false);
    }

    /**
     * Generates the HTML for the specified node.
     *
     * @param result     the StringBuffer to contain the generated HTML
     * @param nodeInfo   the NodeInfo of the node to generate
     * @param checkDepth true if the divs for the node's depth should be opened or closed; false otherwise
     * @param hide       unused
     * @return the HTML of the node
     */
    protected String generateNodeHtml(StringBuffer result, NodeInfo nodeInfo, boolean checkDepth, boolean hide) {
        // The expanded state chooses the toggle image, the client handler and, for folder trees,
        // the open or closed icon.
        boolean isExpanded = isNodeExpanded(nodeInfo);
        String cookieNameSuffix;
        // The suffix is passed to the client toggle functions. "docman" maps to "docf", "planning"
        // to "plan", "team" to "team" and any other type to "tree".
        switch (mTreeType) {
            case "docman":
                cookieNameSuffix = "docf";
                break;
            case "planning":
                cookieNameSuffix = "plan";
                break;
            case "team":
                cookieNameSuffix = "team";
                break;
            default:
                cookieNameSuffix = "tree";
                break;
        }
        // check for correct depth used later
        int lastDepth = mCurrentDepth;
        String parentNodeId = nodeInfo.getParentNodeId();

        if (isRootNode(nodeInfo)) {
            mCurrentDepth = 1;
        } else if (mDepthMap.containsKey(parentNodeId)) {
            mCurrentDepth = mDepthMap.get(parentNodeId) + 1;
        }
        mDepthMap.put(nodeInfo.getNodeId(), mCurrentDepth);
        int depth = mCurrentDepth;

        // close the divs of deeper levels, or open the children block of the parent
        if (checkDepth && depth <= lastDepth) {
            for (int i = 1; i <= (lastDepth - depth); i++) {
                result.append("</div>\n");
            }
        } else if (checkDepth && depth > lastDepth) {
            result.append("<div id=\"").append(NODE_PREFIX).append(parentNodeId).append(NODE_BLOCK_SUFFIX);
            result.append("\" style=\"display: block;\">");
        }
        // Each row is also wrapped in a "_tree_<id>_0" div. drawNode closes it after the children
        // are drawn.
        if (checkDepth) {
            result.append("<div id=\"").append(NODE_PREFIX).append(nodeInfo.getNodeId());
            result.append("_0").append("\" style=\"display: block;\">");
        }
        // create entry for name in child list

        result.append("<div id=\"").append(NODE_PREFIX).append(nodeInfo.getNodeId());
        // A link-based node navigates when any part of its row is clicked, and its class comes
        // from comparing links. A folder node's class comes from comparing paths.
        if (nodeInfo.getFolderPath() == null) {
            result.append("\" onclick=\"window.location=").append("'" + nodeInfo.getLinkLocation() + "'");
            result.append("\" class=\"").append(getClassForDiv(nodeInfo.getLinkLocation(), false)).append(isNodesHasContextualMenu ? "\" style=\"position: relative;\"" : "\"");
        } else {
            result.append("\" class=\"").append(getClassForDiv(nodeInfo.getFolderPath(), false)).append(isNodesHasContextualMenu ? "pull-left\" style=\"position: relative;\"" : "\"");
        }
        if ("team".equals(mTreeType)) {
            if(isNodesHasContextualMenu) {
                result.append("onmouseover=\"jQuery(this).addClass('highlight-contextual-menu')\"");
                result.append("onmouseout=\"jQuery(this).removeClass('highlight-contextual-menu')\"");
            }
        }
        result.append(">");
        // One indentation image for each ancestor level below the top.
        String[] treeLineSrcArray = getTreeLineSrcArray(nodeInfo);
        for (String src : treeLineSrcArray) {
            if (src.contains("white.png")) {
                result.append("<img alt=\"\" src=\"");
            } else {
                result.append("<img alt=\"\" src=\"");
            }
            result.append(src).append("\" class=\"Branch\"/>");
        }

        boolean isPfNode = false;
        if ("planning".equalsIgnoreCase(mTreeType)) {
            isPfNode = true;
        }
        // In planning trees every node is cast to PlanningFolderNodeInfo so its folder type can
        // choose the icons. For other trees the type passed is null.
        Map<String, String> iconOptions = getIconOptions(nodeInfo.getNodeOptions(), isPfNode, isPfNode ? ((PlanningFolderNodeInfo) nodeInfo).getPfType() : null);

        String onClick = "";
        String id = "";
        String redirectUrl = "";
        String src = "";

        // The client receives a redirect target. Folder nodes send their path, link nodes with a
        // non-empty link send the project path string, and other nodes send an empty string.
        if (nodeInfo.getFolderPath() == null && nodeInfo.getLinkLocation() != null) {
            if (!nodeInfo.getLinkLocation().equals("")) //for the TeamTree base Node - its LinkLocation will be an empty string and so would it cause error if we substitute it
            {
                redirectUrl = mProjectPath.getProjectPathString();
            }
        } else {
            redirectUrl = nodeInfo.getFolderPath().toStringFolderPath();
        }
        // A collapsed parent gets a plus image with an expandNode handler, and an expanded parent
        // gets a minus image with a hideChildren handler. Both get the id "_tree_<id>_image". A
        // leaf gets a blank image with no id and no handler.
        if (nodeInfo.isParent() && !isExpanded) {
            src = "/sf-images/pngs/" + getTreeStyle() + "plus.png";
            id = " id=\"" + NODE_PREFIX + nodeInfo.getNodeId() + IMAGE_SUFFIX + "\"";
            onClick = " onclick=\"expandNode('" + nodeInfo.getNodeId() + "', '" + getTreeId() + "', '" + redirectUrl
                    + "', '" + getTreeType() + "', " + getPersistOpening() + ", '" + cookieNameSuffix + "', event);\"";
        } else if (nodeInfo.isParent() && isExpanded) {
            src = "/sf-images/pngs/" + getTreeStyle() + "minus.png";
            id = " id=\"" + NODE_PREFIX + nodeInfo.getNodeId() + IMAGE_SUFFIX + "\"";
            onClick = " onclick=\"hideChildren('" + nodeInfo.getNodeId() + "', '" + getTreeId() + "', '" + redirectUrl
                    + "', '" + getTreeType() + "', " + getPersistOpening() + ", '" + cookieNameSuffix + "', event);\"";
        } else {
            src = "/sf-images/pngs/white.png";
        }


        // Only the plus and minus images get localized alt text.
        if (src.contains("plus.png")) {
            result.append("<img alt=\"" + getPlusText() + "\" src=\"");
        } else if (src.contains("minus.png")) {
            result.append("<img alt=\"" + getMinusText() + "\" src=\"");
        } else if (src.contains("white.png")) {
            result.append("<img alt=\"\" src=\"");
        } else {
            result.append("<img alt=\"\" src=\"");
        }

        result.append(src).append("\" ").append(id).append(onClick)
                .append("class=\"Branch\"/>");
        String nodeNameAttr = "";
        if (getNodeNameClass() != null) {
            nodeNameAttr = "class=\"" + getNodeNameClass() + "\"";
        }

        String iconImageSrc = "";
        String iconImageAlt = "";

        // The anchor gets the id "_tree_<id>_link" and points at the node's link.
        result.append("<a ").append(nodeNameAttr).append(" id=\"").append(NODE_PREFIX).append(nodeInfo.getNodeId()).append(LINK_SUFFIX).append("\" ");
        result.append(" target=\"_self\"");
        result.append("href=\"").append(nodeInfo.getLinkLocation()).append("\">");
        // Team nodes always show the team icon. Other nodes show the open icon only when they are
        // an expanded parent.
        if ("team".equals(mTreeType)) {
            iconImageAlt = getTeamText();
            iconImageSrc = iconOptions.get("teamIcon");
        } else {
            iconImageAlt = getFolderClosedText();
            if (nodeInfo.isParent() && isExpanded) {
                iconImageSrc = iconOptions.get("openIcon");
            } else {
                iconImageSrc = iconOptions.get("closedIcon");
            }
        }
        // The title is escaped for JavaScript and then for HTML, because it is placed inside
        // quoted arguments of the icons' onclick handlers. The visible title goes through
        // ResponseUtils.filter.
        String nodeTitle = Encoder.encodeHtml(StringEscapeUtils.escapeJavaScript(nodeInfo.getTitle()));
        result.append("<img alt=\"" + iconImageAlt + "\" id=\"").append(NODE_PREFIX).append(nodeInfo.getNodeId()).append(ICON_SUFFIX).append("\" ");
        result.append(" title=\"" + Encoder.encodeHtml(nodeInfo.getTitle()) + "\"").append("class=\"NodeIcon\" src=\"").append(iconImageSrc).append("\"/>&nbsp;");
        result.append(ResponseUtils.filter(nodeInfo.getTitle()));
        result.append("</a>");

        // Which icons appear: delete if the tree-wide permission is set, view members if the
        // session is logged in, and edit and create sub team according to the node's own flags.
        if (isNodesHasContextualMenu) {
            result.append("<div id=\"contextual_menu_" + nodeInfo.getNodeId() + "\" class=\"contextual-icon pull-right\">");
            if (mHasDeleteTeamPermission) {
                result.append(getDeleteTeamIcon(nodeInfo.getNodeId(), nodeTitle, nodeInfo.getParentNodeId()));
            }

            if (SessionManager.isLoggedIn(SfActionServlet.getRequest().getSession())) {
                result.append(getViewMembersIcon(nodeInfo.getNodeId(), nodeTitle));
            }
            if (mHasEditTeamPermission.get(nodeInfo.getNodeId())) {
                result.append(getEditTeamIcon(nodeInfo.getNodeId(), nodeTitle));
            }
            if (mHasCreateTeamPermission.get(nodeInfo.getNodeId())) {
                result.append(getCreateSubTeamIcon(nodeInfo.getNodeId(), false, nodeTitle));
            }
            result.append("</div><div style=\"clear: both;\"></div>");
        }

        // This closes only the row div. The wrapping divs are closed by drawNode or by the next
        // node's change in depth.
        result.append("</div>\n");
        return result.toString();
    }

    /**
     * The outer div stops the click from bubbling up to the row, so opening the members view does
     * not trigger the row's own onclick.
     */
    private StringBuffer getViewMembersIcon(String teamId, String teamTitle) {
        StringBuffer result = new StringBuffer();
        result.append("<div class=\"inline-display\" onclick=\" event.stopPropagation();\">");
        result.append("<div class=\"inline-display\" widgets-click-once widgets-click-once-type=\"modal\" tabindex=\"0\"");
        result.append("title=\"" + getViewTeamMembersText());
        result.append("\" onclick=\"viewTeamMembers(event,'" + teamId + "','" + teamTitle + "')\" >");
        result.append("<img alt=\"View Team Members\" src=\"/sf-images/icons/sidebar-viewTeam.png\"");
        result.append("class=\"CreateIcon viewTeamMembersIcon\"/ >");
        result.append("</div></div>");
        return result;
    }

    /**
     * isRootNode chooses the tooltip: the "create team" text for the lifted root header, the
     * "create sub team" text for ordinary rows.
     */
    private StringBuffer getCreateSubTeamIcon(String teamId, boolean isRootNode, String teamTitle) {
        StringBuffer result = new StringBuffer();
        result.append("<div class=\"inline-display\" widgets-click-once widgets-click-once-type=\"modal\" tabindex=\"0\" ");
        result.append("title=\"" + (isRootNode ? getCreateTeamText() : getCreateChildTeamText()) + "\" ");
        result.append("onclick=\"createSubTeam(event,'" + teamId + "' , '" + teamTitle + "')\" >");
        result.append("<img alt=\"create\" src=\"/sf-images/icons/sidebar-addTeam.png\"");
        result.append("class=\"CreateIcon\"/ >");
        result.append("</div>");
        return result;
    }

    private StringBuffer getEditTeamIcon(String teamId, String teamTitle) {
        StringBuffer result = new StringBuffer();
        result.append("<div class=\"inline-display\" widgets-click-once widgets-click-once-type=\"modal\" tabindex=\"0\" ");
        result.append("title=\"" + getEditTeamText());
        result.append("\" onclick=\"editTeam(event,'" + teamId + "','" + teamTitle + "')\">");
        result.append("<img alt=\"Edit Team\" src=\"/sf-images/icons/sidebar-editTeam.png\"");
        result.append("class=\"CreateIcon editTeamIcon\"/>");
        result.append("</div>");
        return result;
    }

    /**
     * For a top-level team whose parent is BaseNode, an empty parent id is passed to deleteTeam.
     */
    private StringBuffer getDeleteTeamIcon(String teamId, String teamTitle, String parentTeamId) {
        StringBuffer result = new StringBuffer();
        if (parentTeamId.equalsIgnoreCase(BASE_NODE_ID)) {
            parentTeamId = "";
        }
        result.append("<div class=\"inline-display\" widgets-click-once widgets-click-once-type=\"modal\" tabindex=\"0\" ");
        result.append("title=\"" + getDeleteTeamText());
        result.append("\" onclick=\"deleteTeam(event,'");
        result.append(teamId + "','" + mTeamDeleteConfirmText + "','" + parentTeamId + "')\"> ");
        result.append("<img alt=\"Delete Team\" src=\"/sf-images/icons/sidebar-deleteTeam.png\"");
        result.append("class=\"CreateIcon deleteTeamIcon\"/> ");
        result.append("</div>");
        return result;
    }

    /**
     * Draws the lifted root as a "_tree_BaseNode" div with an optional anchor but no toggle or
     * indentation. The depth goes back to 0, so the first top-level node, at depth 1, opens the
     * "_tree_BaseNode_" block. A null node appends nothing.
     */
    private void generateNoFoldingRootNodeHtml(StringBuffer result, NodeInfo nodeInfo) {
        mCurrentDepth = 0;
        if (nodeInfo != null) {
            String rootId = getBaseNodeId();
            Map<String, String> iconOptions = getIconOptions(nodeInfo.getNodeOptions(), false, null);
            boolean showRootAnchor = true;

            // A "noRootHighlight" option whose string value parses as true hides the anchor and
            // leaves the title as plain text.
            if (nodeInfo.getNodeOptions() != null) {
                String noRootHighlight = null;
                noRootHighlight = (String) nodeInfo.getNodeOptions().get("noRootHighlight");
                if (noRootHighlight != null && Boolean.valueOf(noRootHighlight).booleanValue()) {
                    showRootAnchor = false;
                }
            }

            String linkLocation = nodeInfo.getLinkLocation();
            // The separately drawn planning root leads to the planning folders of the trackers page, as
            // ViewPlanningFolderAction does for the root planning folder: the planning folders tab, whose
            // rootPf=true stops the redirect to the last visited planning folder (without the tab, the
            // trackers page would take the session's tab and redirect to the last visited tracker).
            if (mTreeType.equals("planning")) {
                linkLocation = nodeInfo.getLinkLocation() + "?selectedTab=planningFolders&amp;rootPf=true";
            }
            // Link-based roots get their class from the link. Folder roots are passed as root
            // nodes, so they get "RootNode" unless they are the selected folder.
            result.append("<div id=\"").append(NODE_PREFIX).append(rootId).append("\" class=\"");
            if (nodeInfo.getFolderPath() == null) {
                result.append(getClassForDiv(linkLocation, false));
            } else {
                result.append(getClassForDiv(nodeInfo.getFolderPath(), true));
            }
            if ("team".equals(mTreeType)) {
                if(isNodesHasContextualMenu) {
                    result.append("\" style=\"position:relative;\"");
                    result.append("\" onmouseover=\"jQuery(this).addClass('highlight-contextual-menu')");
                    result.append("\" onmouseout=\"jQuery(this).removeClass('highlight-contextual-menu')");
                }
            }
            result.append("\">");

            if (showRootAnchor) {
                result.append("<a ");
                result.append(" id=\"").append(NODE_PREFIX).append(nodeInfo.getNodeId()).append(LINK_SUFFIX).append("\" ");
                if (getNodeNameClass() != null) {
                    result.append("class=\"");
                    result.append(getNodeNameClass());
                    result.append("\"");
                }
                result.append(" target=\"_self\"");
                result.append(" href=\"");
                result.append(linkLocation);
                result.append("\">");
            }

            String nodeTitle = Encoder.encodeHtml(StringEscapeUtils.escapeJavaScript(nodeInfo.getTitle()));

            // Non-team roots show the closed folder icon; a team root shows only its title.
            if (!"team".equals(mTreeType)) {
                String iconImageAlt = getFolderClosedText();
                String iconImageSrc = iconOptions.get("closedIcon");
                result.append("<img alt=\"" + iconImageAlt + "\" id=\"").append(NODE_PREFIX).append(rootId).append(ICON_SUFFIX).append("\" ");
                result.append(" title=\"" + nodeTitle + "\"").append("class=\"RootNodeIcon\" src=\"").append(iconImageSrc).append("\"/>&nbsp;");
            }
            result.append(ResponseUtils.filter(nodeInfo.getTitle()));
            if (showRootAnchor) {
                result.append("</a>");
            }

            // The team root header offers only the create icon, with the top-level tooltip.
            if ("team".equals(mTreeType)) {
                if (isNodesHasContextualMenu) {
                    result.append("<div id=\"contextual_menu_" + nodeInfo.getNodeId() + "\" class=\"contextual-icon pull-right\">");
                    if (mHasCreateTeamPermission.get(nodeInfo.getNodeId())) {
                        result.append(getCreateSubTeamIcon(nodeInfo.getNodeId(), true, nodeTitle));
                    }
                    result.append("</div><div style=\"clear: both;\"></div>");
                }
            }

            result.append("</div>\n");
        }
    }

    /**
     * Add lines into the div if the node needs a line. The source array is
     * filled from the closest ancestor at the last position back to the most
     * distant one at the first position.
     *
     * @param nodeInfo the node that needs lines
     * @return the lines that the node needs
     */
    private String[] getTreeLineSrcArray(NodeInfo nodeInfo) {
        //  nodes on the first depth in the tree only have plus/minus sign
        String[] lastChildArray = new String[mCurrentDepth - 1];
        // The array has one slot for each depth level above 1, so a top-level node gets an empty
        // array. Slots are filled from the end while climbing ancestors from mParentNodeMap, until
        // BaseNode is reached or the array is full. Example: a depth-3 node N with parent P and
        // top-level grandparent G has size 2. Slot 1, for P, gets white.png, and slot 0, for G,
        // gets the nanotree white.gif when folding is enabled. mCurrentDepth must already hold N's
        // depth, which generateNodeHtml sets first.
        int currentPosition = lastChildArray.length - 1;
        NodeInfo lastNode = nodeInfo;
        while ((currentPosition >= 0) && (!lastNode.getParentNodeId().equals(getBaseNodeId()))) {
            String parentNodeId = lastNode.getParentNodeId();
            NodeInfo parentNode = mParentNodeMap.get(parentNodeId);
            String src = "/sf-images/pngs/white.png";
            if (currentPosition == 0 && isRootNode(parentNode) && !getDisableRootFolding()) {
                src = "/sf-images/nanotree/images/" + getTreeStyle() + "white.gif";
            }
            lastChildArray[currentPosition--] = src;
            lastNode = parentNode;
        }
        return lastChildArray;
    }

    /**
     * Get the class used to identify a div according to whether or not this is
     * the root folder and if this is the current folder.
     *
     * @param folderPath Folder path
     * @param isRootNode true if root node; false otherwise
     * @return the class used to identify a div for a node
     */
    private String getClassForDiv(FolderPath folderPath, boolean isRootNode) {
        // A path equal to the selected folder gives "RootNodeSelected", whether or not the node is
        // a root.
        if (folderPath.getFolderPathString().equals(mFolderPath.getFolderPathString())) {
            return "RootNodeSelected";
        } else if (isRootNode) {
            return "RootNode";
        } else {
            return "StaticTreeBranch TreeNode";
        }
    }

    private String getClassForDiv(String redirectUrl, boolean isRootNode) {
        // A link equal to the selected URL in mLinkLocation gives "RootNodeSelected". Otherwise
        // the class depends on isRootNode, as in the folder-path version.
        if (redirectUrl.equals(mLinkLocation)) {
            return "RootNodeSelected";
        } else if (isRootNode) {
            return "RootNode";
        } else {
            return "StaticTreeBranch TreeNode";
        }
    }

    /**
     * Generates the HTML for the root node.
     *
     * @param nodeInfo the NodeInfo of the root node to generate
     * @return the HTML of the root node
     */
    protected String generateRootNode(NodeInfo nodeInfo) {
        // With root folding disabled, the root is drawn as the fixed header; otherwise it is drawn
        // like any other row.
        StringBuffer result = new StringBuffer();
        if (getDisableRootFolding()) {
            generateNoFoldingRootNodeHtml(result, nodeInfo);
        } else {
            generateNodeHtml(result, nodeInfo, true, false);
        }
        return result.toString();
    }


    /**
     * Starts from a copy of the node's options. An "inactiveNode" key replaces both icons with
     * inactive ones and returns early. Otherwise team trees add the team icon. Planning Release
     * and Iteration folders use their own icon for both states, other planning types use the
     * closed icon for both, and other trees use distinct open and closed icons. pfType is read
     * only when isPfNode is true.
     */
    private Map<String, String> getIconOptions(Map optionsMap, boolean isPfNode, EnumPlanningFolderType pfType) {
        Map<String, String> iconOptions = new HashMap<>();
        if (optionsMap != null) {
            iconOptions.putAll(optionsMap);
            if (optionsMap.containsKey("inactiveNode")) {
                if (isPfNode) {
                    switch (pfType) {
                        case Release:
                            iconOptions.put("openIcon", getInactiveReleaseIcon());
                            iconOptions.put("closedIcon", getInactiveReleaseIcon());
                            break;
                        case Iteration:
                            iconOptions.put("openIcon", getInactiveIterationIcon());
                            iconOptions.put("closedIcon", getInactiveIterationIcon());
                            break;
                        default:
                            iconOptions.put("openIcon", getInactiveClosedIcon());
                            iconOptions.put("closedIcon", getInactiveClosedIcon());
                            break;
                    }
                } else {
                    iconOptions.put("openIcon", getInactiveOpenIcon());
                    iconOptions.put("closedIcon", getInactiveClosedIcon());
                }
                return iconOptions;
            }
        }
        if ("team".equals(mTreeType)) {
            iconOptions.put("teamIcon", getTeamIcon());
        }
        if (isPfNode) {
            switch (pfType) {
                case Release:
                    iconOptions.put("openIcon", getReleaseIcon());
                    iconOptions.put("closedIcon", getReleaseIcon());
                    break;
                case Iteration:
                    iconOptions.put("openIcon", getIterationIcon());
                    iconOptions.put("closedIcon", getIterationIcon());
                    break;
                default:
                    iconOptions.put("openIcon", getDefaultClosedIcon());
                    iconOptions.put("closedIcon", getDefaultClosedIcon());
                    break;
            }

        } else {
            iconOptions.put("openIcon", getDefaultOpenIcon());
            iconOptions.put("closedIcon", getDefaultClosedIcon());
        }
        return iconOptions;
    }


    protected String getBaseNodeId() {
        return BASE_NODE_ID;
    }

    /**
     * @see AbstractAllTree#getImports()
     */
    protected String[] getImports() {
        return REQUIRED_IMPORT;
    }

    /**
     * @see com.jalvinex.sf.client.util.AbstractAllTree#getTreeCommand()
     */
    protected String getTreeCommand() {
        return "";
    }


    protected void setTreeId(String treeId) {
        mTreeId = treeId;
    }

    public String getTreeId() {
        return mTreeId;
    }

    public String getLastNodeText() {
        return mLastNodeText;
    }

    public void setLastNodeText(String lastNodeText) {
        this.mLastNodeText = lastNodeText;
    }

    public String getPlusText() {
        return mPlusText;
    }

    public void setPlusText(String plusText) {
        this.mPlusText = plusText;
    }

    public String getFolderClosedText() {
        return mFolderClosedText;
    }

    public String getTeamText() {
        return mTeamText;
    }

    public void setFolderClosedText(String folderClosed) {
        this.mFolderClosedText = folderClosed;
    }

    public String getMinusText() {
        return mMinusText;
    }

    public void setMinusText(String minusText) {
        this.mMinusText = minusText;
    }

    public String getLineText() {
        return mLineText;
    }

    public void setLineText(String lineText) {
        this.mLineText = lineText;
    }

    public void setDeleteTeamConfirmText(String deleteConfirmText) {
        mTeamDeleteConfirmText = deleteConfirmText;
    }

    protected void setDisableRootFolding(boolean disableRootFolding) {
        mDisableRootFolding = disableRootFolding;
    }

    public boolean getDisableRootFolding() {
        return mDisableRootFolding;
    }

    protected void setPersistOpening(boolean persistOpening) {
        mPersistOpening = persistOpening;
    }

    public boolean getPersistOpening() {
        return mPersistOpening;
    }

    protected void setTreeType(String treeType) {
        mTreeType = treeType;
    }

    public String getTreeType() {
        return mTreeType;
    }

    /**
     * Returns the opening div of the tree container.
     *
     * @return the start block
     */
    protected String getStartBlock() {
        // Opens the "_treeContainer" div with class ObjectTree.
        StringBuffer startBlock = new StringBuffer();
        startBlock.append("<div id=\"").append(CONTAINER_ID).append("\" class=\"ObjectTree\">");
        return startBlock.toString();
    }

    /**
     * Returns the closing divs of the tree.
     *
     * @return the end block
     */
    protected String getEndBlock() {
        // Closes one div for each depth level above 1, between two other closing divs. Example:
        // mCurrentDepth 3 gives "</div>", then 2 "</div>\n", then "</div>".
        StringBuffer result = new StringBuffer();
        result.append("</div>");

        for (int i = mCurrentDepth; i > 1; i--) {
            result.append("</div>\n");
        }

        result.append("</div>");
        return result.toString();
    }

    /**
     * get all opened node ids
     *
     * @return the opened node ids joined by '&'
     */
    public String getExpandedNodes() {
        // Joins the opened ids with "&" and returns an empty string when there are none. Example:
        // {a, b} gives "a&b" or "b&a", depending on HashSet order.
        String expandedNodes = "";
        int i = 0;
        for (String openedNode : mOpenedNodes) {
            if (i == 0) {
                expandedNodes = openedNode;
            } else {
                expandedNodes = expandedNodes + "&" + openedNode;
            }
            i++;
        }
        return expandedNodes;
    }


    /**
     * Pre-order walk. A node's child count is reset to the real size of its list, and buildNode
     * runs before the children are visited, so each parent is already in mParentNodeMap when its
     * children look it up.
     */
    private void addNodes(String parentNode, Map<String, List<String>> nodeMap) {
        NodeInfo nodeInfo = mNodeInfoMap.get(parentNode);
        if (nodeInfo != null) {
            List<String> children = nodeMap.get(parentNode);
            if (children != null) {
                nodeInfo.setChildCount(children.size());
            }
            buildNode(nodeInfo);

            if (children != null) {
                for (String childId : children) {
                    addNodes(childId, nodeMap);
                }
            }
        }
    }

    /**
     * Depends only on the opened set, not on whether the node has children.
     */
    private boolean isNodeExpanded(NodeInfo nodeInfo) {
        return (mOpenedNodes.contains(nodeInfo.getNodeId()));
    }


    /**
     * Draws the row, then the children when the node is open, then closes the "_0" wrapper when
     * checkDepth is set. Every node built from a row has a non-null children list.
     */
    private void drawNode(StringBuffer result, String currentNodeId, FolderPath selectedFolderPath, boolean checkDepth,
                          boolean hide) {
        NodeInfo nodeInfo = mNodeInfoMap.get(currentNodeId);
        List<String> children = mParentNodeIdToChildrenNodeIdsMap.get(currentNodeId);

        generateNodeHtml(result, nodeInfo, checkDepth, hide);
        if (isNodeExpanded(nodeInfo)) {
            drawNodeList(result, children, selectedFolderPath, true);
        }

        if (checkDepth) {
            result.append("</div>\n");
        }
    }

    /**
     * The URL-selection version of drawNode, with the same steps.
     */
    private void drawNode(StringBuffer result, String currentNodeId, String selectedNodeRedirectUrl, boolean checkDepth,
                          boolean hide) {
        NodeInfo nodeInfo = mNodeInfoMap.get(currentNodeId);
        List<String> children = mParentNodeIdToChildrenNodeIdsMap.get(currentNodeId);

        generateNodeHtml(result, nodeInfo, checkDepth, hide);
        if (isNodeExpanded(nodeInfo)) {
            drawNodeList(result, children, selectedNodeRedirectUrl, true);
        }

        if (checkDepth) {
            result.append("</div>\n");
        }
    }

    /**
     * True for top-level nodes, because the build methods reparent them to BaseNode.
     */
    private boolean isRootNode(NodeInfo nodeInfo) {
        return getBaseNodeId().equals(nodeInfo.getParentNodeId());
    }

    /**
     * Any node whose path string occurs anywhere inside the selected path, and is not the selected
     * path itself, is opened. Example: selected "x/y/z" opens a node with path "x/y" but not
     * "x/y/z". Output goes into a buffer that is appended to result every 1000 nodes and once at
     * the end. Each node here needs a FolderPath.
     */
    private void drawNodeList(StringBuffer result, List<String> nodeIdList, FolderPath selectedFolderPath,
                              boolean checkDepth) {
        int counter = 0;
        StringBuffer tmpResult = new StringBuffer();
        for (String nodeId : nodeIdList) {
            NodeInfo nodeInfo = mNodeInfoMap.get(nodeId);
            String nodeFolderPathString = nodeInfo.getFolderPath().getFolderPathString();

            boolean isSelected = selectedFolderPath.getFolderPathString().equals(nodeFolderPathString);
            boolean isExpanded = (selectedFolderPath.getFolderPathString().indexOf(nodeFolderPathString) != -1);
            if (isExpanded && !isSelected) {
                mOpenedNodes.add(nodeInfo.getNodeId());
            }
            drawNode(tmpResult, nodeId, selectedFolderPath, checkDepth, false);

            // flush the buffered html every 1000 nodes
            counter++;
            if (counter % 1000 == 0) {
                result.append(tmpResult);
                tmpResult.setLength(0);
            }
        }
        result.append(tmpResult);
        tmpResult = null;
    }

    /**
     * Matches nodes by their link instead of their path: a node opens when its link occurs inside
     * the selected URL and is not equal to it.
     */
    private void drawNodeList(StringBuffer result, List<String> nodeIdList, String selectedNodeRedirectUrl,
                              boolean checkDepth) {
        int counter = 0;
        StringBuffer tmpResult = new StringBuffer();
        for (String nodeId : nodeIdList) {
            NodeInfo nodeInfo = mNodeInfoMap.get(nodeId);
            String nodeRedirectUrl = nodeInfo.getLinkLocation();

            boolean isSelected = selectedNodeRedirectUrl.equals(nodeRedirectUrl);
            boolean isExpanded = (selectedNodeRedirectUrl.indexOf(nodeRedirectUrl) != -1);
            if (isExpanded && !isSelected) {
                mOpenedNodes.add(nodeInfo.getNodeId());
            }
            drawNode(tmpResult, nodeId, selectedNodeRedirectUrl, checkDepth, false);

            // flush the buffered html every 1000 nodes
            counter++;
            if (counter % 1000 == 0) {
                result.append(tmpResult);
                tmpResult.setLength(0);
            }
        }
        result.append(tmpResult);
        tmpResult = null;
    }

    /**
     * Opens every ancestor of the selected node, climbing until it reaches BaseNode; the node
     * itself stays as it was. An unknown id does nothing. Each ancestor must be in the node map. A
     * lifted root is never reached, because its children now point to BaseNode.
     */
    public void openSelectedNode(String selectedNode) {
        String parentId = null;
        if (mNodeInfoMap.get(selectedNode) != null) {
            NodeInfo parentNode = mNodeInfoMap.get(selectedNode);
            parentId = parentNode.getParentNodeId();
            while (!parentId.equals(BASE_NODE_ID)) {
                NodeInfo parentInfo = mNodeInfoMap.get(parentId);
                mOpenedNodes.add(parentInfo.getNodeId());
                parentId = parentInfo.getParentNodeId();
            }
        }
    }


    /**
     * Registers a node that has children, then counts the node against its parent. When the
     * running count equals the parent's child count, the node is marked last. This works only
     * because addNodes visits parents first and in the order of their lists.
     */
    private void buildNode(NodeInfo nodeInfo) {
        String parentNodeId = nodeInfo.getParentNodeId();

        if (nodeInfo.isParent()) {
            if (!mParentNodeMap.containsKey(nodeInfo.getNodeId())) {
                mParentNodeMap.put(nodeInfo.getNodeId(), nodeInfo);
            }
        }

        Integer childCount = mChildCountMap.get(parentNodeId);
        if (childCount == null) {
            childCount = 1;
        } else {
            childCount++;
        }
        mChildCountMap.put(parentNodeId, childCount);

        NodeInfo parentNode = mParentNodeMap.get(parentNodeId);
        if (parentNode != null) {
            if (nodeInfo.isParent()) {
                if (childCount.intValue() == parentNode.getChildCount()) {
                    nodeInfo.setIsLastChild(true);
                }
            } else {
                if (childCount.intValue() == parentNode.getChildCount()) {
                    nodeInfo.setIsLastChild(true);
                }
            }
        }
    }

    /**
     * mDisabledRootFoldingRootNode is non-null only after a build that lifted a single root, so
     * this must follow such a build.
     */
    public void overrideLinkForDisabledRootFoldingNode(String linkLocation) {
        mDisabledRootFoldingRootNode.setLinkLocation(linkLocation);
    }

    /**
     * Returns the live map, filled only for planning and team trees.
     */
    public Map<String, Integer> getTreeNodeSequence() {
        return mTreeNodeSequence;
    }


    /**
     * Tooltip texts for the team icons. The constructor sets them from the teams bundle.
     */
    public String getCreateTeamText() {
        return mCreateTeamText;
    }

    public void setCreateTeamText(String createTeamText) {
        mCreateTeamText = createTeamText;
    }

    public String getCreateChildTeamText() {
        return mCreateChildTeamText;
    }

    public void setCreateChildTeamText(String createChildTeamText) {
        mCreateChildTeamText = createChildTeamText;
    }

    public String getEditTeamText() {
        return mEditTeamText;
    }

    public void setEditTeamText(String editTeamText) {
        mEditTeamText = editTeamText;
    }

    public String getDeleteTeamText() {
        return mDeleteTeamText;
    }

    public void setDeleteTeamText(String deleteTeamText) {
        mDeleteTeamText = deleteTeamText;
    }

    public String getViewTeamMembersText() {
        return mViewTeamMembersText;
    }

    public void setViewTeamMembersText(String viewTeamMembersText) {
        mViewTeamMembersText = viewTeamMembersText;
    }
}
