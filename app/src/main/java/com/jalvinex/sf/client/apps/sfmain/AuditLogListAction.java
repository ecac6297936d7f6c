/*
 * Shows one page of the site-wide audit log of admin and framework events. After a permission
 * check it reads the listing filter, then loads the user's listing preferences or creates them,
 * with paging on and sorting off. It asks the auditing service for the total entry count and turns
 * that count into page size, number and count through DataListUtil.retrievePageInfo. Only then
 * does it fetch that page and save the list with its paging data for the view. The count must come
 * first, since the page calculation depends on it.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.auditing.AuditHistoryList;
import com.jalvinex.sf.server.services.auditing.AuditHistoryListFilter;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.SysToolsType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action used to display a list of events in an Audit Log.
 */
public class AuditLogListAction extends AbstractAction {

    /**
     * Listing name used for the filter, the page info and the saved list info, tying them to one
     * listing.
     */
    private static final String AUDIT_LOG_LIST = "auditLogList";

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
            InvalidUrlException, RBACPermissionDeniedException {

        // Throws before any data is read when the caller lacks the site-wide view permission.
        checkGeneralSiteWidePermission(SysToolsType.CATEGORY_VIEW.VIEW);
        // sysTools records whether the caller is a super user, and selectedLink marks the active
        // system tools entry.
        request.setAttribute("sysTools", isSuperUser());
        request.setAttribute("selectedLink", "systemToolsAuditLog");

	final UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

	// The filter object.
	Filter filter = null;
	// On a bad filter the error becomes a session message and filter stays null, so both service
	// calls below run with a null filter.
	try {
	    FilterableCollection filterables = new AuditHistoryListFilter();
	    filter = FilterManager.getFilter(request, "sfmain", AUDIT_LOG_LIST, filterables);

	} catch (FilterException e) {
	    SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
	}
	// Get user preferences, though we won't be able to sort this time.
	MultiSortListPreferences multiSlistPrefs =
	    MultiSortListPreferences.getPreferences(request, PreferenceType.LISTING,
		    "auditLogList", "sfmain");
	// With no stored preferences, defaults are created for this listing in the "sfmain" and
	// "application" scope.
	if (multiSlistPrefs == null) {
            multiSlistPrefs =
                new MultiSortListPreferences(AUDIT_LOG_LIST, "sfmain", "application");
	}

	// Paging only; sorting is not supported for the audit log
	multiSlistPrefs.setPagingSupported(true);
	// Sorting is switched off and saved on every request, so stored preferences cannot turn it
	// back on for this list.
	multiSlistPrefs.setSortingSupported(false);
	multiSlistPrefs.saveUserPreferences(request);

	// Call the auditing service
	final AuditingService auditingService = ServiceUtil.getAuditingService();

	int auditListEntriesCount = 0;

	try {
	    // The total is needed before the page fetch, because retrievePageInfo uses it to compute
	    // the page count.
	    auditListEntriesCount =
		auditingService.getAuditHistoryEntriesCountForAdminAndFrameworkEvents(filter, new UserSessionKey[] { sessionKey });
	} catch (SearchQuerySyntaxException e) {
	    throw new SfSystemException(e);
	}

	// work out the page to show
	final MultiSortListPreferences listPrefs = (MultiSortListPreferences) multiSlistPrefs.clone();
	// Works on a clone of the preferences that were just saved, and the same clone is handed to
	// createAndSaveListInfo.
	final int[] pageInfo =
	    DataListUtil.retrievePageInfo(request, AUDIT_LOG_LIST, listPrefs,
		    false, false, auditListEntriesCount);
	// pageInfo holds page size, page number and page count in that order; {25, 2, 4} fetches the
	// second page of 25 entries out of four pages.
	int pageSize = pageInfo[0];
	int pageNumber = pageInfo[1];
	int pageCount = pageInfo[2];
	AuditHistoryList auditList = null;

	// Only the selected page is fetched, with the same filter and session key used for the count.
	try {
	    auditList =
		auditingService.getAuditHistoryForAdminAndFrameworkEvents(filter, pageSize, pageNumber, new UserSessionKey[] { sessionKey });
	} catch (SearchQuerySyntaxException e) {
	    throw new SfSystemException(e);
	}

	// save list info
	DataListUtil.createAndSaveListInfo(request, listPrefs, AUDIT_LOG_LIST, (DataList) auditList,
		pageNumber, null, null, pageCount, auditListEntriesCount);

	// Both the list and its paging info are already saved on the request when the "auditLog" view
	// is reached.
	return actionMapping.findForward("auditLog");
    }

}
