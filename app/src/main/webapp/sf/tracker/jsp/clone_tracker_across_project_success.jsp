<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The end of a clone across projects (CloneTrackerAcrossProjectDetailsAction: messageKey). --%>
<h1><bean:message key="clone_tracker.pagetitle"/></h1>
<p id="cloneResult"><bean:message key="${messageKey}"/></p>
<p><a href="${pageContext.request.contextPath}/tracker/do/adminTrackers/${projectPath}"><bean:message key="admin_trackers.pagetitle"/></a></p>
