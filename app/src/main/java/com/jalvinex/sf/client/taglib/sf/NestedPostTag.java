package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;

import java.util.HashMap;

import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/**
 * NestedPostTag creates the required DIV's to create a nested post. Nesting is limited to 20 levels
 * of indentation. When the body type is used, you must specify the currentPath attribute.
 * <p>
 * <b>Usage:</b>
 * <p/>
 * <code>
 * {@code
 * <sf:nestedPost currentPath="<bean:write name="post" property="currentPath"/>" >
 * ...
 * </sf:nestedPost>
 * ...
 * <sf:nestedPost close="true"/>
 * }
 * </code>
 * <p>
 * When the close attribute is used, enough "</div>" tags  will be written to
 * properly close out the neted post.
 */
public class NestedPostTag extends BaseHandlerTag {

    /**
     * Constant for the defining the serial version id
     */
    private static final long serialVersionUID = 4160494045078647069L;

    /**
     * Constant div class for start block
     */
    private static final String BLOCK_START = "<div class=\"Thread\">";

    /**
     * Constant div for end block
     */
    private static final String BLOCK_END = "</div>";

    /**
     * Constant for the parent hashmap
     */
    private static final String PARENT_MAP = "_Post_parentMap";

    /**
     * Constant for the current depth
     */
    private static final String CURRENT_DEPTH = "_Post_currentDepth";
    /**
     * Current path attribute
     */
    private String mCurrentpath;

    /**
     * Close attribute
     */
    private String mClose;

    /**
     * Returns the current path
     *
     * @return Returns the currentPath.
     */
    public String getCurrentpath() {
        return mCurrentpath;
    }

    /**
     * Set current path
     *
     * @param currentPath The currentPath to set.
     */
    public void setCurrentpath(String currentPath) {
        mCurrentpath = currentPath;
    }

    /**
     * Get close attribute
     *
     * @return Returns the close.
     */
    public String getClose() {
        return mClose;
    }

    /**
     * Set close attribute
     *
     * @param close The close to set.
     */
    public void setClose(String close) {
        mClose = close;
    }

    /**
     * Initializes tag.
     *
     * @return EVAL_BODY_INCLUDE
     * @throws JspException Thrown on error when displaying the tag
     */
    public int doStartTag() throws JspException {

        StringBuffer results = new StringBuffer();

        // Any non-empty close value, including "false", closes all open levels instead of opening
        // a post.
        if (getClose() == null || "".equals(getClose())) {
            // Depth of this post
            int thisDepth = 1;

            // The parent path is used as the key in the HashMap.
            String currentPath = getCurrentpath();
            // The key is the parent path, that is, everything before the last dot. Example:
            // "1.2.3" gives key "1.2", and depth is 1 plus one dot, which is 2. A path with no
            // dot, or a dot only at index 0, is treated as root at depth 0. A null currentpath
            // throws NullPointerException.
            if (currentPath.lastIndexOf(".") > 0) {
                currentPath = currentPath.substring(0, currentPath.lastIndexOf("."));
            }
            else {
                currentPath = "root";
                thisDepth = 0;
            }

            // Get the parent map if it exists, or add it if it does not
            HashMap parentMap = getParentMap();

            // get the last depth
            int currentDepth = getCurrentDepth();

            // The depth is cached per parent path in page scope, so siblings reuse the value
            // computed for the first of them.
            if (parentMap.containsKey(currentPath)) {
                // This means our current path already exists in the map, so we do not need to do any majic to get the
                // correct value.
                thisDepth = ((Integer) parentMap.get(currentPath)).intValue();
            }
            else {
                // this means we do not have the path in our map so we must figure out how deep we'll go
                for (int i = 0; i < currentPath.length(); i++) {
                    // 20 is the maximum level of nesting, so don't do it if it goes over 20
                    if ('.' == currentPath.charAt(i) && thisDepth < 20) {
                        // The depth starts at 1 and stops counting dots at 20, so it never exceeds
                        // 20. Deeper posts render at level 20.
                        thisDepth++;
                    }
                }

                // Add the new path to the hashmap.
                parentMap.put(currentPath, new Integer(thisDepth));
            }

            // We want to take into consideration the depth of levels.
            if (currentDepth > thisDepth) {
                // We're going UP levels!
                while (currentDepth > thisDepth) {
                    // Moving to a shallower post closes one div per level climbed.
                    results.append(BLOCK_END);
                    currentDepth--;
                }
            }
            else if (currentDepth < thisDepth) {
                // We're going down, so add enough div tags to icrease the depth
                while (currentDepth < thisDepth) {
                    // Moving deeper opens one div per level, so the open div count always equals
                    // the stored depth.
                    results.append(BLOCK_START);
                    currentDepth++;

                }
            }
            // set the last depth
            setCurrentDepth(currentDepth);

        }
        else {
            // This means we're done with all of the threads, so let's close them up!
            int currentDepth = getCurrentDepth();
            // Writes one closing div per open level. The page-scope state is then removed, so a
            // later thread on the same page starts again from depth 0.
            for (int i = currentDepth; i > 0; i--) {
                results.append(BLOCK_END);
            }
            // Now we need to delete the parent map and the currentDepth
            pageContext.removeAttribute(NestedPostTag.CURRENT_DEPTH);
            pageContext.removeAttribute(NestedPostTag.PARENT_MAP);
        }

        ResponseUtils.write(pageContext, results.toString());

        // The body is included even for the close form.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Gets the parent map from attribute
     *
     * @return Returns the parent map
     */
    private HashMap getParentMap() {
        // Stored in page scope, so every nestedPost tag on the page shares this map until the
        // close form removes it.
        HashMap parentMap = (HashMap) pageContext.getAttribute(NestedPostTag.PARENT_MAP);

        if (parentMap == null) {
            // Create
            parentMap = new HashMap();
            pageContext.setAttribute(NestedPostTag.PARENT_MAP, parentMap);
        }
        return parentMap;
    }

    /**
     * Gets current depth from attribute
     *
     * @return Returns the current depth
     */
    private int getCurrentDepth() {
        Integer currentDepthVal = (Integer) pageContext.getAttribute(NestedPostTag.CURRENT_DEPTH);

        int currentDepth = 0;
        if (currentDepthVal == null) {
            // Stores 0 on first use, so the stored value exists before any post has been rendered.
            pageContext.setAttribute(NestedPostTag.CURRENT_DEPTH, new Integer(0));
        }
        else {
            currentDepth = (currentDepthVal).intValue();
        }

        return currentDepth;
    }

    /**
     * Set current depth
     *
     * @param currentDepth the depth level
     */
    private void setCurrentDepth(int currentDepth) {
        pageContext.setAttribute(NestedPostTag.CURRENT_DEPTH, new Integer(currentDepth));
    }

    /**
     * Releases tag.
     */
    public void release() {
        super.release();
        mClose = null;
        mCurrentpath = null;
    }

}
