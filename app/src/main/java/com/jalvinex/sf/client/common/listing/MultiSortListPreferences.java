package com.jalvinex.sf.client.common.listing;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Preferences for the list pages
 */
public class MultiSortListPreferences extends Preferences implements Cloneable {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 2251167524449804434L;

    // CHECKSTYLE:OFF
    private List<String> mSortColumns = new ArrayList<String>();

    /**
     * This list runs parallel to mSortColumns: entry i is the order for column i. Every change
     * must keep both lists the same length.
     */
    private List<DataListSortOrder> mSortOrders = new ArrayList<DataListSortOrder>();

    private boolean mSortingSupported = true;

    private boolean mPagingSupported;

    private int mPageSize;

    /**
     * Zero or a negative value means DEFAULT_MULTISORT_COLUMNS; see getNumberOfMultisortsColumns.
     */
    private int mNumberOfMultisortsColumns;
    // CHECKSTYLE:ON

    /**
     * Default number of records per page
     */
    public static final int DEFAULT_PAGE_SIZE = 15;

    /**
     * Permitted minimum number of rows per page
     */
    public static final int MINIMUM_PAGE_SIZE = 5;

    /**
     * Default number of sort-columns
     */
    public static final int DEFAULT_MULTISORT_COLUMNS = 3;

    /**
     * @param listPrefsName name of the user preferences
     * @param appName       name of the application
     * @param scope         one of the following: <code>application</code>, <code>user</code>, <code>session</code>
     */
    public MultiSortListPreferences(String listPrefsName, String appName, String scope) {
        super(PreferenceType.LISTING, listPrefsName, appName, scope);
    }

    /**
     * Names of the columns which to used sort the list
     *
     * @return sort column names
     */
    public List<String> getSortColumns() {
        // Read-only view; changes must go through the add, remove and set methods so both lists
        // stay aligned.
        return Collections.unmodifiableList(mSortColumns);
    }

    /**
     * Adds this sort columns at the head of the sort columns
     *
     * @param sortColumn sort column name
     * @param order      sort order for this column
     */
    public void addSortColumn(String sortColumn, DataListSortOrder order) {
        // if we already have this sort column then remove it...
        int index = mSortColumns.indexOf(sortColumn);
        // A column appears at most once. Re-adding it moves it to the head with its new order, so
        // [a, b, c] plus b becomes [b, a, c].
        if (index != -1) {
            mSortColumns.remove(index);
            mSortOrders.remove(index);
        }

        mSortColumns.add(0, sortColumn);
        mSortOrders.add(0, order);

        // The newest column stays at the head and the oldest are dropped. With a limit of 3, [a,
        // b, c] plus d becomes [d, a, b].
        normalize();
    }

    // drops trailing sort columns beyond the supported number
    private void normalize() {
        // Trims from the tail of both lists together so the indexes stay paired.
        while (mSortColumns.size() > getNumberOfMultisortsColumns()) {
            mSortColumns.remove(mSortColumns.size() - 1);
            mSortOrders.remove(mSortOrders.size() - 1);
        }
    }

    /**
     * Sets the sort columns from separated lists.
     *
     * @param sortColumns list of the columns to sort as a separated string
     * @param sortOrders  list of the sort orders as a separated string
     * @param separator   separator used in both lists
     */
    public void setSortColumns(String sortColumns, String sortOrders, String separator) {
        // If either string is null, the current sort state is left unchanged.
        if (sortColumns == null || sortOrders == null) {
            return;
        }

        // String.split treats the separator as a regular expression, so characters such as "|" or
        // "." must be escaped by the caller. Trailing empty entries are dropped.
        String[] sortColumnArray = sortColumns.split(separator);
        String[] sortOrderArray = sortOrders.split(separator);
        
        // A mismatch throws before any field is replaced.
        if (sortColumnArray.length != sortOrderArray.length) {
            throw new SfSystemException("the number of sort columns should match the "
                    + "number of sort orders");
        }

        mSortColumns = new ArrayList<String>(Arrays.asList(sortColumnArray));
        mSortOrders = new ArrayList<DataListSortOrder>();
        for (int i = 0; i < sortOrderArray.length; i++) {
            // valueOf needs the exact constant name, for example "ASCENDING"; any other text
            // throws.
            mSortOrders.add(DataListSortOrder.valueOf(sortOrderArray[i]));
        }

        // Drops any columns beyond the supported number, keeping the first ones given.
        normalize();
    }

    /**
     * @return the sortOrder
     */
    public List<DataListSortOrder> getSortOrders() {
        return Collections.unmodifiableList(mSortOrders);
    }

    /**
     * Indicates whether sorting is supported for the list
     *
     * @return true if sorting is supported; false otherwise
     */
    public boolean isSortingSupported() {
        return mSortingSupported;
    }

    /**
     * Set to true when sorting is supported. Otherwise, set it to false
     *
     * @param sortingSupported true if sorting is supported; false otherwise
     */
    public void setSortingSupported(boolean sortingSupported) {
        this.mSortingSupported = sortingSupported;
    }

    /**
     * Number of records per page
     *
     * @return number of records per page
     */
    public int getPageSize() {
        if (mPageSize <= 0) {
            return DEFAULT_PAGE_SIZE;
        }
        return mPageSize;
    }

    /**
     * @param pageSize number of rows per page
     */
    public void setPageSize(int pageSize) {
        this.mPageSize = pageSize;
    }

    /**
     * @return the number of sort-columns supported
     */
    public int getNumberOfMultisortsColumns() {
        // An unset field (0) or a negative value reads as 3.
        if (mNumberOfMultisortsColumns <= 0) {
            return DEFAULT_MULTISORT_COLUMNS;
        }
        return mNumberOfMultisortsColumns;
    }

    /**
     * Sets the number of sort columns that we want supported
     *
     * @param numberOfMultisortsColumns the number of sort columns that we want
     */
    public void setNumberOfMultisortsColumns(int numberOfMultisortsColumns) {
        this.mNumberOfMultisortsColumns = numberOfMultisortsColumns;
        // Lowering the limit immediately drops the trailing sort columns.
        normalize();
    }

    /**
     * Indicates whether paging is supported for the list
     *
     * @return true if list paging is supported; false otherwise
     */
    public boolean isPagingSupported() {
        return mPagingSupported;
    }

    /**
     * Set to true when paging is supported. Otherwise, set to false
     *
     * @param pagingSupported true if paging is supported; false otherwise
     */
    public void setPagingSupported(boolean pagingSupported) {
        this.mPagingSupported = pagingSupported;
    }

    /**
     * Resets all sort columns to undefined state
     */
    public void resetSortColumns() {
        // Clears only the sort state; the page size and column limit are kept.
        this.mSortColumns.clear();
        this.mSortOrders.clear();
    }

    /**
     * Constructs ad hoc preferences for a list
     *
     * @param listname listname
     * @param appName  name of the application
     *
     * @param defaultSortColumnName the name of the default sort column (or null if none)
     *
     * @return ad hoc preferences for the list
     */
    public static MultiSortListPreferences getAdhocPreferences(String listname, String appName, String defaultSortColumnName) {
        MultiSortListPreferences listPrefs =
                new MultiSortListPreferences(listname, appName, "application");
        listPrefs.setPageSize(DEFAULT_PAGE_SIZE);
        listPrefs.setNumberOfMultisortsColumns(DEFAULT_MULTISORT_COLUMNS);
        listPrefs.setPagingSupported(true);
        listPrefs.setSortingSupported(true);

        // A null default leaves the list with no sort columns.
        if (defaultSortColumnName != null) {
            listPrefs.addSortColumn(defaultSortColumnName, DataListSortOrder.ASCENDING);
        }
        
        return listPrefs;
    }

    /**
     * Caches the preferences in the session and, if requested, in the 'persistent' storage i.e. Core Server
     *
     * @param request           the http request
     * @param storeToRepository if true, the preferences are stored into repository; otherwise, it is not
     */
    public void saveUserPreferences(HttpServletRequest request, boolean storeToRepository) {
        // The session is always updated; the server is written only when storeToRepository is
        // true.
        super.saveUserPreferences(request);
        if (storeToRepository) {
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                try {
                    oos.writeObject(this);
                }
                finally {
                    oos.close();
                }
            }
            catch (IOException e) {
                // ignored
            }
            try {
                // Same appName + "-" + name key that getPreferences reads.
                getCoreService().setPreference(FolderType.getType(),
                                               SessionManager.getUserName(request),
                                               null,
                                               getAppName() + "-" + getName(),
                                               bos.toByteArray(),
                                               new UserSessionKey[] {sessionKey});
            }
            catch (InvalidUsernameException e) {
                // internal error
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * Caches the preferences in both the session and the 'persistent' storage i.e. Core Server
     *
     * @param request the http request
     */
    @Override
    public void saveUserPreferences(HttpServletRequest request) {
        // The single-argument form always persists to the server.
        saveUserPreferences(request, true);
    }

    /**
     * Clones this instance
     * @return a clone of this instance
     */
    @Override
    public Object clone() {
        // super.clone copies the list references, so fresh lists are built here. Without them,
        // sorting the clone would also change the original.
        MultiSortListPreferences result = (MultiSortListPreferences)super.clone();
        result.mSortColumns = new ArrayList<String>();
        result.mSortOrders = new ArrayList<DataListSortOrder>();
        result.mSortColumns.addAll(mSortColumns);
        result.mSortOrders.addAll(mSortOrders);
        return result;
    }

    /**
     * Populates the preferences and caches them in the session if they are not found there.
     *
     * @param request a HttpServletRequest instance
     * @param type PreferenceType
     * @param name Name of the preference
     * @param appName Name of the application
     *
     * @return null if the preference is not found
     */
    public static MultiSortListPreferences getPreferences(HttpServletRequest request, PreferenceType type,
                                                          String name, String appName) {
        MultiSortListPreferences listPrefs = null;

        // The session copy wins over the server copy.
        listPrefs = (MultiSortListPreferences)getSessionPreferences(request, type, name, appName);
        if (listPrefs != null) {
            return listPrefs;
        }

        // attempt from server
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        byte[] serialized = null;
        try {
            serialized = (byte[])getCoreService().getPreferenceValue(FolderType.getType(),
                                                                     SessionManager.getUserName(request),
                                                                     null,
                                                                     appName + "-" + name,
                                                                     new UserSessionKey[] {sessionKey});
        }
        catch (InvalidUsernameException e) {
            // internal error
            throw new SfSystemException(e);
        }
        if (serialized != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(serialized);
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(bis);
                // Bytes written by ListPreferences are converted, so old single-sort entries still
                // load. Any exception here, including a failed cast, leaves listPrefs null and the
                // parent defaults are used.
                Object oisContent = ois.readObject();
                if (oisContent instanceof ListPreferences) {
                    listPrefs = migrate((ListPreferences) oisContent);
                }
                else {
                    listPrefs = (MultiSortListPreferences)oisContent;
                }
            }
            catch (Exception e) {
                // fall back on default preferences
            }
            finally {
                // close the streams
                try {
                    if (ois != null) {
                        ois.close();
                    }
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }

        // fall back on parent class' preferences
        if (listPrefs == null) {
            Object preferences = Preferences.getPreferences(request, type, name, appName);
            // The parent lookup may also return a ListPreferences, which is converted in the same
            // way. A null result passes through the cast.
            if (preferences instanceof ListPreferences) {
                listPrefs = migrate((ListPreferences) preferences);
            }
            else {
                listPrefs = (MultiSortListPreferences) preferences;
            }
        }

        // cache the preferences in the session
        if (listPrefs != null) {
            // The converted form is cached, so later calls get a MultiSortListPreferences from the
            // session.
            listPrefs.cachePreferences(request);
        }
        
        return listPrefs;
    }

    private static MultiSortListPreferences migrate(ListPreferences listPreferences) {
        // migrate existing preferences if found as non-multisort
        MultiSortListPreferences listPrefs = new MultiSortListPreferences(
                                                                          listPreferences.getName(),
                                                                          listPreferences.getAppName(),
                                                                          listPreferences.getScope());
        listPrefs.setPageSize(listPreferences.getPageSize());
        // The single old sort column is carried over and the default limit applies. A true order
        // maps to ASCENDING, as in SortOrder.
        listPrefs.setNumberOfMultisortsColumns(DEFAULT_MULTISORT_COLUMNS);
        listPrefs.setPagingSupported(listPreferences.isPagingSupported());
        listPrefs.setSortingSupported(listPreferences.isSortingSupported());

        // transfer sort-order
        listPrefs.addSortColumn(listPreferences.getSortColumn(),
                                listPreferences.getSortOrder() ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
        return listPrefs;
    }

    /**
     * Saves the preferences into Session only
     *
     * @param request HttpServletRequest
     */
    private void cachePreferences(HttpServletRequest request) {
        // Calls the superclass directly because this class's override would also write to the
        // server.
        super.saveUserPreferences(request);
    }

    /**
     * Removes this sort columns from the sort columns
     *
     * @param sortColumn sort column name
     */
    public void removeSortColumn(String sortColumn) {
        // A column that is not present is ignored.
        int index = mSortColumns.indexOf(sortColumn);
        if (index != -1) {
            mSortColumns.remove(index);
            mSortOrders.remove(index);
        }
    }
}
