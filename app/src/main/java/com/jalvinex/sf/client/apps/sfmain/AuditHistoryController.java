/*
 * Fills request attributes for the audit history tile: a row style, the selected tab, the auditing
 * property type constants, and the filtered audit history of an object or, failing that, of the
 * request path. The filter is read through FilterManager under the "sfmain" auditHistoryList
 * listing and passed to the auditing service. The resulting list is registered with DataListUtil
 * for display and scanned by getEditorList to build the distinct creators offered by the filter.
 * Service lookup failures are rethrown as SfSystemException.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.RowStyle;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.auditing.AuditHistoryList;
import com.jalvinex.sf.server.services.auditing.AuditHistoryListFilter;
import com.jalvinex.sf.server.services.auditing.AuditHistoryRow;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Populates the request with the audit history of an object or path.
 */
public class AuditHistoryController implements Controller {

    /**
     * Listing name shared by the filter lookup and DataListUtil.prepareDataList, so the saved
     * filter and the displayed list refer to the same listing.
     */
    public static final String AUDIT_HISTORY_LIST = "auditHistoryList";

    /**
     * Default tab, used when neither the request parameter nor a request attribute names one.
     */
    public static final String HISTORY_TAB = "history";


    /**
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse,
     *      javax.servlet.ServletContext)
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {

	// Session key passed, as a one-element array, to each auditing service call below.
	final UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        // Setting rowStyle
        request.setAttribute("rowStyle", new RowStyle());

	// The filter object.
	Filter filter = null;
	// A bad filter does not abort the page: the error is queued as a session message and filter
	// stays null, so the service is then called with a null filter.
	try {
	    FilterableCollection filterables = new AuditHistoryListFilter();
	    filter = FilterManager.getFilter(request, "sfmain", AUDIT_HISTORY_LIST, filterables);
	} catch (FilterException e) {
	    SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
	}
	// Define the selectedTab.
	String parameterTab = request.getParameter("selectedTab");
	final String selectedTab;
	// Tab precedence is a non-empty "selectedTab" parameter, then a "selectedTab" attribute set
	// earlier in the request, then HISTORY_TAB; with neither present the result is "history".
	if (StringUtil.isEmpty(parameterTab)) {
	    String attributeTab = (String) request.getAttribute("selectedTab");
	    if (attributeTab == null) {
		selectedTab = HISTORY_TAB;
	    } else {
		selectedTab = attributeTab;
	    }
	} else {
	    selectedTab = parameterTab;
	}
	// Written back so the tile reads the resolved tab from one attribute.
	request.setAttribute("selectedTab", selectedTab);

	// Add the data types to the request, to distinguish the property
	// type on UI.
	request.setAttribute("dateProperty", AuditingPropertyType.DATE);
	request.setAttribute("stringArrayProperty", AuditingPropertyType.STRINGARRAY);
	request.setAttribute("userKeyArrayProperty", AuditingPropertyType.USER_KEY_ARRAY);
	request.setAttribute("usernameProperty", AuditingPropertyType.USERNAME);
	request.setAttribute("relationshipKeyProperty", AuditingPropertyType.RELATIONSHIP_KEY);
	request.setAttribute("rankProperty", AuditingPropertyType.RANK);

	// getting the audit object from request..
	ObjectKey objectKey = (ObjectKey) request.getAttribute("auditObject");
	// Call the auditing service
	final AuditingService auditingService = ServiceUtil.getAuditingService();
	// Stays null when there is neither an audit object nor a request path, and in that case no
	// list or creator attributes are set.
	AuditHistoryList auditHistoryList = null;

	try {
	    // An "auditObject" key set earlier in the request, as AuditLogAction does, wins; the
	    // request path is only consulted when none was set.
	    if (objectKey != null) {
		auditHistoryList =
		    auditingService.getAuditHistoryIncludeAssociationAndAttachment(objectKey, filter,
		            new UserSessionKey[] { sessionKey });

		// prepareDataList registers the result under the same listing name used for the filter, so
		// paging and filtering refer to one listing.
		DataListUtil.prepareDataList(request, "sfmain", AUDIT_HISTORY_LIST,
			(DataList) auditHistoryList);

		// Adding UserList to version edited by filter
		request.setAttribute("creatorListValues", getEditorList(auditHistoryList));

	    } else {
		Path path = RequestUtil.getRequestPath(request);
		// A null path means nothing is fetched and the tile gets no history list.
		if (path != null) {
		    auditHistoryList =
			auditingService.getAuditHistoryIncludeAssociationAndAttachment(path, filter, new UserSessionKey[] { sessionKey });

		    DataListUtil.prepareDataList(request, "sfmain", AUDIT_HISTORY_LIST,
			    (DataList) auditHistoryList);

		    // Adding UserList to version edited by filter
		    request.setAttribute("creatorListValues", getEditorList(auditHistoryList));
		}
	    }
	} catch (SearchQuerySyntaxException e) {
	    // Both checked service exceptions are wrapped in the unchecked SfSystemException, so they
	    // surface as system errors rather than as filter messages.
	    throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
	}

    }

    /**
     * Get the UserList containing unique user who created the audit history.
     * 
     * @param auditHistoryList the audit history to collect the creators from
     * 
     * @return the list of usernames and full names of the creators
     */
    private UserList getEditorList(AuditHistoryList auditHistoryList) {
	// Maps each creator username to a full name, keeping the first one seen; rows by alice, bob,
	// alice yield two entries.
	Map users = new HashMap();
	for (Iterator iterator = auditHistoryList.iterator(); iterator.hasNext();) {
	    AuditHistoryRow row = (AuditHistoryRow) iterator.next();
	    // The test is get() == null, so if the stored full name is null a later row for the same
	    // user replaces it.
	    if (users.get(row.getCreatedBy()) == null) {
		users.put(row.getCreatedBy(), row.getCreatorFullName());
	    }
	}

	UserList userList = new UserList();
	// The two column names let the list be rendered as username and full name pairs.
	userList.setColumnNames(new String[] { "username", "fullName" });
	Set usernames = users.keySet();
	// HashMap key order is unspecified, so the creators come out in no set order, not in history
	// order.
	for (Iterator iterator = usernames.iterator(); iterator.hasNext();) {
	    String username = (String) iterator.next();
	    UserRow row = new UserRow();
	    row.setUsername(username);
	    row.setFullName((String) users.get(username));
	    userList.add(row);
	}
	// An empty history gives an empty UserList that still carries the column names.
	return userList;
    }

}
