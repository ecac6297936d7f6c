package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class defines the common functionality for tree generation.
 */

public abstract class AbstractTree extends AbstractAllTree {

    public AbstractTree(ProjectPath projectPath, FolderPath folderPath) {
        super(projectPath, folderPath);
    }

    /**
     * Return the javascript or HTML required to display a tree.
     * 
     * @param treeHelper
     *            an object containing general information about the tree.
     * @param nodeList
     *            a DataList containing the contents of the tree.
     * @param rootLink
     *            the link for the root node of the tree
     * @param rootFolderPath
     *            the folder path for the root node of the tree.
     * @param rootId
     *            the guid for the root node of the tree
     * @param rootTitle
     *            the title for the root node of the tree
     * @param rootValue
     *            the value from the icon map column, which indicates which icon will be used for the root node
     * @param nodeAction
     *            the linkAction used in all of the nodes created from the data list
     * @param queryString
     *            This query string will be appended to the link of each tree node. If this is null, then no query
     *            string will be included.
     * @param noRootHighlight
     *            if true, the root of this tree should not be highlighted
     * @return the javascript or HTML required to display a tree.
     */
    public final String getTreeJavascript(TreeDescriptor treeHelper, DataList nodeList, String rootLink, FolderPath rootFolderPath,
            String rootId, String rootTitle, String rootValue, String nodeAction, String queryString, boolean noRootHighlight)
    {
        // Defaults recursive to true and addIdToQueryParam to false.
        return getTreeJavascript(treeHelper, nodeList, rootLink, rootFolderPath, rootId, rootTitle, rootValue,
                nodeAction, queryString, noRootHighlight, true, false);
    }

    /**
     * Return the javascript or HTML required to display a tree.
     * 
     * @param treeHelper
     *            an object containing general information about the tree.
     * @param nodeList
     *            a DataList containing the contents of the tree.
     * @param rootLink
     *            the link for the root node of the tree
     * @param rootFolderPath
     *            the folder path for the root node of the tree.
     * @param rootId
     *            the guid for the root node of the tree
     * @param rootTitle
     *            the title for the root node of the tree
     * @param rootValue
     *            the value from the icon map column, which indicates which icon will be used for the root node
     * @param nodeAction
     *            the linkAction used in all of the nodes created from the data list
     * @param queryString
     *            This query string will be appended to the link of each tree node. If this is null, then no query
     *            string will be included.
     * @param noRootHighlight
     *            if true, the root of this tree should not be highlighted
     * @param addIdToQueryParam
     *            if to add the id of the node to query param
     * @return the javascript or HTML required to display a tree.
     */
    public String getTreeJavascript(TreeDescriptor treeHelper, DataList nodeList, String rootLink, FolderPath rootFolderPath,
            String rootId, String rootTitle, String rootValue, String nodeAction, String queryString,
            boolean noRootHighlight, boolean recursive, boolean addIdToQueryParam)
    {
        // The tree id is set before any markup is produced.
        setTreeId(treeHelper.getTreeId());
        if (queryString != null) {
            // This query string goes on the root link only. Row links get their own copy below.
            rootLink += "?" + queryString;
        }
        StringBuffer result = new StringBuffer(getContentBlock());
        result.append("\n");
        prepareImports(result);
        result.append(getStartBlock());
        // A javascript tree gets its nodes inside a script block.
        if (isJavascriptTree()) {
            result.append("<script type=\"text/javascript\">\n");
        }
        // On failure the partly built buffer is discarded along with the exception.
        if (!treeHelper.isValid()) {
            throw new SfSystemException();
        }
        validate(nodeList, treeHelper);
        Map nodeMap = new LinkedHashMap();
        // The constructor's paths are the defaults for every row. A project or folder path column,
        // when configured, replaces them row by row.
        String projectPathString = "";
        String folderPathString = "";
        if (mProjectPath != null) {
            projectPathString = mProjectPath.getProjectPathString();
        }
        if (mFolderPath != null) {
            folderPathString = mFolderPath.getFolderPathString();
        }
        // Populate the root node
        String baseNodeId = getBaseNodeId();
        // The base entry always exists, which findRootNodes depends on.
        ArrayList nodeChildren = new ArrayList();
        nodeMap.put(baseNodeId, nodeChildren);
        // A root is added only if both id and title are given. Its parent is null, so it is drawn
        // with root markup.
        if ((rootId != null) && (rootTitle != null)) {
            String value = "";
            if (treeHelper.hasCustomIcons()) {
                value = rootValue;
            }
            mNodeInfoMap.put(rootId, new NodeInfo(null, rootId, rootTitle, rootLink, rootFolderPath, getNodeOptions(
                    treeHelper, value, noRootHighlight, true)));
            nodeChildren.add(rootId);
        }
        // Populate the rest of the tree
        DataListIterator listIterator = nodeList.getListIterator();
        while (listIterator.next()) {
            String nodeId = getIdFromList(listIterator, treeHelper.getIdColumn());
            String parentId = getIdFromList(listIterator, treeHelper.getParentColumn());
            String title = (String)listIterator.getColumnData(treeHelper.getTitleColumn());
            if (treeHelper.getProjectPathColumn() != null) {
                projectPathString = (String)listIterator.getColumnData(treeHelper.getProjectPathColumn());
            }
            if (treeHelper.getFolderPathColumn() != null) {
                folderPathString = (String)listIterator.getColumnData(treeHelper.getFolderPathColumn());
            }
            String value = "";
            if (treeHelper.hasCustomIcons()) {
                value = (String)listIterator.getColumnData(treeHelper.getIconMapColumn());
            }
            // Each node gets a child list, possibly empty. An earlier list is kept when the node
            // already appeared as some row's parent.
            if (nodeMap.get(nodeId) == null) {
                nodeMap.put(nodeId, new ArrayList());
            }
            // A parent may be read after its children, so its list is created on first mention.
            ArrayList children = (ArrayList)nodeMap.get(parentId);
            if (children == null) {
                children = new ArrayList();
                nodeMap.put(parentId, children);
            }
            children.add(nodeId);
            FolderPath folderPath = new FolderPath(projectPathString, folderPathString);
            String linkLocation;
            // With nodeAction "/go", queryString "a=1" and nodeId "n5", addIdToQueryParam gives
            // "/go?a=1&cat=n5". Otherwise the link is "/go/" plus the folder path string plus
            // "?a=1". With addIdToQueryParam and a null query string, the link is just "/go".
            if (addIdToQueryParam) {
                linkLocation = nodeAction;
            } else {
                linkLocation = nodeAction + "/" + folderPath.getPathString();
            }
            if (queryString != null && addIdToQueryParam) {
                linkLocation = linkLocation + "?" + queryString + "&cat=" + nodeId;
            } else {
                if (queryString != null) {
                    linkLocation += "?" + queryString;
                }
            }
            // A repeated nodeId replaces the earlier NodeInfo and is appended to its parent's list
            // again.
            mNodeInfoMap.put(nodeId, new NodeInfo(parentId, nodeId, title, linkLocation, folderPath, getNodeOptions(
                    treeHelper, value, noRootHighlight, true)));
            NodeInfo parentNode = mNodeInfoMap.get(parentId);
            if (parentNode != null) {
                parentNode.incrementChildCount();
            }
        }
        // Children whose parent never appeared as a row are moved under the base node here.
        findRootNodes(nodeMap, mInactiveNodes);
        result.append(getPrerequisites());
        result.append("\n");
        // A single top-level node is drawn as the root itself. It takes the base node id and
        // rootLink, while its original id still keys nodeMap for the walk.
        if (nodeChildren.size() == 1) {
            String rootNodeId = (String)nodeChildren.get(0);
            NodeInfo nodeInfo = mNodeInfoMap.get(rootNodeId);
            nodeInfo.setParentNodeId(null);
            nodeInfo.setRootNodeId(rootNodeId);
            nodeInfo.setNodeId(baseNodeId);
            nodeInfo.setLinkLocation(rootLink);
            addNodes(result, rootNodeId, nodeMap);
        } else {
            // The base node normally has no NodeInfo, so only its children are drawn. Each is
            // drawn as a child unless its parent id is null.
            addNodes(result, baseNodeId, nodeMap);
        }
        result.append("\n<!-- Draw the tree -->\n");
        if (isJavascriptTree()) {
            result.append(getTreeCommand());
            result.append("</script>");
        }
        result.append(getEndBlock());
        return result.toString();
    }

    /**
     * Subclasses returning false get neither the script wrapper nor the tree command.
     */
    protected boolean isJavascriptTree() {
        return true;
    }

    /**
     * Depth-first, parent before children. A node without NodeInfo draws nothing, but its children
     * are still walked. Ids listed twice are drawn twice, and a cycle never ends.
     */
    private void addNodes(StringBuffer result, String parentNode, Map nodeMap) {
        NodeInfo nodeInfo = mNodeInfoMap.get(parentNode);
        ArrayList children = (ArrayList)nodeMap.get(parentNode);

        if (children != null && nodeInfo != null) {
            nodeInfo.setChildCount(children.size());
        }
        if (nodeInfo != null) {
            if (nodeInfo.getParentNodeId() == null) {
                result.append(generateRootNode(nodeInfo));
            } else {
                result.append(generateChildNode(nodeInfo));
            }
        }
        if ((children != null) && (children.size() > 0)) {
            for (int i = 0; i < children.size(); i++) {
                String childId = (String)children.get(i);
                addNodes(result, childId, nodeMap);
            }
        }
    }

    /**
     * Adds a script tag for each import of the subclass.
     */
    @Override
    protected void prepareImports(StringBuffer result) {
        String[] imports = getImports();
        for (int i = 0; i < imports.length; i++) {
            String scriptName = imports[i];
            result.append("<script type=\"text/javascript\" src=\"");
            result.append(scriptName);
            result.append("\"></script>\n");
        }
    }

}
