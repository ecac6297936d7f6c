package com.jalvinex.sf.client.util;

import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Uses the cache to maintain information about items listed within a folder in
 * order to navigate through list items.
 */
public class ListNavigation {

    /** Key prefix for the ListNavigation object in the cache. */
    public static final String NAVIGATION_CACHE_KEY = "NAVIGATION@";

    /** Request attribute telling whether a previous item exists. */
    public static final String HAS_PREVIOUS = "hasPrevious";

    /** Request attribute telling whether a next item exists. */
    public static final String HAS_NEXT = "hasNext";

    /**
     * Stores a list of item names in a list and puts that object into the
     * cache.
     * 
     * @param request
     * @param dataList
     * @param itemNameField
     */
    public static void storeListForNavigation(HttpServletRequest request,
            DataList dataList, String itemNameField) {

        // The folder comes from the request; the overload below takes it explicitly.
        FolderPath folderPath = RequestUtil.getFolderPath(request);

        // The list order stored here defines what previous and next mean.
        List itemNameList = dataList.getColumnList(itemNameField);
        // The key must match the one getPreviousItem and getNextItem build from the item's folder
        // path.
        CacheManager.storeObject(CacheGroup.LIST_NAV, request,
                NAVIGATION_CACHE_KEY + folderPath.getPathString(), itemNameList);
    }

    /**
     * Stores a list of item names in a list and puts that object into the
     * cache.
     * 
     * @param request
     *            HttpServletRequest.
     * @param folderPath
     *            FolderPath.
     * @param dataList
     *            DataList.
     * @param itemNameField
     *            Field to name items by.
     */
    public static void storeListForNavigation(HttpServletRequest request,
            FolderPath folderPath, DataList dataList, String itemNameField) {

        List itemNameList = dataList.getColumnList(itemNameField);
        CacheManager.storeObject(CacheGroup.LIST_NAV, request,
                NAVIGATION_CACHE_KEY + folderPath.getPathString(), itemNameList);

    }

    /**
     * Prepares the list navigation links and booleans to notify templates
     * whether or not the links should be displayed.
     * 
     * @param request
     *            HttpServletRequest.
     */
    public static void prepareNavigationLinks(HttpServletRequest request) {

        ItemPath itemPath = RequestUtil.getItemPath(request);
        if (itemPath != null) {
            Boolean hasPrevious = (getPreviousItem(request, itemPath) != null);
            request.setAttribute(HAS_PREVIOUS, hasPrevious);

            Boolean hasNext = (getNextItem(request, itemPath) != null);
            request.setAttribute(HAS_NEXT, hasNext);

        } else {
            // Without an item path, both flags are false.
            request.setAttribute(HAS_PREVIOUS, Boolean.FALSE);
            request.setAttribute(HAS_NEXT, Boolean.FALSE);

        }
    }

    /**
     * Returns the ItemPath of the previous item to navigate to.
     * 
     * @param request
     *            HttpServletRequest.
     * @param itemPath
     *            ItemPath to find previous item for.
     * @return ItemPath of previous.
     */
    public static ItemPath getPreviousItem(HttpServletRequest request,
            ItemPath itemPath) {

        FolderPath folderPath = itemPath.getFolderPath();
        List itemNameList = (List) CacheManager.getObject(CacheGroup.LIST_NAV,
                request, NAVIGATION_CACHE_KEY + folderPath.getPathString());

        // No cached list for the folder means no navigation.
        if (itemNameList == null) {
            return null;
        }

        // indexOf uses equals and finds the first match. It returns -1 for an unlisted item and 0
        // for the first item, and both give null.
        int index = itemNameList.indexOf(itemPath.getItemName());
        if (index <= 0) {
            return null;
        }

        // Column values must be Strings, or this cast throws ClassCastException.
        return new ItemPath(folderPath, (String) itemNameList.get(index - 1));
    }

    /**
     * Returns the ItemPath of the next item to navigate to.
     * 
     * @param request
     *            HttpServletRequest.
     * @param itemPath
     *            ItemPath to find next item for.
     * @return ItemPath of next.
     */
    public static ItemPath getNextItem(HttpServletRequest request,
            ItemPath itemPath) {

        FolderPath folderPath = itemPath.getFolderPath();
        List itemNameList = (List) CacheManager.getObject(CacheGroup.LIST_NAV,
                request, NAVIGATION_CACHE_KEY + folderPath.getPathString());
        if (itemNameList == null) {
            return null;
        }

        int index = itemNameList.indexOf(itemPath.getItemName());
        // With 5 items, index 4 is last and gives null; index 3 gives the item at index 4.
        if ((index < 0) || (index >= (itemNameList.size() - 1))) {
            return null;
        }

        return new ItemPath(folderPath, (String) itemNameList.get(index + 1));
    }

}
