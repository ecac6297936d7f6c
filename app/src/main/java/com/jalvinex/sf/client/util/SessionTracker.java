/*
 * Logs a start line and an end line for each page request and tags log output with the current
 * user and session. pageStart builds a PageRecord and logs its starting figures. The caller keeps
 * that record and passes it to pageEnd, which ends the record and logs duration, transfer times
 * and ending figures. Both methods set the SessionID logging context, and pageEnd removes it at
 * the end.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.profiler.PageProfile;
import com.galroto.ctf.base.profiler.PageRecord;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Utility class for writing nice log information.
 */
public class SessionTracker {

    private static Logger smLogger = Logger.getLogger(SessionTracker.class);

    /**
     * Threshold compared with PageRecord.getDuration(); pages that run longer get a (LONG) mark in
     * the end line.
     */
    private static final int LONG_PAGE_DURATION = 4000;

    /**
     * Log a page start.
     */
    public static PageRecord pageStart(HttpServletRequest request) {
        // getSession(false) does not create a session, so a request without one is logged as
        // nobody@NO_SESSION.
        HttpSession session = request.getSession(false);
        String username = session == null ? null : SessionManager.getUserName(session);
        String sessionId = session == null ? null : session.getId();

        setLoggerSessionContext(sessionId, username);

        // Produces a label such as "GET /projects/list", used in both the start and end lines next
        // to the profile ID.
        String requestURI = request.getMethod() + " " + request.getRequestURI();

        PageRecord pgRecord = new PageRecord(requestURI, sessionId, username, request.getHeader("user-agent"));
        PageProfile pageProfile = pgRecord.getPageProfile();

        smLogger.info("PAGE START: ID[" + pageProfile.getId() + "] URI[" + requestURI + "]" + " active["
                + pageProfile.getStartingActivePageRequests() + "] memoryAllocated["
                + pageProfile.getStartingAllocatedMemory() + "] memoryUsed[" + pageProfile.getStartingMemoryUse()
                + "] userAgent[" + pageProfile.getUserAgent() + "]");

        return pgRecord;
    }

    /**
     * Log a page end.
     */
    public static void pageEnd(HttpServletRequest request, PageRecord pgRecord, boolean isException) {
        // User and session are read again instead of being taken from pageStart, so the end line
        // shows a session created or a login made during the request.
        HttpSession session = request.getSession(false);
        String username = session == null ? null : SessionManager.getUserName(session);
        String sessionId = session == null ? null : session.getId();

        setLoggerSessionContext(sessionId, username);

        // With a null record nothing is logged, but the context is still removed below.
        if (pgRecord != null) {
            pgRecord.endPage(sessionId, username, isException);
            PageProfile pageProfile = pgRecord.getPageProfile();

            StringBuffer buf = new StringBuffer();

            String requestURI = request.getMethod() + " " + request.getRequestURI();
            buf.append("PAGE END: ID[").append(pageProfile.getId()).append("] URI[").append(requestURI).append("]");

            long duration = pgRecord.getDuration();
            buf.append(" duration[").append(duration).append("]");

            long downloadDuration = pageProfile.getDownloadDuration();
            // Transfer times appear only when positive, so pages without a download or upload get
            // a shorter line.
            if (downloadDuration > 0) {
                buf.append(" downloadDuration[").append(downloadDuration).append("]");
            }

            long uploadDuration = pageProfile.getUploadDuration();
            if (uploadDuration > 0) {
                buf.append(" uploadDuration[").append(uploadDuration).append("]");
            }

            buf.append(" active[").append(pageProfile.getEndingActivePageRequests()).append("]");

            buf.append(" memoryAllocated[").append(pageProfile.getEndingAllocatedMemory()).append("]");

            buf.append(" memoryUsed[").append(pageProfile.getEndingMemoryUse()).append("]");
            if (isException) {
                buf.append(" (EXCEPTION)");
            }
            if (duration > LONG_PAGE_DURATION) {
                buf.append(" (LONG)");
            }
            smLogger.info(buf.toString());
        }
        // Removes the context set above so it does not stay on later log calls.
        smLogger.mdcRemove("SessionID");
    }

    private static void setLoggerSessionContext(String sessionId, String username) {
        // Username u1 and session s9 give u1@s9; missing parts become nobody and NO_SESSION.
        String sessionContext = (username == null ? "nobody" : username) + "@"
                + (sessionId == null ? "NO_SESSION" : sessionId);
        smLogger.mdcPut("SessionID", sessionContext);
    }

}
