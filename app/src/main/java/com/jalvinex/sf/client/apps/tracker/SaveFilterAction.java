/*
 * Saves the tracker filter criteria kept in the session under a name the user types. The criteria
 * sit in the session map "filterFieldValueMap", keyed by a request id. getRequestId takes that id
 * from the request parameter or, failing that, from the form, and getFieldValuesMap looks up the
 * entry. On submit, a blank or duplicate name returns to the "create" view with an error, and a
 * missing entry is handled as an expired session. Otherwise the filter is created, its entry is
 * removed from the session map, and a listing URL carrying the new filter id is put in "parentURL"
 * for the "success" view.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.search.InvalidSearchOrFilterFieldValueMapException;
import com.jalvinex.sf.server.services.search.SearchOrFilterAlreadyExistsException;
import com.jalvinex.sf.server.services.search.SearchOrFilterDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.SearchOrFilterFieldMap;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Save user editable filter.
 */
public class SaveFilterAction extends AbstractAction
{
    /**
     * Create user editable filter.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
    {
        FolderKey folderKey = getFolderKey();
        SaveSearchOrFilterForm form = (SaveSearchOrFilterForm) actionForm;
        ActionErrors errors = new ActionErrors();
        SearchService search = ServiceUtil.getSearchService();
        // The id is stored as a request attribute so the create view can send it back on the next
        // submit.
        String requestId = getRequestId(request, form);
        // Tunnel request ID through the request so we don't need to maintain it
        request.setAttribute("requestId", requestId);
        if (isSubmitted())
        {
            //Trim searchname if there are trailing and leading spaces
            String searchName= form.getSearchOrFilterName().trim(); 
            if (StringUtil.isEmpty(searchName))
            {
                errors.add("searchOrFilterName",
                        new ActionMessage("error.save.filter.empty_filter_name"));
                saveErrors(request, errors);
                // The trimmed value is written back so the redisplayed field shows what was
                // checked.
                form.setSearchOrFilterName(searchName);
                return findForward(actionMapping, "create");
            }
            try
            {
                Map filterFieldValuesMap = (Map) request.getSession().getAttribute("filterFieldValueMap");
                SearchOrFilterFieldMap fieldValuesMap = getFieldValuesMap(filterFieldValuesMap, requestId);
                // A null result means either the session map is gone or it holds no entry for this
                // request id; both are handled as an expired session.
                if (fieldValuesMap == null)
                {
                    String sessionExpiredURL = UiUtil.generateUrl(request.getContextPath(), "/tracker",
                            "/do/listArtifacts", RequestUtil.getRequestPath(request), null);
                    // The listing URL gets "?sessionExpired=true" and still goes to the "success"
                    // view, so the parent page reloads with that flag instead of saving anything.
                    sessionExpiredURL = sessionExpiredURL + "?sessionExpired=true";
                    request.setAttribute("parentURL", sessionExpiredURL);
                    return findForward(actionMapping, "success");
                }
                // Created with type "filter" in the current folder; a name already in use throws
                // the exception handled below.
                SearchOrFilterDO filterDO = search.createSearchOrFilter(folderKey, searchName, "filter",
                        fieldValuesMap, new UserSessionKey[] { getSessionKey() });
                request.setAttribute("filterName", "Filter:" + filterDO.getName());
                //remove only the processed map instead of removing the whole flattened map
                filterFieldValuesMap.remove(requestId);
                request.getSession().setAttribute("filterFieldValueMap",filterFieldValuesMap);
                String parentURL = UiUtil.generateUrl(request.getContextPath(), "/tracker",
                        "/do/listArtifacts", RequestUtil.getRequestPath(request), null);
                // With a new filter guid g, the URL ends in "?filterId=g&saved=true".
                parentURL = parentURL + "?" + "filterId" + "="
                        + filterDO.getId().getGuid() + "&"
                        + "saved" + "=true";
                request.setAttribute("parentURL", parentURL);
                return findForward(actionMapping, "success");
            }
            catch (InvalidSearchOrFilterFieldValueMapException ie)
            {
                // The map is not valid.
                throw new SfSystemException(ie);
            }
            catch (SearchOrFilterAlreadyExistsException e)
            {
                errors.add("searchOrFilterName", new ActionMessage("error.save.filter.filter_name_already_exists"));
                saveErrors(request, errors);
                return findForward(actionMapping, "create");
            }
        }
        // A request that was not submitted just shows the create form.
        return findForward(actionMapping, "create");
    }

    /**
     * Returns null when the session holds no map at all, or when the map has no entry for the
     * given id.
     */
    private SearchOrFilterFieldMap getFieldValuesMap(Map filterFieldValuesMap, String requestId)
    {
        SearchOrFilterFieldMap result = null;
        if (filterFieldValuesMap == null)
        {
            result = null;
        }
        else
        {
            result = (SearchOrFilterFieldMap) filterFieldValuesMap.get(requestId);
        }
        return result;
    }

    /**
     * The request parameter wins whenever it is non-empty; the form's value is used only when the
     * parameter is missing or empty.
     */
    private String getRequestId(HttpServletRequest request, SaveSearchOrFilterForm form)
    {
        String result;
        if (!StringUtil.isEmpty(request.getParameter("requestId")))
        {
            result = request.getParameter("requestId");
        }
        else
        {
            result = form.getRequestId();
        }
        return result;
    }

}
