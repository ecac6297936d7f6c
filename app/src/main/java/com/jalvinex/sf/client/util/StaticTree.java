package com.jalvinex.sf.client.util;

import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.ResponseUtils;

/**
 * HTML based page wide tree generation util. The control is for static pages only.
 */
public class StaticTree extends AbstractTree {
    /**
     * IDs for the node containers. These values are shared with the tree scripts.
     */
    private static final String CONTAINER_ID = "_treeContainer";
    /**
     * Element ids are the prefix, the node id and a suffix. Node "abc" gives "_tree_abc", its
     * child block "_tree_abc_", its toggle image "_tree_abc_image", its icon "_tree_abc_icon" and
     * its link "_tree_abc_link".
     */
    private static final String NODE_PREFIX = "_tree_";
    private static final String NODE_BLOCK_SUFFIX = "_";
    private static final String IMAGE_SUFFIX = "_image";
    private static final String ICON_SUFFIX = "_icon";
    private static final String LINK_SUFFIX = "_link";
    private static final String BASE_NODE_ID = "BaseNode";

    private String mRootNodeId = null;

    /**
     * Maps a parent block id to that parent's own depth; BASE_NODE_ID is 0.
     */
    private Map mDepthMap = new HashMap();
    /**
     * Maps a parent block id to the number of its children emitted so far.
     */
    private Map mChildCountMap = new HashMap();
    /**
     * Maps a parent node id to its NodeInfo; BASE_NODE_ID maps to the root.
     */
    private Map mParentNodeMap = new HashMap();
    /**
     * Depth of the last emitted node, which is also the count of open block divs.
     */
    private int mCurrentDepth = 0;

    public static final String[] REQUIRED_IMPORT = new String[] {};

    private String mLastNodeText = "L-Connector";
    private String mPlusText = "Plus";
    private String mFolderClosedText = "Closed Folder";
    private String mLineText = "Line-Connector";

    private FolderPath mCurrentFolderPath;

    private Set mOpenNodes = new HashSet();
    private AbstractAllTree.NodeInfo mCurrentNode = null;

    /**
     * Constructor with only a generic project path.
     */
    public StaticTree(HttpServletRequest request, ProjectPath projectPath) {
        super(projectPath, null);
        // Compared against every child's folder path to decide which nodes start open and which
        // one is current.
        mCurrentFolderPath = RequestUtil.getFolderPath(request);
        // Alt texts are looked up per request from message bundles.
        setLastNodeText(MessageUtil.renderString(request, "sfmain", "img.lastNode.text"));
        setPlusText(MessageUtil.renderString(request, "sfmain", "img.plus.text"));
        setFolderClosedText(MessageUtil.renderString(request, "sfmain", "icon.closedFolder.text"));
        setLineText(MessageUtil.renderString(request, "tracker", "img.line.text"));
    }

    @Override
    protected boolean isJavascriptTree() {
        return false;
    }

    /*
     * The static tree has no separate content block.
     */
    @Override
    protected String getContentBlock() {
        return "";
    }

    @Override
    protected String generateChildNode(AbstractAllTree.NodeInfo nodeInfo) {
        // Children must arrive depth-first, each right after its parent. mCurrentDepth then holds
        // the previous node's depth, which is also the number of block divs still open, and the
        // markup below relies on that.
        int lastDepth = mCurrentDepth;
        String parentNodeId = nodeInfo.getParentNodeId();
        // The root's markup uses BASE_NODE_ID in place of its own id, so its children are counted
        // and nested under that id.
        if (mRootNodeId.equals(parentNodeId)) {
            parentNodeId = BASE_NODE_ID;
        }
        // Only parent nodes are registered, and the first occurrence is kept. Later children and
        // getLastChildArray look up ancestors here.
        if (nodeInfo.isParent() && !mParentNodeMap.containsKey(nodeInfo.getNodeId())) {
            mParentNodeMap.put(nodeInfo.getNodeId(), nodeInfo);
        }
        Integer childCount = (Integer) mChildCountMap.get(parentNodeId);
        if (childCount == null) {
            childCount = new Integer(1);
        } else {
            childCount = new Integer(childCount.intValue() + 1);
        }
        mChildCountMap.put(parentNodeId, childCount);
        AbstractAllTree.NodeInfo parentNode = (AbstractAllTree.NodeInfo) mParentNodeMap.get(parentNodeId);
        // A parent's first child records the parent's own depth, which is the previous node's
        // depth; later siblings reuse it. Example: the root is 0 and its children 1, so a first
        // grandchild records its parent at 1 and lands at 2.
        if (mDepthMap.containsKey(parentNodeId)) {
            mCurrentDepth = ((Integer) mDepthMap.get(parentNodeId)).intValue() + 1;
        } else {
            mDepthMap.put(parentNodeId, new Integer(mCurrentDepth));
            mCurrentDepth++;
        }
        int depth = mCurrentDepth;
        StringBuffer result = new StringBuffer();
        // When depth drops, one div closes per level left, so going from 3 back to 1 closes two
        // blocks. In depth-first order a rise is only ever one level, so a single hidden child
        // block is opened for the parent.
        if (depth < lastDepth) {
            for (int i = 0; i < (lastDepth - depth); i++) {
                result.append("</div>\n");
            }
        } else if (depth > lastDepth) {
            result.append("<div id=\"");
            result.append(NODE_PREFIX);
            result.append(parentNodeId);
            result.append(NODE_BLOCK_SUFFIX);
            result.append("\" style=\"display: none;\">\n");
        }
        // Print out our current node info appended with a new line
        result.append("<div id='");
        result.append(NODE_PREFIX);
        result.append(nodeInfo.getNodeId());
        result.append("' class='StaticTreeBranch TreeNode'>");

        // Add last child tags by depth
        boolean[] lastChildArray = getLastChildArray(nodeInfo);
        // Writes one spacer image per level below the first, so a node at depth 3 gets two. Every
        // flag yields the same image.
        for (int i = 0; i < lastChildArray.length; i++) {
            String src = "/sf-images/pngs/white.png";
            result.append("<img alt=\"\" src=\"");
            result.append(src);
            result.append("\" class=\"Branch\"/>");
        }

        Map iconOptions = getIconOptions(nodeInfo.getNodeOptions());
        String onClick = "";
        String id = "";
        String src = "";

        if (nodeInfo.isParent()) {
            // childCount is this node's 1-based position among the siblings emitted so far. With a
            // parent reporting 3 children, the third is flagged last. The parent must already be
            // in mParentNodeMap, so it must have been emitted before this node.
            if (childCount.intValue() == parentNode.getChildCount()) {
                nodeInfo.setIsLastChild(true);
            }
            src = "/sf-images/pngs/" + getTreeStyle() + "plus.png";
            // Build javascript to handle the on click action for the plus / minus icon.
            id = (" id=\"" + NODE_PREFIX + nodeInfo.getNodeId() + IMAGE_SUFFIX + "\"");
            // Passes the raw parent id here, not the BASE_NODE_ID substitute used for the block
            // div.
            onClick = " onclick=\"toggleVisibility('" + nodeInfo.getNodeId() + "', '" + nodeInfo.getParentNodeId() + "', '"
                    + iconOptions.get("openIcon") + "');\"";
        } else {
            src = "/sf-images/pngs/white.png";
        }
        // Only parent nodes get the plus image and, with it, the localized alt text. Leaf spacers
        // keep an empty alt.
        if (src.contains("plus.png")) {
            result.append("<img alt=\"" + getPlusText() + "\" src=\"");
        } else {
            result.append("<img alt=\"\" src=\"");
        }
        result.append(src);
        result.append("\" ");

        result.append(id);
        result.append(onClick);
        result.append("class=\"Branch\"/>");
        // Check this node against the current object id - if it is a sub object of the 'current
        // object' we also need to open this node so we don't have to hunt for the current object
        // location in the tree.
        if (nodeInfo.getFolderPath().isSubFolder(mCurrentFolderPath)) {
            // mOpenNodes is a HashSet, so the openChildren calls in getEndBlock come in no
            // particular tree order.
            mOpenNodes.add(nodeInfo);
        }
        // mCurrentFolderPath must be non-null here. If several nodes match, the last one emitted
        // wins.
        if (mCurrentFolderPath.equals(nodeInfo.getFolderPath())) {
            mCurrentNode = nodeInfo;
        }
        // Node link with its icon and title
        String nodeNameAttr = "";
        if (getNodeNameClass() != null) {
            nodeNameAttr = "class=\"" + getNodeNameClass() + "\"";
        }
        result.append("<a ").append(nodeNameAttr).append(" id=\"").append(NODE_PREFIX).append(nodeInfo.getNodeId()).append(
                LINK_SUFFIX).append("\" ");
        result.append(" target=\"_self\"");
        // The link is attribute-encoded and the title is filtered through ResponseUtils, since
        // both end up inside HTML markup.
        result.append("href=\"").append(Encoder.encodeHtmlAttribute(nodeInfo.getLinkLocation())).append("\">");
        result.append("<img alt=\"" + getFolderClosedText() + "\" id=\"");
        result.append(NODE_PREFIX).append(nodeInfo.getNodeId()).append(ICON_SUFFIX).append("\" ");
        result.append("class=\"NodeIcon\" src=\"");
        result.append(iconOptions.get("closedIcon")).append("\"/>&nbsp;");
        result.append(ResponseUtils.filter(nodeInfo.getTitle()));
        result.append("</a>");
        result.append("</div>\n");
        return result.toString();
    }

    /**
     * Retrieves an array with the last child flags of the ancestors of the node.
     */
    private boolean[] getLastChildArray(AbstractAllTree.NodeInfo nodeInfo) {
        // The length is the depth minus one, so children of the root get an empty array. It is
        // filled from the end, nearest ancestor last, and stops at the root or after length steps.
        boolean[] lastChildArray = new boolean[mCurrentDepth - 1];
        int currentPosition = lastChildArray.length - 1;
        AbstractAllTree.NodeInfo lastNode = nodeInfo;
        while (true) {
            if (currentPosition < 0 || lastNode.getParentNodeId() == null || lastNode.getParentNodeId().equals(mRootNodeId)) {
                break;
            }
            String parentNodeId = lastNode.getParentNodeId();
            if (parentNodeId.equals(mRootNodeId)) {
                parentNodeId = BASE_NODE_ID;
            }
            AbstractAllTree.NodeInfo parentNode = (AbstractAllTree.NodeInfo) mParentNodeMap.get(parentNodeId);
            // Every ancestor is a parent node, so it was registered when it was emitted before
            // this node.
            lastChildArray[currentPosition--] = parentNode.isLastChild();
            lastNode = parentNode;
        }
        return lastChildArray;
    }

    @Override
    protected String generateRootNode(AbstractAllTree.NodeInfo nodeInfo) {
        // This must run before any child node, because generateChildNode compares against
        // mRootNodeId and needs BASE_NODE_ID in both maps. Afterwards mCurrentDepth counts the
        // block opened below.
        mRootNodeId = nodeInfo.getRootNodeId();
        String rootId = BASE_NODE_ID;
        mDepthMap.put(rootId, new Integer(0));
        mParentNodeMap.put(rootId, nodeInfo);
        mCurrentDepth++;
        Map iconOptions = getIconOptions(nodeInfo.getNodeOptions());
        StringBuffer result = new StringBuffer();
        String noRootHighlight = null;
        if (nodeInfo.getNodeOptions() != null) {
            noRootHighlight = (String) nodeInfo.getNodeOptions().get("noRootHighlight");
        }
        // The root link is dropped only when the noRootHighlight option is "true", in any case.
        if ((noRootHighlight != null) && Boolean.valueOf(noRootHighlight).booleanValue()) {
            result.append("<div id=\"").append(NODE_PREFIX).append(rootId).append("\">");
            result.append("<img alt=\"" + getFolderClosedText() + "\" id=\"").append(NODE_PREFIX).append(rootId).append(
                    ICON_SUFFIX).append("\" ");
            result.append("class=\"RootNodeIcon\" src=\"");
            result.append(iconOptions.get("closedIcon")).append("\"/>");
            result.append(ResponseUtils.filter(nodeInfo.getTitle()));
            // The root's child block div is left open here; getEndBlock closes it along with the
            // other levels.
            result.append("</div>\n<div id=\"").append(NODE_PREFIX).append(rootId);
            result.append(NODE_BLOCK_SUFFIX).append("\">");
            return result.toString();
        } else {
            result.append("<div id=\"").append(NODE_PREFIX).append(rootId).append("\" class=\"RootNode\">");
            String nodeNameAttr = "";
            if (getNodeNameClass() != null) {
                nodeNameAttr = "class=\"" + getNodeNameClass() + "\"";
            }
            result.append("<a ").append(nodeNameAttr).append(" target=\"_self\"").append(" href=\"");
            result.append(Encoder.encodeHtmlAttribute(nodeInfo.getLinkLocation()));
            result.append("\">");
            result.append("<img alt=\"" + getFolderClosedText() + "\" id=\"").append(NODE_PREFIX).append(rootId).append(
                    ICON_SUFFIX).append("\" ");
            result.append("class=\"RootNodeIcon\" src=\"");
            result.append(iconOptions.get("closedIcon")).append("\"/>");
            result.append(ResponseUtils.filter(nodeInfo.getTitle()));
            result.append("</a>").append("</div>\n<div id=\"").append(NODE_PREFIX).append(rootId);
            result.append(NODE_BLOCK_SUFFIX).append("\">");
            return result.toString();
        }
    }

    /**
     * Generates a Javascript node create call
     * @param nodeId Current Node ID
     * @param nodeInfo Node that we want to work with
     * @return JS String to create a node on the client
     */
    private String getJsNodeCall(String nodeId, AbstractAllTree.NodeInfo nodeInfo) {
        // A missing node produces no script line.
        if (nodeInfo == null) {
            return ("");
        }
        Map iconOptions = getIconOptions(nodeInfo.getNodeOptions());
        StringBuffer result = new StringBuffer();
        result.append("   addNode(new NodeInfo('");
        result.append(nodeId);
        result.append("', '");
        result.append(nodeInfo.getParentNodeId());
        result.append("', '");
        // Only the link is JS-escaped; the ids and icon paths are written as they are.
        result.append(Encoder.encodeJsString(nodeInfo.getLinkLocation()));
        result.append("','");
        result.append(iconOptions.get("openIcon"));
        result.append("','");
        result.append(iconOptions.get("closedIcon"));
        result.append("'));\n");
        return (result.toString());
    }

    /**
     * Private function that determines which icons we should use.
     * <p>
     * @param optionsMap The node options that may override the default icons.
     * @return map of options to use
     */
    private Map getIconOptions(Map optionsMap) {
        // Defaults go in first, then every node option is copied over them. Custom openIcon and
        // closedIcon therefore win, and unrelated keys are copied too. A null map yields just the
        // defaults.
        Map iconOptions = new HashMap();
        iconOptions.put("openIcon", getDefaultOpenIcon());
        iconOptions.put("closedIcon", getDefaultClosedIcon());
        // Override any default icons with custom versions
        if (optionsMap != null) {
            iconOptions.putAll(optionsMap);
        }
        return iconOptions;
    }

    /**
     * Returns the static base node block id.
     * @return String BaseNodeId
     */
    @Override
    protected String getBaseNodeId() {
        return BASE_NODE_ID;
    }

    /**
     * Required imports for use in the allTree mechanism.
     * @return REQUIRED_IMPORT for the allTree control.
     */
    @Override
    protected String[] getImports() {
        return REQUIRED_IMPORT;
    }

    /**
     * Returns the tree javascript command, since the base tree has no commands return an empty string.
     * @return An empty string, since there is no tree used commands are not needed.
     */
    @Override
    protected String getTreeCommand() {
        return "";
    }

    /**
     * Tree id is not used for the base tree - we only have one.
     * @param treeId String name of the tree.
     */
    @Override
    protected void setTreeId(String treeId) {
        return;
    }

    /**
     * Getter for mLastNodeText
     * @return String for the link text
     */
    public String getLastNodeText() {
        return mLastNodeText;
    }

    /**
     * Setter for the last node string
     * @param lastNodeText String for the last child text
     */
    public void setLastNodeText(String lastNodeText) {
        mLastNodeText = lastNodeText;
    }

    /**
     * Getter for the plus icon text
     * @return String for the plus icon alt text
     */
    public String getPlusText() {
        return mPlusText;
    }

    /**
     * Setter for the plus icon text
     * @param plusText String for the plus icon alt text
     */
    public void setPlusText(String plusText) {
        mPlusText = plusText;
    }

    /**
     * Getter for mFolderClosedText
     * @return String with folderClosed closed text
     */
    public String getFolderClosedText() {
        return mFolderClosedText;
    }

    /**
     * Setter for the Folder Closed Text
     * @param folderClosed String with text for the close folder icon
     */
    public void setFolderClosedText(String folderClosed) {
        mFolderClosedText = folderClosed;
    }

    /**
     * Getter for the line string
     * @return String for the line html
     */
    public String getLineText() {
        return mLineText;
    }

    /**
     * Setter for the line string
     * @param lineText String for the depth line icon
     */
    public void setLineText(String lineText) {
        mLineText = lineText;
    }

    @Override
    protected String getStartBlock() {
        StringBuffer startBlock = new StringBuffer();
        startBlock.append("<script type=\"text/javascript\">\n");
        // Sends the same id pieces to the client script, so it can rebuild ids such as
        // "_tree_abc_image" that this class writes.
        startBlock.append("    setBlockSuffix(\'" + NODE_BLOCK_SUFFIX + "\');\n");
        startBlock.append("    setImageSuffix(\'" + IMAGE_SUFFIX + "\');\n");
        startBlock.append("    setIconSuffix(\'" + ICON_SUFFIX + "\');\n");
        startBlock.append("    setLinkSuffix(\'" + LINK_SUFFIX + "\');\n");
        startBlock.append("    setPrefix(\'" + NODE_PREFIX + "\');\n");
        startBlock.append("    setBaseNodeId(\'" + BASE_NODE_ID + "\');\n");
        startBlock.append("</script>\n\n");
        startBlock.append("<div id=\"" + CONTAINER_ID + "\" class=\"ObjectTree\">");
        return startBlock.toString();
    }

    @Override
    protected String getEndBlock() {
        StringBuffer result = new StringBuffer();
        // Terminate our div tags here
        for (int i = mCurrentDepth; i > 0; i--) {
            result.append("</div>\n");
        }
        result.append("</div>");
        result.append("\n<script type=\"text/javascript\">\n");
        result.append("    setRootNodeId('").append(mRootNodeId).append("');\n");
        // Open all of the nodes that should already be open to the current path.
        for (Iterator iterator = mOpenNodes.iterator(); iterator.hasNext();) {
            AbstractAllTree.NodeInfo nodeInfo = (AbstractAllTree.NodeInfo) iterator.next();
            String nodeId = nodeInfo.getNodeId();
            // The root is written under BASE_NODE_ID, so the script must address it by that id.
            if (mRootNodeId.equals(nodeId)) {
                nodeId = BASE_NODE_ID;
            }
            result.append(getJsNodeCall(nodeId, nodeInfo));
            result.append("    openChildren('").append(nodeId).append("');\n");
        }
        // Attempts to find the tree branch that has the current object selected.
        String currentNodeId = BASE_NODE_ID;
        if ((mCurrentNode != null) && !mRootNodeId.equals(mCurrentNode.getNodeId())) {
            currentNodeId = mCurrentNode.getNodeId();
            result.append(getJsNodeCall(mCurrentNode.getNodeId(), mCurrentNode));
        } else {
            mCurrentNode = (AbstractAllTree.NodeInfo) mParentNodeMap.get(BASE_NODE_ID);
            result.append(getJsNodeCall(BASE_NODE_ID, mCurrentNode));
        }
        // In the fallback case this is BASE_NODE_ID, matching the id the root was registered under.
        result.append("    setCurrentNodeId('").append(currentNodeId).append("');\n");
        result.append("    initializeTree();\n</script>\n");
        return result.toString();
    }
  
}
