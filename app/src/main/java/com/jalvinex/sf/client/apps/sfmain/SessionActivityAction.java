/*
 * Lists every open HTTP session for the session activity page, guarded by the site wide system
 * tools view permission. Open sessions come from SessionManager grouped per user. Each session
 * becomes one SessionDisplayData row holding the user's names, that user's session counts, minutes
 * idle and the sizes of six cache groups in the session. The rows reach the view as the
 * sessionActivity request attribute.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UserSessions;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.SysToolsType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * List user sessions open in the system.
 *
 */
public class SessionActivityAction extends AbstractAction {

    public ActionForward protectedExecute(
        ActionMapping actionMapping,
        ActionForm actionForm,
        HttpServletRequest request,
        HttpServletResponse response) 
        throws RBACPermissionDeniedException {
        checkGeneralSiteWidePermission(SysToolsType.CATEGORY_VIEW.VIEW);
        List sessionActivity = getSessionActivity();
        request.setAttribute("sessionActivity", sessionActivity);
        return findForward(actionMapping, "showSessionActivity");
    }

    /**
     * Row order follows the iteration order of the open sessions map and of each user's session
     * keys. Nothing is sorted.
     */
    private List getSessionActivity() {
        List sessionActivity = new ArrayList();

        Map openSessions = SessionManager.getOpenSessions();

        Collection allUserSessions = openSessions.values();

        Iterator iterator = allUserSessions.iterator();

        while (iterator.hasNext()) {

            UserSessions singleUserSessions = (UserSessions)iterator.next();
            UserDO userData = singleUserSessions.getUserData();
            // The counts are per user, so every row of the same user repeats the same two numbers.
            int sessionCount = singleUserSessions.getSessionCount();
            int activeSessionCount = singleUserSessions.getActiveSessionCount();

            Collection sessionKeys = singleUserSessions.getSessionKeys();

            for (Iterator iterator1=sessionKeys.iterator();
                      iterator1.hasNext();){

                UserSessionKey sessionKey =(UserSessionKey)iterator1.next();
                HttpSession session = singleUserSessions.getSessionObject(
                                                            sessionKey);

                SessionDisplayData displayRow = new SessionDisplayData();

                displayRow.setSessionId(sessionKey);
                displayRow.setUsername(userData.getUsername());
                displayRow.setFullName(userData.getFullName());
                displayRow.setSessionCount(sessionCount);
                displayRow.setActiveSessionCount(activeSessionCount);

                int idleTime = 0;
                try {
                    // Idle time is whole minutes since last access, truncated, so 150000 ms gives
                    // 2. A session invalidated after it was listed throws IllegalStateException
                    // here, and its row is dropped instead of added.
                    idleTime = (int)((System.currentTimeMillis() -
                                    session.getLastAccessedTime())/(1000*60));
                } catch (IllegalStateException ise) {
                    continue;
                }
                displayRow.setIdleTime(idleTime);
                // Each cache group reports its size within this session. These calls run only
                // after the idle time check has passed.
                displayRow.setAppSearchCacheSize(
                   CacheGroup.APP_SEARCH.getCacheSize(session));
                displayRow.setDownloadCacheSize(
                   CacheGroup.DOWNLOAD.getCacheSize(session));
                displayRow.setExportCacheSize(
                   CacheGroup.EXPORT.getCacheSize(session));
                displayRow.setListNavCacheSize(
                   CacheGroup.LIST_NAV.getCacheSize(session));
                displayRow.setReportingCacheSize(
                   CacheGroup.REPORTING.getCacheSize(session));
                displayRow.setSearchCacheSize(
                   CacheGroup.SEARCH.getCacheSize(session));

                sessionActivity.add(displayRow);
            }
        }
        return sessionActivity;
    }
}
