/*
 * Orders category rows ascending by the joined titles of their folder ancestors rather than by a
 * single title. Each path string is built once per folder path through the core service. It is
 * then cached in a map for the life of the comparator, so repeated comparisons during one sort
 * reuse it instead of repeating the lookup.
 */
package com.jalvinex.sf.server.services.categorization;

import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.PathRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CategoryRowComparator extends ColumnComparator {
    private Map mCategoryTitles;
    private CoreService mCoreService;

    public CategoryRowComparator() {
        super("title", DataListSortOrder.ASCENDING);
        mCoreService = ServiceUtil.getCoreService();
        mCategoryTitles = new HashMap();
    }

    public int compare(Object o1, Object o2) {
        CategoryRow row1 = (CategoryRow)o1;
        CategoryRow row2 = (CategoryRow)o2;
        return compareStrings(getFullTitle(row1.getPath()), getFullTitle(row2.getPath()));
    }

    /**
     * Cache hits depend on FolderPath equality. On a miss, every ancestor title is appended in
     * list order with a slash after each, so ancestors titled A and B give "A/B/", and an empty
     * list gives "".
     */
    private String getFullTitle(FolderPath category) {
        if (mCategoryTitles.containsKey(category)) {
            return (String)mCategoryTitles.get(category);
        } else {
            PathList paths = mCoreService.listFolderAncestors(category, new UserSessionKey[0]);
            StringBuffer categoryTitlesBuffer = new StringBuffer();
            for (Iterator iter = paths.iterator(); iter.hasNext(); ) {
                PathRow pathRow = (PathRow)iter.next();
                categoryTitlesBuffer.append(pathRow.getTitle());
                categoryTitlesBuffer.append('/');
            }
            String thisCategoryTitles = categoryTitlesBuffer.toString();
            mCategoryTitles.put(category, thisCategoryTitles);
            return thisCategoryTitles;
        }
    }
}
