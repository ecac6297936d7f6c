/*
 * Holds one node of a planning folder tree as plain fields; nesting comes only from the children
 * list, which holds more instances of this same class, so a whole tree is reached from its root
 * node.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import java.util.Date;
import java.util.List;

/**
 * A node of a planning folder tree: the folder's id, path and title (text), its planning folder
 * type, its dates, and its child folders.
 */
public class SimplePlanningFolder {

    private String mId;

    private String mFolderPath;

    private String mText;

    private String mPlanningFolderTypeName;

    /**
     * Either date may be null, and nothing here checks that the start comes before the end.
     */
    private Date mStartDate;

    private Date mEndDate;

    /**
     * Each child is a full node with its own children list; the getter and setter pass this list
     * itself, so a change made through either reaches this node.
     */
    private List<SimplePlanningFolder> mChildren;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    /**
     * @return the title of the folder
     */
    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getPlanningFolderTypeName() {
        return mPlanningFolderTypeName;
    }

    public void setPlanningFolderTypeName(String planningFolderTypeName) {
        mPlanningFolderTypeName = planningFolderTypeName;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }

    public List<SimplePlanningFolder> getChildren() {
        return mChildren;
    }

    public void setChildren(List<SimplePlanningFolder> children) {
        mChildren = children;
    }
}
