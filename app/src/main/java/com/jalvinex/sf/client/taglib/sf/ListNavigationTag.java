package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.LinkTag;

import javax.servlet.jsp.JspException;

/**
 * ListNavigationTag builds from LinkTag
 */
public class ListNavigationTag
        extends LinkTag {

    /**
     * Define constant SerialVersionUID
     */
    private static final long serialVersionUID = 4486253456971363272L;
    /**
     * Navigation direction
     */
    private String mDirection;
    /**
     * Constant for the previous element
     */
    public static final String PREV = "prev";
    /**
     * Constant for the next element
     */
    public static final String NEXT = "next";

    /**
     * Get the direction. Valid values for direction are "prev" and "next".
     *
     * @return String
     */
    public String getDirection() {
        return mDirection;
    }

    /**
     * Set the direction. Valid values for direction are "prev" and "next".
     *
     * @param direction
     */
    public void setDirection(String direction) {
        // Matching ignores case and stores the lowercase constant. A null direction throws
        // NullPointerException. Any other value throws IllegalArgumentException when the attribute
        // is set.
        if (direction.equalsIgnoreCase(PREV)) {
            mDirection = PREV;
        }
        else if (direction.equalsIgnoreCase(NEXT)) {
            mDirection = NEXT;
        }
        else {
            throw new IllegalArgumentException("Invalid attribute value for 'direction'");
        }
    }

    /**
     * Start tag by setting the values and rendering them
     * @return
     * @throws JspException
     */
    public int doStartTag()
            throws JspException {
        // Set up the link and call the startTag
        setModule("sfmain");
        // These are set before delegating, so they override any module, page or item data given on
        // the page. If direction was never set, the item data is null.
        setPage("/do/listNav");
        setItemData(mDirection);
        return super.doStartTag();
    }
}
