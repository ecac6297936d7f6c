package com.jalvinex.sf.client.common.listing;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Preferences for the list pages
 */
public class ListPreferences extends Preferences implements Cloneable {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -347427219045695172L;

    // CHECKSTYLE:OFF
    private String mSortColumn;

    /**
     * True means ascending and false descending, matching SortOrder; a new instance starts
     * descending until setSortOrder is called.
     */
    private boolean mSortOrder;

    private boolean mSortingSupported = true;

    private boolean mPagingSupported;

    /**
     * Any int is stored as given; getPageSize turns zero or a negative value into
     * DEFAULT_PAGE_SIZE.
     */
    private int mPageSize;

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
     * Used when the data list has no columns, so getAdhocPreferences never leaves the sort column
     * null.
     */
    private static final String NO_COLUMN = "";

    /**
     * @param listPrefsName  the name of the user preferences
     * @param appName        the name of the application
     * @param scope one of the following: <code>application</code>, <code>user</code>, <code>session</code>
     */
    public ListPreferences(String listPrefsName, String appName, String scope) {
        super(PreferenceType.LISTING, listPrefsName, appName, scope);
    }

    /**
     * Name of the column which to used sort the list
     *
     * @return sort column name
     *
     */
    public String getSortColumn() {
        return mSortColumn;
    }

    /**
     * Sets the name of the column to use to sort the list
     *
     * @param sortColumn the sortColumn to set
     */
    public void setSortColumn(String sortColumn) {
        this.mSortColumn = sortColumn;
    }

    /**
     * @return the sortOrder
     */
    public boolean getSortOrder() {
        return mSortOrder;
    }

    /**
     * @param sortOrder the sortOrder to set
     */
    public void setSortOrder(boolean sortOrder) {
        this.mSortOrder = sortOrder;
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
        // An unset field (0) or a negative value reads as 15; setPageSize(3) still returns 3, as
        // MINIMUM_PAGE_SIZE is not applied here.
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
     * Constructs ad hoc preferences for a list
     *
     * @param listname listname
     * @param appName name of the application
     * @param dataList datalist
     *
     * @return ad hoc preferences for the list
     */
    public static ListPreferences getAdhocPreferences(String listname, String appName,
            DataList dataList) {
        // Ad hoc preferences always use the application scope, whatever the caller's context.
        ListPreferences listPrefs = new ListPreferences(listname, appName, "application");
        listPrefs.setPageSize(DEFAULT_PAGE_SIZE);
        listPrefs.setPagingSupported(true);
        listPrefs.setSortingSupported(true);
        listPrefs.setSortOrder(SortOrder.ASCENDING);
        // The first column becomes the default sort column; a null or empty column array falls
        // back to NO_COLUMN.
        String[] columnNames = dataList.getColumnNames();
        if (columnNames != null && columnNames.length != 0) {
            listPrefs.setSortColumn(columnNames[0]);
        }
        else {
            listPrefs.setSortColumn(NO_COLUMN);
        }
        return listPrefs;
    }

    /**
     * Caches the preferences in both the session and the 'persistent' storage i.e. Core Server
     *
     * @param request the http request
     */
    @Override
    public void saveUserPreferences(HttpServletRequest request) {
        // The superclass call caches the preferences in the session before the serialized copy is
        // sent to the server.
        super.saveUserPreferences(request);
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            try {
                // The whole object, including the superclass state, is serialized, so field
                // changes affect previously stored bytes being read back.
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
            // The key is appName + "-" + name, for example "app-list"; getPreferences must build
            // the same key to find this entry.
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
    public static Preferences getPreferences(HttpServletRequest request,
                                             PreferenceType type,
                                             String name,
                                             String appName) {
        ListPreferences listPrefs = null;

        // The session copy wins, so a value cached here hides any newer value stored on the
        // server.
        listPrefs = (ListPreferences)getSessionPreferences(request, type, name, appName);
        if (listPrefs != null) {
            return listPrefs;
        }

        // attempt from server
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        byte[] serialized = null;
        try {
            // Same key format as saveUserPreferences.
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
                // If reading fails with an IOException or ClassNotFoundException, listPrefs stays
                // null and the superclass defaults are used instead.
                listPrefs = (ListPreferences)ois.readObject();
            }
            catch (IOException e) {
                // fall back on default preferences
            }
            catch (ClassNotFoundException e) {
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
            listPrefs = (ListPreferences)Preferences.getPreferences(request, type, name, appName);
        }

        // cache the preferences in the session
        if (listPrefs != null) {
            // Caching the result means the next call returns from the session without a server
            // round trip.
            listPrefs.cachePreferences(request);
        }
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
}
