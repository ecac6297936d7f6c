/*
 * Plain mutable holder for one wiki heading: a size that is meant to be one of the three HEADING_
 * constants but accepts any int, plus title text, anchor and section strings. The no-argument
 * constructor leaves the size at zero and every string null.
 */
package com.jalvinex.sf.common.wiki;

public class Heading
{
    public static final int HEADING_SMALL = 1;

    public static final int HEADING_MEDIUM = 2;

    public static final int HEADING_LARGE = 3;

    /**
     * Zero until setSize is called, and zero matches none of the size constants.
     */
    private int mSize;

    private String mTitleText;

    private String mTitleAnchor;

    private String mTitleSection;
    
    public Heading() {
        
    }

    public int getSize()
    {
        return mSize;
    }

    public void setSize(int size)
    {
        mSize = size;
    }

    public String getTitleText()
    {
        return mTitleText;
    }

    public void setTitleText(String titleText)
    {
        mTitleText = titleText;
    }

    public String getTitleAnchor()
    {
        return mTitleAnchor;
    }

    public void setTitleAnchor(String titleAnchor)
    {
        mTitleAnchor = titleAnchor;
    }

    public String getTitleSection()
    {
        return mTitleSection;
    }

    public void setTitleSection(String titleSection)
    {
        mTitleSection = titleSection;
    }
}
