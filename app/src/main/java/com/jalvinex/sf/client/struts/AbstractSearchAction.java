package com.jalvinex.sf.client.struts;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.jalvinex.sf.client.common.WidgetParams;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Any Action that will perform a search in sourceforge should extend from this class.
 */
public abstract class AbstractSearchAction extends AbstractAction {

    /**
     * Prefix for search values.
     */
    public static final String SEARCH_PREFIX = "_appSearch_";

    /**
     * Required key is used to store the search id in the submitted URL.
     */
    public static final String KEY_SUBMITTED_SEARCH_ID = "_searchId";

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward protectedExecute(final ActionMapping actionMapping,
                                          final ActionForm actionForm,
                                          final HttpServletRequest httpServletRequest,
                                          final HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException, PermissionDeniedException {

        // disable list table filtering
        FilterManager.disableFiltering(httpServletRequest);

        // The mapped form must be an AbstractSearchForm; any other type fails with
        // ClassCastException.
        final AbstractSearchForm searchForm = (AbstractSearchForm) actionForm;
        // Three cases: an id with a submitted form re-caches under that id, an id alone restores
        // the cached form, and a new submission without a selected saved search caches under a
        // fresh id.
        String searchId = httpServletRequest.getParameter(KEY_SUBMITTED_SEARCH_ID);
        if (searchId != null) {
            // a search id was passed in with the request
            if (super.isSubmitted()) {
                // the form was submitted, so store it under the existing id
                try {
                    // A copy is cached so the cached search is detached from this request's form;
                    // the default clone is shallow, so referenced objects stay shared.
                    CacheManager.storeObject(CacheGroup.APP_SEARCH, httpServletRequest, searchId, searchForm.clone());
                } catch (CloneNotSupportedException e) {
                    throw new SfSystemException(e);
                }
            } else {
                // the form was not submitted, so we reload the form from the store
                final AbstractSearchForm cachedSearchForm = (AbstractSearchForm)
                        CacheManager.getObject(CacheGroup.APP_SEARCH, httpServletRequest, searchId);
                // The cached entry is null when nothing is stored under the id; reloadForm then
                // leaves the form as populated from the request.
                searchForm.reloadForm(httpServletRequest, cachedSearchForm);
            }
        } else if (super.isSubmitted() && StringUtil.isEmpty(httpServletRequest.getParameter("selectedSearchId"))) {
            // a new search was submitted; preprocess the parameters and store the form under a new id
            preprocessFormParameters(httpServletRequest, searchForm);
            try {
                // Must run before clone so the cached copy carries the submitted parameter map.
                searchForm.storeSubmittedParameterMap(httpServletRequest);
                // storeObject returns the generated id, used below to tag the following views.
                searchId = CacheManager.storeObject(CacheGroup.APP_SEARCH, httpServletRequest, searchForm.clone());
            } catch (CloneNotSupportedException e) {
                throw new SfSystemException(e);
            }
        }

        // Stays null when no id came in and nothing new was cached, for example when a saved
        // search is selected; then no id or token is passed on.
        if (searchId != null) {
            //we need to pass the searchID id to the display,print & export views, because these views will modify the 'search'
            //listing that is created in the execute method.  Without this id, we would have to base our work off of the last search done,
            //any changes made at the search page would not be reflected in the other views of this data
            WidgetParams.saveParameter(httpServletRequest, KEY_SUBMITTED_SEARCH_ID, searchId);

            //We want to save/pass the CSRFToken so that on Refresh on the search listing page, we don't get a CSRF error.
            WidgetParams.saveParameter(httpServletRequest, "_xsrftoken",
                    AuthCookie.getCookieValue(httpServletRequest.getCookies(), "_xsrftoken"));
        }
        // Runs in every case, whether or not a search was cached.
        return executeSearch(actionMapping, searchForm, httpServletRequest, httpServletResponse);
    }

    /**
     * This method allows the form data to be processed after being submitted, but before being
     * stored/reloaded.  Any processing required should be overridden in this subclass.
     * <br><br>
     * NOTE: The form should NOT be modified in this method, only the request parameter map can be tweeks.
     *
     * @param httpServletRequest Current request.
     * @param searchForm         populated form
     */
    protected void preprocessFormParameters(final HttpServletRequest httpServletRequest,
                                            final AbstractSearchForm searchForm) {

    }

    /**
     * This is the replacement for protectedExecute in the case of a SearchAction.  This provides all of the boiler
     * plate of storing/reloading/caching to the subclass.
     *
     * @param actionMapping      The current action mapping
     * @param searchForm         The correct search form
     * @param httpServletRequest Current request
     * @param httpServletResponse Current response
     * @return the internal Struts forward
     */
    protected abstract ActionForward executeSearch(final ActionMapping actionMapping,
                                                   final AbstractSearchForm searchForm,
                                                   final HttpServletRequest httpServletRequest,
                                                   final HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException, PermissionDeniedException;

    /**
     * Additional checks needed to determine if this should be valid submission
     *
     * @return true if these form was submitted
     * @see SfActionServlet#isSubmitted()
     */
    protected boolean isSubmitted() {

        HttpServletRequest request = SfActionServlet.getRequest();

        // check to determine if the form was submitted
        if (super.isSubmitted()) {
            return true;
        }

        // this next search only checks to see if this was a search
        final String formId = request.getParameter(KEY_SUBMITTED_SEARCH_ID);
        // Without a search id, only the base submitted check counts.
        if (formId == null) {
            return false;
        }

        // A search id that resolves to a cached search form counts as a submission even without
        // the submit flag.
        Object form = CacheManager.getObject(CacheGroup.APP_SEARCH, request, formId);
        if (form == null) {
            return false;
        }

        // lastly searchform must be a search form
        return (form instanceof AbstractSearchForm);
    }

    /**
     * Custom implementation to allow subclasses to verify that the SubmittedFlag has been set.
     *
     * @return true if submitted, false if no
     */
    protected boolean isFormSubmitted() {
        // Bypasses the search-id check in isSubmitted and reports only the base submitted flag.
        return super.isSubmitted();
    }
}
