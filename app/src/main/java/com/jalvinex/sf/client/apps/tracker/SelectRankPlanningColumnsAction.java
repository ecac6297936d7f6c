/*
 * Reuses every planning column hook unchanged and only changes where the user returns after
 * applying: the ranked planning folder view.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Same as the SelectPlanningColumnsAction, with the parent-page URL adjusted
 */
public class SelectRankPlanningColumnsAction extends SelectPlanningColumnsAction
{

    protected String getParentURL(HttpServletRequest request)
    {
        return UiUtil.generateUrl(request.getContextPath(), "/planning", "/do/viewPlanningFolderRank", RequestUtil.getRequestPath(request), null);
    }

}
