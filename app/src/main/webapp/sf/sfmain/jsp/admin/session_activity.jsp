<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Sessions (SessionActivityAction): each open session, its user, idle minutes and cache sizes. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.session_activity.pagetitle"/></h1>
<table border="1" id="sessionActivity">
  <tr><th><bean:message key="admin.session_activity.user"/></th><th><bean:message key="admin.session_activity.sessions"/></th>
    <th><bean:message key="admin.session_activity.idle"/></th><th><bean:message key="admin.session_activity.caches"/></th></tr>
  <c:forEach var="row" items="${sessionActivity}"><tr><td><c:out value="${row.username}"/> (<c:out value="${row.fullName}"/>)</td>
    <td>${row.activeSessionCount} / ${row.sessionCount}</td><td>${row.idleTime}</td>
    <td>${row.appSearchCacheSize} ${row.downloadCacheSize} ${row.exportCacheSize} ${row.listNavCacheSize} ${row.reportingCacheSize} ${row.searchCacheSize}</td></tr></c:forEach>
</table>
