<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project-wide reports, the finest of each object type (ProjectMetricsController: reportsList). --%>
<h1><bean:message key="project_metrics.pagetitle"/></h1>
<table>
  <tr><th><bean:message key="project_metrics.report"/></th><th><bean:message key="project_metrics.object_type"/></th><th><bean:message key="project_metrics.time_scale"/></th></tr>
  <c:forEach var="report" items="${reportsList}">
    <tr><td><c:out value="${report.label}"/></td><td><c:out value="${report.objectType}"/></td><td><c:out value="${report.timeScale}"/></td></tr>
  </c:forEach>
</table>
<c:if test="${empty reportsList}"><p><bean:message key="project_metrics.none"/></p></c:if>
