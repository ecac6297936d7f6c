package com.jalvinex.sf.client.apps.page;

import com.jalvinex.sf.server.services.page.PageRow;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A PageNav is a node in the page tree.
 */
public class PageNav {

    /**
     * The page object.
     */
    private PageRow mPage;

    /**
     * The depth of this page.
     */
    private int mDepth;

    /**
     * The list of children.
     */
    private List<PageNav> mChildren;

    /**
     * Create a new PageNav.
     *
     * @param aPage the PageRow for this node.
     * @param aDepth the depth of this node.
     */
    public PageNav(PageRow aPage, int aDepth) {

        // Starts with an empty mutable list so that addChild and hasChildren work at once.
        setPage(aPage);
        setDepth(aDepth);
        setChildren(new ArrayList<PageNav>());
    }

    /**
     * Create a new PageNav. The depth defaults to 0.
     *
     * @param aPage the PageRow for this node.
     */
    public PageNav(PageRow aPage) {
        // Depth 0 counts as top level in isTopLevelPage.
        this(aPage, 0);
    }

    /**
     * Return the depth of this node.
     * @return the depth of this node.
     */
    public int getDepth() {
        return mDepth;
    }

    /**
     * Set the depth for this node.
     *
     * @param depth the depth to set for this node.
     */
    public void setDepth(int depth) {
        mDepth = depth;
    }

    /**
     * Return the page for this node.
     * @return the page for this node
     */
    public PageRow getPage() {
        return mPage;
    }

    /**
     * Set the page for this node.
     *
     * @param page the page for this node.
     */
    public void setPage(PageRow page) {
        mPage = page;
    }

    /**
     * Return the list of children for this node.
     *
     * @return the list of children for this node.
     */
    public List<PageNav> getChildren() {
        return mChildren;
    }

    /**
     * Set the list of children.
     * 
     * @param children the list of children to be set.
     */
    public void setChildren(List<PageNav> children) {
        // Replaces the list outright. A null list makes addChild, hasChildren and the searches
        // throw.
        mChildren = children;
    }

    /**
     * Add a child to this node.
     * 
     * @param child The child node.
     */
    public void addChild(PageNav child) {
        // Duplicates are not checked for.
        getChildren().add(child);
    }

    /**
     * @return True if this node has children.
     */
    public boolean hasChildren() {
        return !getChildren().isEmpty();
    }

    /**
     * @return True if all children of this node are Freeform.
     */
    public boolean areAllChildrenFreeform() {
        // Returns true when there are no children.
        for (PageNav aChild : getChildren()) {
            if (!aChild.getPage().getFreeform()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param key the page key to look for.
     * @return True if a page with the given key is anywhere below this node.
     */
    public boolean hasChild(ObjectKey key) { 
        // Searches depth-first through the whole subtree, comparing page ids with equals. It stops
        // at the first match.
        for (PageNav aChild : getChildren()) {
            if (aChild.getPage().getId().equals(key)) {
                return true;
            }
            else if (aChild.hasChild(key)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Return true if the nav node is at the top level in the
     * page hierarchy, i.e. at depth 0 or 1.
     * @return true if this is a top level page.
     */
    public boolean isTopLevelPage() {
        // Both 0 and 1 count, since 0 is the depth the single-argument constructor assigns.
        return getDepth() == 1 || getDepth() == 0;
    }
}
