<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Recent activity (RecentActivityAction): the recent pages and SOAP calls with their profiles; profiling switches. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.recent_activity.pagetitle"/></h1>
<p><a href="${s}/recentActivity?action=clear"><bean:message key="admin.recent_activity.clear"/></a> |
  <a href="${s}/recentActivity?action=${queryProfilingEnabled ? 'disable' : 'enable'}QueryProfiling"><bean:message key="admin.recent_activity.query_profiling"/>: ${queryProfilingEnabled}</a> |
  <a href="${s}/recentActivity?action=${apiProfilingEnabled ? 'disable' : 'enable'}ApiProfiling"><bean:message key="admin.recent_activity.api_profiling"/>: ${apiProfilingEnabled}</a> |
  <a href="${s}/recentActivity?action=${eventProfilingEnabled ? 'disable' : 'enable'}EventProfiling"><bean:message key="admin.recent_activity.event_profiling"/>: ${eventProfilingEnabled}</a> |
  <a href="${s}/exportActivity?page=all"><bean:message key="admin.recent_activity.export"/></a></p>
<table border="1" id="recentActivity">
  <c:forEach var="r" items="${recentActivity}"><tr><td><a href="${s}/recentActivity?page=${r.id}">${r.id}</a></td>
    <td><c:out value="${r.pageProfile.uri}"/></td><td><c:out value="${r.pageProfile.username}"/></td><td>${r.duration}</td></tr></c:forEach>
</table>
<table border="1" id="recentSoapActivity">
  <c:forEach var="r" items="${recentSoapActivity}"><tr><td><a href="${s}/recentActivity?soapRequest=${r.soapRequestProfile.id}">${r.soapRequestProfile.id}</a></td>
    <td>${r.soapRequestProfile.duration}</td></tr></c:forEach>
</table>
