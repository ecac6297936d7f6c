/*
 * Wraps a PlanningFolderSummaryData row for display in a tree and adds state the row does not
 * carry. That state is a has-children flag, a row id and a planning folder type name that only
 * drives icon choice. Most getters delegate straight to the row. The effort totals add the open
 * and closed parts, and getLevel derives depth from the dotted planning folder path.
 */
package com.jalvinex.sf.server.apps.planning;

import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * A tree node wrapping a planning folder summary row.
 */
public class PlanningFolderSummaryTreeNode {
	
	private PlanningFolderSummaryData mRow;
	private boolean mParentOfChildren;
	private String mRowId;
	/**
	 * Set only through setPlanningFolderTypeName and read only by getIconFileName.
	 * getPlanningFolderTypeName returns the row's own type instead.
	 */
	private String planningFolderTypeName;
	
	public PlanningFolderSummaryTreeNode(PlanningFolderSummaryData planningFolderSummaryRow) {
		mRow = planningFolderSummaryRow;
		mParentOfChildren = false;
	}
	
	public PlanningFolderSummaryData getSummaryRow() {
		return mRow;
	}
	
	public void setSummaryRow(PlanningFolderSummaryData row) {
		mRow = row;
	}
	
	public void setParentOfChildren(boolean value) {
		mParentOfChildren = value;
	}
	
	public String getId() {
		return mRow.getId();
	}
	
	/**
	 * Joins the row's project path with its planning folder path through FolderPath and returns
	 * the resulting path string.
	 */
	public String getPath() {
		FolderPath folderPath = FolderPath.createFolderPathFromString(mRow.getProjectPath(),mRow.getPlanningFolderPath());
		return folderPath.getPathString();
	}
	
	public String getPlanningFolderPath() {
		return mRow.getPlanningFolderPath();
	}
	
	public String getPlanningFolderTypeName() {
		return mRow.getPlanningFolderType();
	}
	
	public void setPlanningFolderTypeName(String pftName) {
		planningFolderTypeName = pftName;	
	}
	
	public String getTitle() {
		return mRow.getTitle();
	}
	
	public boolean isParentOfChildren() {
		return mParentOfChildren;
	}
	
	public int getTotalOpen() {
		return mRow.getTotalOpen();
	}
	
	public int getTotalClosed() {
		return mRow.getTotalClosed();
	}
	
	public int getOpenPriority0() {
		return mRow.getOpenPriority0();
	}

	public int getOpenPriority1() {
		return mRow.getOpenPriority1();
	}
	
	public int getOpenPriority2() {
		return mRow.getOpenPriority2();
	}
	
	public int getOpenPriority3() {
		return mRow.getOpenPriority3();
	}
	
	public int getOpenPriority4() {
		return mRow.getOpenPriority4();
	}
	
	public int getOpenPriority5() {
		return mRow.getOpenPriority5();
	}
	
	/**
	 * Adds open and closed estimated effort. The two methods below follow the same pattern for
	 * remaining and actual effort.
	 */
	public int getEstimatedEffortSummary() {
		return mRow.getOpenEstimatedEffort() + mRow.getClosedEstimatedEffort();
	}
	
	public int getRemainingEffortSummary() {
		return mRow.getOpenRemainingEffort() + mRow.getClosedRemainingEffort();
	}
	
	public int getActualEffortSummary() {
		return mRow.getOpenActualEffort() + mRow.getClosedActualEffort();
	}
	
	public int getOpenPoints() {
		return mRow.getOpenPoints();
	}
	
	public int getClosedPoints() {
		return mRow.getClosedPoints();
	}
	
	/**
	 * Splits the path on literal dots and subtracts 2 from the part count. For example, "a.b.c"
	 * has 3 parts and gives level 1, "a.b" gives 0, and a path with no dot gives -1.
	 */
	public int getLevel() {
		String pfPath =  mRow.getPlanningFolderPath();
		String[] substrs = pfPath.split("\\.");
		return substrs.length - 2;
	}
	
	public void setRowId(String rowId) {
		mRowId = rowId;
	}
	
	public String getRowId() {
		return mRowId;
	}
	
	/**
	 * With no type name set, the plain closed-folder icon is returned whatever the status.
	 * Otherwise the Release and Iteration types get their own icons, and every other type gets
	 * folder icons.
	 */
	public String getIconFileName() {
		String fileName;
		if (planningFolderTypeName == null) {
			fileName= "folder_closed.png";
		} else {
			// Only the exact status class "Visible" selects an active icon; null or any other
			// class selects the inactive one.
			boolean isVisible = "Visible".equals(mRow.getStatusClass());
			switch (EnumPlanningFolderType.getInstance(planningFolderTypeName)) {
				case Release:
					fileName = isVisible ? "release_active.png" : "release_inactive.png";
					break;
				case Iteration:
					fileName = isVisible ? "iteration_active.png" : "iteration_inactive.png";
					break;
				default:
					fileName = isVisible ? "folder_closed.png" : "folder_inactive_closed.png";
			}
		}
		return fileName;
	}
}
