package com.jalvinex.sf.client.common;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.ItemHistoryManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the values the menu bar renders. The URL base, history track, current item guid and help
 * topic path are read once, when the object is built. The other getters read the request bound to
 * the current thread through SfActionServlet.getRequest() on every call, so they reflect that
 * request rather than the one passed to the constructor.
 */
public class MenuBarData {

    /** Base url (path) to this app */
    private String mUrlBase;

    /** Path part of top level help topic URL */
    private String mHelpTopicPath;
    
    /** history track the user is going through in the project */
    private Collection mHistoryTrack;
    
    /** Globally unique identifier of the object that user is viewing/editing */
    private String mCurrentItemGuid;

    /**
     * Constructor
     * 
     * @param request request
     */
    public MenuBarData(HttpServletRequest request) {
        mUrlBase = RequestUtil.getUrlBase(request);
        
        if (request.getAttribute("historyTrack") != null) {
            // The attribute must be a ConcurrentSkipListMap or this cast throws
            // ClassCastException. When the attribute is absent, mHistoryTrack stays null.
            ConcurrentSkipListMap historyTrack = (ConcurrentSkipListMap) request.getAttribute("historyTrack");
            
            // Only the map's values are kept, re-sorted by the item history comparator, so the
            // map's own key order is discarded.
            ConcurrentSkipListSet allOrderedValues = orderHistoryTrackValues(historyTrack);
            
            // Removal happens after sorting, so the result keeps the comparator order.
            ConcurrentSkipListSet orderedValuesWithoutCurrent = getHistoryTrackValuesWithoutCurrent(allOrderedValues, request);;
            
            mHistoryTrack  = orderedValuesWithoutCurrent;
        }
        // Stays null when the request carries no currentItemGuid attribute.
        if (request.getAttribute("currentItemGuid") != null) mCurrentItemGuid = (String)request.getAttribute("currentItemGuid");
        mHelpTopicPath = SfConfiguration.getConfiguration().getHelpTopicPath();
    }
    
    /**
     * Order the history track values using the item history comparator
     */
    private ConcurrentSkipListSet orderHistoryTrackValues(ConcurrentSkipListMap historyTrack) {
        // A ConcurrentSkipListSet uses the comparator for both order and equality. The comparator
        // breaks a tie in creation time by object key, so no two history entries collapse.
        ConcurrentSkipListSet result = new ConcurrentSkipListSet(new ExtendedCollectionUtils.ItemHistoryManagerComparator());
        result.addAll(historyTrack.values());
        return result;
    }
    
    /**
     * Removes the current item from the user history track set 
     */
    private ConcurrentSkipListSet getHistoryTrackValuesWithoutCurrent(ConcurrentSkipListSet historyTrack, HttpServletRequest request) {
        ConcurrentSkipListSet historyTrackWithoutCurrent = new ConcurrentSkipListSet(new ExtendedCollectionUtils.ItemHistoryManagerComparator());
        Object[] historyTrackArray = historyTrack.toArray();
        // The current item is matched with equals() against this attribute, not with the
        // comparator.
        ItemHistoryManager currentItemHistoryManager = (ItemHistoryManager)request.getAttribute("currentItemHistoryManager");
  
        for (int i=0; i < historyTrackArray.length; i++) {
           
            // the current item is only left out when it has an object key; otherwise every item is kept
            if (currentItemHistoryManager != null && currentItemHistoryManager.getObjectKey() != null) {
                if (!historyTrackArray[i].equals(request.getAttribute("currentItemHistoryManager")))
                    historyTrackWithoutCurrent.add(historyTrackArray[i]);    
            } else {
                historyTrackWithoutCurrent.add(historyTrackArray[i]);    
            }
            
        }
        return historyTrackWithoutCurrent;
    }
    /**
     * Gets UrlBase attribute of the SF application.
     *
     * @return UrlBase attribute
     */
    public String getUrlBase() {
        return mUrlBase;
    }

    /**
     * Gets HelpTopicId attribute. The help topic's id.
     *
     * @return HelpTopicId attribute
     */
    public String getHelpTopicId() {
        // Read on each call from the current thread's request, not captured at construction.
        return (String) SfActionServlet.getRequest().getAttribute("helpTopicId");
    }

    /**
     * Getter for HelpTopicPath attribute. The help topic's path.
     *
     * @return HelpTopicPath attribute
     */
    public String getHelpTopicPath() {
        return mHelpTopicPath;
    }

    /**
     * Gets SfPage attribute.
     *
     * @return SfPage attribute
     */
    public String getSfPage() {
        return (String) SfActionServlet.getRequest().getAttribute("sfPage");
    }

    /**
     * Gets SfMast attribute.
     *
     * @return SfMast attribute
     */
    public String getSfMast() {
        return (String) SfActionServlet.getRequest().getAttribute("sfMast");
    }

    /**
     * Gets the URL the user will be directed to after signing in from global login
     *
     * @return GlobalLoginReturnToURL attribute
     */
    public String getGlobalLoginReturnToURL() {
        // order of precedence is return URL taken from the request attribute (if present), then RequestUtil.getReturnUrl
        String returnUrl = (String)SfActionServlet.getRequest().getAttribute("globalLoginReturnToURL");
        // Falls back to RequestUtil.getReturnUrl only when no request attribute was set.
        if (returnUrl == null) {
            returnUrl = RequestUtil.getReturnUrl(SfActionServlet.getRequest());
        }

        // Never returns null; when neither source gives a URL, the result is an empty string.
        if (returnUrl == null) {
            returnUrl = "";
        }
        return returnUrl;

    }

    /**
     * Gets SiteAdminURL attribute.
     *
     * @return SiteAdminURL attribute
     */
    public String getSiteAdminURL() {
        return (String) SfActionServlet.getRequest().getAttribute("siteAdminURL");
    }

    /**
     * Gets current project path attribute.

     * @return CurrentProjectPath attribute
     */
    public String getCurrentProjectPath() {
        HttpServletRequest req = SfActionServlet.getRequest();
        ProjectPath path = RequestUtil.getProjectPath(req);
        String projectPathString = null;
        // Returns null when the request has no project path.
        if (path != null) {
            projectPathString = path.getProjectPathString();
        }
        return projectPathString;
    }

    /**
     * Get the Site Linked Applications for the project menu
     *
     * @return linked applications associated to the site
     */
    public LinkedApplicationList getSiteLinkedApplications() {
        LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
        try {
            LinkedApplicationList linkedApplicationList = linkedApplications.listSiteLinkedApplications(
                                                                new
                                                                    UserSessionKey[]{ SessionManager.getUserSessionKey(SfActionServlet.getRequest().getSession()) });
            return linkedApplicationList;
        } catch (RBACPermissionDeniedException rbacpde) {
           // A permission denial yields null instead of a list, so callers must handle null.
           return null;
        }
    }

    /**
     * Gets flag indicating if categorization is enabled
     *
     * @return true if categorization properties are enabled
     */

    public boolean isCategorizationEnabled() {
        CategorizationService catApi = ServiceUtil.getCategorizationService();
        // get user session key
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(SfActionServlet.getRequest().getSession());
        return catApi.isCategorizationEnabled(new UserSessionKey[] {userSessionKey});
    }
    
    /**
     * Gets history track attribute.
     * 
     * @return history track attribute
     */
    public Collection getHistoryTrack() {
        // Null when the constructing request had no historyTrack attribute.
        return mHistoryTrack;
    }
    
    /**
     * Gets current item guid that the user is viewing/editing
     * @return Globally unique identifier of the object that user is viewing/editing
     */
    public String getCurrentItemGuid(){
    	return mCurrentItemGuid;
    }
    
    /**
     * Gets edit history track attribute, with titles cut to 30 characters.
     * 
     * @return edit history track attribute
     */
    
    public RecentObjectList getEditHistoryTrack() {
    	UserSessionKey userSessionKey = SessionManager.getUserSessionKey(SfActionServlet.getRequest().getSession());
        RecentObjectList recentObjectList = ServiceUtil.getAuditingService()
            .listRecentObjects(new
               UserSessionKey[]{ userSessionKey });
        Iterator iterator = recentObjectList.iterator();
        while (iterator.hasNext()) {
        	RecentObjectRow row = (RecentObjectRow)iterator.next();
        	String title = row.getTitle();
        	// The title is overwritten on the rows of the returned list itself.
        	title = StringUtil.cutString(title, 30, true);
        	row.setTitle(title);
        }
        return recentObjectList;
    }
    
    /**
     * Gets wether or not this user on this session can create projects
     * @return wether or not this user on this session can create projects
     */
    public boolean canCreateProject(){
        boolean canRequestProject = false;
        HttpServletRequest request = SfActionServlet.getRequest();
        
        String ua = request.getHeader("User-Agent");
        // The match is case-sensitive. Any User-Agent containing "httpunit" gets false before
        // permissions are looked at.
        boolean isHttpTest = ua != null && ua.indexOf("httpunit") != -1;
        // disable the create project item in the navigation menu
        if (isHttpTest) {
            return false;
        }
        
        boolean hasCreatePermission = AccessControl.hasSiteWideGeneralPermission(request, ProjectType.CATEGORY_CREATE.CREATE_PROJECT);
        // session key lookup; the key itself is not used
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
       
        // without the permission, creation is allowed only when not hosted and not restricted
        ConfigurationDO config = SfConfiguration.getConfiguration();

        
        
        // && binds tighter than ||, so this reads as: permission, or (not hosted and not
        // restricted).
        if (hasCreatePermission || 
            !config.getIsHostedMode() && 
            !config.getRestrictCreateProject()) {
            canRequestProject = true;
        } else {
            canRequestProject = false;
        }
        return canRequestProject;
    }
}
