/*
 * Renders an object tree as HTML and JavaScript for the nanotree script. getStartBlock defines
 * getDocumentId(), which returns mTreeId, and getContentBlock gives the container div.
 * getPrerequisites sets nanotree globals and binds that div. generateRootNode and
 * generateChildNode emit one statement group per node: a TreeNode construction with its icons and
 * link, plus an addChild call on the parent for child nodes. Each value placed inside a quoted
 * JavaScript literal is passed through escapeJavaScript.
 */
package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.types.ProjectPath;

import org.apache.struts.util.ResponseUtils;

/**
 * Tree rendered with the nanotree JavaScript library.
 */
public class NanoTree extends AbstractTree {
    // This path must terminate in a "/"
    public static final String BASE_IMAGE_PATH = "/sf-images/nanotree/";

    private static final String[] REQUIRED_IMPORTS = {
            "/sf/include/nanotree/nanotree.js"
    };
    /**
     * getPrerequisites repeats this id as a literal, so the two must stay identical for the tree
     * to find its container.
     */
    private static final String CONTAINER_ID = "_ObjectTree";
    /**
     * Embeds BASE_IMAGE_PATH as the image base handed to showTree.
     */
    private static final String TREE_COMMAND = "showTree('" + BASE_IMAGE_PATH + "');\n";
    private static final String BASE_NODE_ID = "rootNode";

    /**
     * By default a JavaScript expression evaluated in the browser, not a quoted literal; setTreeId
     * replaces it with a quoted, escaped string.
     */
    private String mTreeId = "document.location.pathname";

    public NanoTree(ProjectPath projectPath) {
        super(projectPath, null);
    }

    protected void setTreeId(String treeId) {
        // Quoting happens here because getStartBlock emits mTreeId unquoted after "return".
        mTreeId = "'" + escapeJavaScript(treeId) + "'";
    }

    protected String generateChildNode(AbstractAllTree.NodeInfo nodeInfo) {
        StringBuffer childNode = new StringBuffer();

        // The parent is looked up only for its id, which is emitted as a bare variable name, so
        // its construction statement must appear earlier in the script.
        AbstractAllTree.NodeInfo parentNodeInfo = getNodeInfo(nodeInfo.getParentNodeId());
        // Must create root node first
        childNode.append(generateRootNode(nodeInfo));
        childNode.append(parentNodeInfo.getNodeId());
        childNode.append(".addChild(");
        childNode.append(nodeInfo.getNodeId());
        childNode.append(");\n");

        return childNode.toString();
    }

    protected String generateRootNode(AbstractAllTree.NodeInfo nodeInfo) {
        StringBuffer rootNode = new StringBuffer();

        String closedImage = getDefaultClosedIcon();
        String openImage = getDefaultOpenIcon();
        if (nodeInfo.getNodeOptions() != null) {
            // When an options map exists, both icons come from it and the defaults above are not
            // used.
            closedImage = (String) nodeInfo.getNodeOptions().get("closedIcon");
            openImage = (String) nodeInfo.getNodeOptions().get("openIcon");
        }
        rootNode.append(nodeInfo.getNodeId());
        rootNode.append(" = new TreeNode('");
        rootNode.append(nodeInfo.getNodeId());
        rootNode.append("', '");
        // The title is HTML-filtered first and then JavaScript-escaped, since it is both shown as
        // markup and placed in a single-quoted literal.
        rootNode.append(escapeJavaScript(ResponseUtils.filter(nodeInfo.getTitle())));
        rootNode.append("', new Array('");
        rootNode.append(escapeJavaScript(closedImage));
        rootNode.append("', '");
        rootNode.append(escapeJavaScript(openImage));
        rootNode.append("'));\n");

        rootNode.append(nodeInfo.getNodeId());
        rootNode.append(".setHref('");
        rootNode.append(escapeJavaScript(nodeInfo.getLinkLocation()));
        rootNode.append("');\n");

        return rootNode.toString();
    }

    /**
     * Escapes a value for use inside a quoted JavaScript string literal within a script block.
     */
    private static String escapeJavaScript(String value) {
        // Null passes through as null, so appending it emits the text "null".
        if (value == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\'':
                    escaped.append("\\'");
                    break;
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                // Escaping "<" and ">" keeps a value such as "</script>" from ending the enclosing
                // script block; example "a'b<c" becomes "a\'b\x3Cc".
                case '<':
                    escaped.append("\\x3C");
                    break;
                case '>':
                    escaped.append("\\x3E");
                    break;
                // U+2028 and U+2029 count as line terminators in older JavaScript string literals,
                // so they are written as escape sequences.
                case '\u2028':
                    escaped.append("\\u2028");
                    break;
                case '\u2029':
                    escaped.append("\\u2029");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    protected String getBaseNodeId() {
        return BASE_NODE_ID;
    }

    protected String[] getImports() {
        return REQUIRED_IMPORTS;
    }

    protected String getTreeCommand() {
        return TREE_COMMAND;
    }

    protected String getStartBlock() {
        StringBuffer result = new StringBuffer("<script type=\"text/javascript\">\n");

        result.append("function getDocumentId() {\n");
        // mTreeId is emitted raw, relying on setTreeId to have quoted and escaped any literal.
        result.append("\treturn " + mTreeId + ";\n");
        result.append("}\n");
        result.append("</script>\n");

        return result.toString();
    }

    protected String getContentBlock() {
        return ("<div id=\"" + CONTAINER_ID + "\" class=\"ObjectTree\"></div>");
    }

    protected String getPrerequisites() {
        StringBuffer reqs = new StringBuffer();

        reqs.append("function standardClick(treeNode) {\n");
        reqs.append("}\n\n");
        // Sets the nanotree globals for root display, sort order and dragging before showTree
        // runs.
        reqs.append("showRootNode = true;\n");
        reqs.append("sortNodes = false;\n");
        reqs.append("dragable = false;\n");
        reqs.append("\ncontainer = document.getElementById('_ObjectTree');\n");

        return reqs.toString();
    }
}
