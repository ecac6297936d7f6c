/*
 * Keeps a per-session set of category paths that act as category filters, held under a single
 * session attribute. Adding and removing both look up the category to get its path, change the
 * set, and write it back. The set is a TreeSet ordered by FolderPathComparator, so paths that
 * comparator sees as equal are kept once. Writing back a null or empty set removes the attribute,
 * so getCategoryFilters returns null whenever no filters exist.
 */
package com.jalvinex.sf.client.apps.categorization;

import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.FolderPathComparator;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.categorization.CategoryDO;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CategoryFilterUtil {
    private static final String CATEGORY_FILTERS = "categoryFilters";

    /**
     * Returns the set stored in the session itself, so changes to it affect the session; returns
     * null when no filters are set.
     */
    public static Set getCategoryFilters(HttpServletRequest request) {
     	HttpSession session = SessionManager.getSession(request);
       	return (Set) session.getAttribute(CATEGORY_FILTERS);
    }

    private static void setCategoryFilters(HttpServletRequest request, Set categoryFilterSet) {
     	HttpSession session = SessionManager.getSession(request);
    	// Null and empty are both removed, which keeps any stored set non-empty.
    	if (categoryFilterSet == null || categoryFilterSet.size() == 0) {
        	session.removeAttribute(CATEGORY_FILTERS);
    	} else {
        	session.setAttribute(CATEGORY_FILTERS, categoryFilterSet);
    	}
    }

    public static void addCategoryFilter(HttpServletRequest request, CategoryKey categoryKey) throws NoSuchObjectException {
    	UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
    	CategorizationService catApi = ServiceUtil.getCategorizationService();
    	// Fetched first, so an unknown key throws NoSuchObjectException before the set is touched.
    	CategoryDO categoryData = catApi.getCategoryData(categoryKey, new UserSessionKey[]{sessionKey});

    	Set categoryFilterSet = getCategoryFilters(request);
    	if (categoryFilterSet == null) {
    		// Created on the first add with folder-path ordering; later adds reuse the set already
    		// in the session.
    		categoryFilterSet = new TreeSet(new FolderPathComparator());
    	}

    	categoryFilterSet.add(categoryData.getPath());
    	setCategoryFilters(request, categoryFilterSet);
    }

    /*
     *  Removes the path of the specified category from the filters stored in the session
     */
    public static void removeCategoryFilter(HttpServletRequest request, CategoryKey categoryKey) throws NoSuchObjectException {
    	UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
    	CategorizationService catApi = ServiceUtil.getCategorizationService();
    	CategoryDO categoryData = catApi.getCategoryData(categoryKey, new UserSessionKey[]{sessionKey});

    	Set categoryFilterSet = getCategoryFilters(request);
    	if (categoryFilterSet != null) {
    		// Removing the last path empties the set, and the write-back then drops the attribute
    		// altogether.
    		categoryFilterSet.remove(categoryData.getPath());
    		setCategoryFilters(request, categoryFilterSet);
    	}
    }

    public static void clearCategoryFilters(HttpServletRequest request) {
    	setCategoryFilters(request, null);
    }

}
