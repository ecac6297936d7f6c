package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.types.ObjectKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A descriptor that describes an object tree for all tree build in the SF control
 */
public class TreeDescriptor
{

	/**
	 * ID of the tree.
	 */
	private String mTreeId;

	/**
	 * Name of the ID column that makes a  unique identifier for the tree cell.
	 */
	private String mIdColumn;

	/**
	 * Of the parent column that refers to the parent of the tree.
	 */
	private String mParentColumn;

	/**
	 * Name of the object ownerId column.
	 */
	private String mOwnerIdColumn;

	/**
	 * Title of the tree column - the text to display on the node
	 */
	private String mTitleColumn;

	/**
	 * Project path of the tree.
	 */
	private String mProjectPathColumn;

	/**
	 * Current tree folderPath.
	 */
	private String mFolderPathColumn;

	/**
	 * Icon type map column
	 */
	private String mIconMapColumn;

	/**
	 * IconMap object
	 */
	private IconMap mIconMap = new IconMap();

	/**
	 * A top level table decription that defines the tree and it's layout
	 * @param treeId The unique tree id for the current tree.
	 * @param idColumn The idColumn that holds the unique id for all table rows.
	 * @param parentColumn The column that holds the parent id references
	 * @param titleColumn The column that holds the title of the object.
	 * @param projectPathColumn The current project path
	 * @param folderPathColumn The current folder path
	 */
	public TreeDescriptor(
		String treeId,
		String idColumn,
		String parentColumn,
		String titleColumn,
		String projectPathColumn,
		String folderPathColumn) {

		// This form sets no owner column; active ids stay null and filtering stays off.
		mTreeId = treeId;
		mIdColumn = idColumn;
		mParentColumn = parentColumn;
		mTitleColumn = titleColumn;
		mProjectPathColumn = projectPathColumn;
		mFolderPathColumn = folderPathColumn;
	}

	/**
	 * Initializers run before any constructor body, so constructors that skip these fields leave
	 * them null and false.
	 */
	private List<ObjectKey> mActiveStatusIds;
	private boolean mFilterActive = false;

	/**
	 * A top level table decription that defines the tree and it's layout
	 * @param treeId The unique tree id for the current tree.
	 * @param idColumn The idColumn that holds the unique id for all table rows.
	 * @param parentColumn The column that holds the parent id references
	 * @param titleColumn The column that holds the title of the object.
	 * @param projectPathColumn The current project path
	 * @param folderPathColumn The current folder path
	 * @param activeStatusIds The ids of the active nodes
	 * @param filterActive Whether the tree is filtered on the active node ids
	 */
	public TreeDescriptor(
		String treeId,
		String idColumn,
		String parentColumn,
		String titleColumn,
		String projectPathColumn,
		String folderPathColumn,
		List<ObjectKey> activeStatusIds, boolean filterActive) {

		// Full form, without an owner column.
		mTreeId = treeId;
		mIdColumn = idColumn;
		mParentColumn = parentColumn;
		mTitleColumn = titleColumn;
		mProjectPathColumn = projectPathColumn;
		mFolderPathColumn = folderPathColumn;
		mActiveStatusIds = activeStatusIds;
		mFilterActive = filterActive;
	}

	/**
	 * A top level table decription that defines the tree and it's layout
	 * @param treeId The unique tree id for the current tree.
	 * @param idColumn The idColumn that holds the unique id for all table rows.
	 * @param parentColumn The column that holds the parent id references
	 * @param titleColumn The column that holds the title of the object.
	 * @param ownerIdColumn The column that holds the id of the object owner.
	 * @param filterActive Whether the tree is filtered on the active node ids
	 */
	public TreeDescriptor(
		String treeId,
		String idColumn,
		String parentColumn,
		String titleColumn,
		String ownerIdColumn,
		boolean filterActive) {

		// This form sets an owner column but no project or folder path column and no active ids.
		// getActiveNodesIds therefore returns null even when filterActive is true.
		mTreeId = treeId;
		mIdColumn = idColumn;
		mParentColumn = parentColumn;
		mTitleColumn = titleColumn;
		mOwnerIdColumn = ownerIdColumn;
		mFilterActive = filterActive;
	}

	/**
	 * Sets the column that is used for custom icon statuses.
	 * @param columnKey Name of the IconMap column.
	 */
	public void setCustomIconColumn(String columnKey) {
		mIconMapColumn = columnKey;
	}

	/**
	 * Adds a custom icon entry for a piece of the map.  If this function is not used then the control will use
	 * the default open and close files.
	 * @param value The String value that will hit this icon choise
	 * @param openIcon The open icon that we will swap too if this value we be open
	 * @param closedIcon the closed icon value that we will use if this value is closed.
	 */
	public void addCustomIcon(String value, String openIcon, String closedIcon) {
		// A repeated value replaces the earlier pair of icons.
		mIconMap.addEntry(value, openIcon, closedIcon);
	}

	/**
	 * Retrieves the tree id.
	 * @return String treeId
	 */
	public String getTreeId() {
		return mTreeId;
	}

	/**
	 * Retrieves the id column
	 * @return String ColumnKey
	 */
	public String getIdColumn() {
		return mIdColumn;
	}

	/**
	 * Retrieves the current tree folder path column
	 * @return String folder path columnKey
	 */
	public String getFolderPathColumn() {
		return mFolderPathColumn;
	}

	/**
	 * Retrieves the IconMaps columnKey
	 * @return String icon map columnKey
	 */
	public String getIconMapColumn() {
		return mIconMapColumn;
	}

	/**
	 * Retrieves  the current tree project path column
	 * @return String project path columnKey
	 */
	public String getProjectPathColumn() {
		return mProjectPathColumn;
	}

	/**
	 * Retrieves the title column key
	 * @return String title columnKey
	 */
	public String getTitleColumn() {
		return mTitleColumn;
	}

	/**
	 * Retrieves the parentId column
	 * @return String parent Id column
	 */
	public String getParentColumn() {
		return mParentColumn;
	}

	/**
	 * Retrieves the owner column Key
	 * @return String owner column columnKey.
	 */
	public String getOwnerIdColumn() {
		return mOwnerIdColumn;
	}

	/**
	 * Retrieves the open icon for the current data
	 * @param value type used for type resolution
	 * @return link for the open folder
	 */
	public String getOpenIcon(String value) {
		// Values with no entry get the default open folder image.
		return mIconMap.getOpenIcon(value);
	}

	/**
	 * Retrieves the closed icon for the current data
	 * @param value type used for type resolution
	 * @return link for the closed folder
	 */
	public String getClosedIcon(String value) {
		return mIconMap.getClosedIcon(value);
	}

	/**
	 * Checks whether custom icons are configured for this tree.
	 * @return boolean true if an icon column is set and custom icons were added
	 */
	public boolean hasCustomIcons() {
		// Custom icons count only with a non-empty column name and at least one entry; either one
		// alone is ignored.
		return (
			(mIconMapColumn != null)
				&& !"".equals(mIconMapColumn)
				&& (mIconMap.size() > 0));
	}

	/**
	 * Checks if this tree is valid - if the id, parentId and title are all set.
	 * @return True if the tree is valid.
	 */
	public boolean isValid() {
		// Only the id, parent and title columns are required; the project, folder, owner and icon
		// columns may stay unset.
		return (
			(getIdColumn() != null)
				&& !"".equals(getIdColumn())
				&& (getParentColumn() != null)
				&& !"".equals(getParentColumn())
				&& (getTitleColumn() != null)
				&& !"".equals(getTitleColumn()));
	}

	/**
	 * Getter for the list of active node ids.  
	 * May return <code>null</code> if there are no active node ids in this tree model. 
	 * Use <code>isFilterActive()</code> to determine if the active node ids should 
	 * be used.
	 * @return List of active node ids.
	 */
	public List<ObjectKey> getActiveNodesIds() {
		return mActiveStatusIds;
	}

	/**
	 * Getter for the active flag.
	 * @return true if we should filter out on active node id, false if we should not.
	 */
	public boolean isFilterActive() {
		return mFilterActive;
	}

	/**
	 * Maps values to a icon set.  Associates a piece of data with a map of icons to keep the icon resolution data as separate as possible.
	 */
	public class IconMap
	{
		private Map mIconMap = new HashMap();
		
		/**
		 * Package-private, so icon maps are built only within this package, as each descriptor's
		 * own mIconMap.
		 */
		IconMap() {
		}

		/**
		 * Adds an entry into this map.
		 * @param value Key to use for retreiving data.
		 * @param openIcon Icon used for representing an open object
		 * @param closedIcon Icon used fro representing an closed object.
		 */
		void addEntry(String value, String openIcon, String closedIcon) {
			// Index 0 holds the open icon and index 1 the closed one; the getters read them by
			// those positions.
			String[] iconArray = { openIcon, closedIcon };
			mIconMap.put(value, iconArray);
		}

		/**
		 * Retreives the assoctiated open icon.
		 * @param value Value to use as an index
		 * @return Open icon
		 */
		String getOpenIcon(String value) {
			String[] iconArray = (String[]) mIconMap.get(value);
			// Only a value with no entry falls back to the default image. An entry added with a
			// null icon returns null.
			if (iconArray == null) {
				// return the default image.
				return ( "/sf-images/pngs/folder_open.png");
			} else {
				return iconArray[0];
			}
		}

		/**
		 * Retreives the assoctiated closed icon.
		 * @param value Value to use as an index
		 * @return Closed icon
		 */
		String getClosedIcon(String value) {
			String[] iconArray = (String[]) mIconMap.get(value);
			if (iconArray == null) {
				// Same fallback rule as getOpenIcon, with the closed folder image.
				return "/sf-images/pngs/folder_closed.png";
			} else {
				return iconArray[1];
			}
		}

		/**
		 * Getter for the size of the IconMap object
		 * @return int size of the map.
		 */
		int size() {
			return mIconMap.size();
		}
	}

}
