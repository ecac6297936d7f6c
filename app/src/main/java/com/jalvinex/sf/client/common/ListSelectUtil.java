package com.jalvinex.sf.client.common;

import com.jalvinex.sf.common.util.RequestUtil;

import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.ServletRequest;

/**
 * Utility for getting the checkbox values from the listSelectForm for selecting
 * list items.
 * 
 */
public class ListSelectUtil {

    /** item select checkbox name **/
    public final static String ITEM_SELECT_KEY = "_listItem";

    
    /** deltaitem select checkbox name **/
    public final static String DELTA_ITEM_SELECT_KEY = "_deltalistItem";


    /** item select all checkbox name **/
    public final static String ITEM_SELECT_ALL_KEY = "_listCheckAll";

    /** submitter url full or relative **/
    public final static String SUBMITTER_URL = "_submitterURL";

    /**
     * Returns the items selected in the form.
     *
     * @param request the servlet request
     * @return the items id selected
     */
    public static String[] getSelectedItems(ServletRequest request) {
        String[] items = request.getParameterValues(ITEM_SELECT_KEY);
        if (items == null) {
            // An empty array instead of null lets callers loop without a null check.
            items = new String[0]; // null case
        }
        return items;
    }

    /**
     * Returns the items selected in the form sorted by the ordinal position
     *
     * @param request the servlet request
     * @param prefix to the ordinal id
     * @return the items id selected
     */
    public static String[] getSortedSelectedItems(ServletRequest request, final String prefix) {
        String[] items = request.getParameterValues(ITEM_SELECT_KEY);
        if (items == null){
            items = new String[0]; // null case
        }
        // Only the prefix length is skipped; its text is not checked. The rest must be a decimal
        // integer, e.g. with prefix "row", "row10" and "row2" sort as 2 then 10. A non-numeric
        // rest throws NumberFormatException, and a value shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        final int prefixLength = prefix.length();
        // The array is sorted in place, and that same array is returned.
        Arrays.sort(items, new Comparator() {
            public int compare(Object o1, Object o2) {
                String s1 = (String)o1;
                String s2 = (String)o2;
                Integer int1 = Integer.valueOf(s1.substring(prefixLength));
                Integer int2 = Integer.valueOf(s2.substring(prefixLength));
                return int1.compareTo(int2);
            }
        });
        return items;
    }

    /**
     * Returns the sanitized URL that submitted the form.
     *
     * @param request the servlet request
     * @return the URL that submitted the form, either full or relative
     */
    public static String getSubmitterURL(ServletRequest request) {
        // The submitted value always passes through RequestUtil.sanitzeForwardUrl before it is
        // returned.
        return RequestUtil.sanitzeForwardUrl(request.getParameter(SUBMITTER_URL));
    }

    /**
     * Returns the deltaitems selected in the form. For deltaitem, checked value is the order number
     *
     * @param request the servlet request
     * @return the deltaitems selected
     */
    public static String[] getDeltaSelectedItems(ServletRequest request) {
        // The values are order numbers but are returned unparsed, as strings.
        String[] items = request.getParameterValues(DELTA_ITEM_SELECT_KEY);
        if (items == null) {
            items = new String[0]; // null case
        }
        return items;
    }


}
