package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.text.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Utility methods for handling the "view type" of the various planning folder tree views within SourceForge.
 * 
 */
public class PlanningFolderTreeViewUtil
{
    public static final String SESSION_PF_VIEW_TYPE = "pfViewTypeMap";

    public static final String PARAM_VIEW_TYPE = "view";

    public static final String VIEW_TYPE_ALL = "all";
    public static final String VIEW_TYPE_OPEN = "open";
    public static final String VIEW_TYPE_CLOSE = "close";

    public static final Set<String> smValidViewTypes = new HashSet<>();
    static
    {
        smValidViewTypes.add(VIEW_TYPE_ALL);
        smValidViewTypes.add(VIEW_TYPE_OPEN);
        smValidViewTypes.add(VIEW_TYPE_CLOSE);
    }

    /**
     * @param request
     * @return the user selected view type for the given planning folder.
     */
    public static String determinePlanningFolderViewType(
        HttpServletRequest request,
        String pfKeyStr)
    {
        String viewType = VIEW_TYPE_OPEN;

        // retrieve the pfViewType Map from the session object bag.
        HttpSession session = request.getSession();
        // A per-session map from planning folder key to the last view type chosen, created on
        // first use.
        Map pfViewTypeMap = (Map) session.getAttribute(SESSION_PF_VIEW_TYPE);
        if (pfViewTypeMap == null)
        {
            pfViewTypeMap = new HashMap();
            session.setAttribute(SESSION_PF_VIEW_TYPE, pfViewTypeMap);
        }

        // grab the view type query parameter that may exist.
        String viewTypeParam = request.getParameter(PARAM_VIEW_TYPE);
        // With no parameter, the remembered view for this folder is used, falling back to "open".
        if (StringUtil.isEmpty(viewTypeParam))
        {
            // if we dont have a view type parameter then use what was previously used.
            if (pfViewTypeMap.containsKey(pfKeyStr))
            {
                viewType = (String) pfViewTypeMap.get(pfKeyStr);
            }
        }
        else
        {
            // quick sanity check to validate that it is a good view type param
            if (smValidViewTypes.contains(viewTypeParam))
            {
                viewType = viewTypeParam;
                // we have a view type query param, so override the view type

                // remember the viewType for planning folder for the rest of the session.
                pfViewTypeMap.put(pfKeyStr, viewType);
            }
        }
        return viewType;
    }
}
