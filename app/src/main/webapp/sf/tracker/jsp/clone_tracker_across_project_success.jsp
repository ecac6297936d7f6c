<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The end of a clone across projects (CloneTrackerAcrossProjectDetailsAction: messageKey, the id of its session
     message, which the layout shows); on to the trackers admin page. --%>
<h1><bean:message key="clone_tracker.pagetitle"/></h1>
<p><a id="cloneResult" href="${pageContext.request.contextPath}/tracker/do/adminTrackers/${projectPath}?_message=${messageKey}"><bean:message key="admin_trackers.pagetitle"/></a></p>
