<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The trackers of the project with their open and closed counts and charts (ListTrackersAction: trackerSummaryList); the
     trackers admin page for those who may open it (hasTrackerAdminPermissions). --%>
<h1><bean:message key="list_trackers.pagetitle"/></h1>
<c:if test="${hasTrackerAdminPermissions}"><p><a id="adminTrackers" href="${pageContext.request.contextPath}/tracker/do/adminTrackers/${projectPath.projectPathString}"><bean:message key="admin_trackers.pagetitle"/></a></p></c:if>
<table id="trackerSummaryList">
  <tr><th><bean:message key="list_trackers.tracker"/></th><th><bean:message key="list_trackers.open"/></th><th><bean:message key="list_trackers.closed"/></th><th></th></tr>
  <c:forEach var="row" items="${trackerSummaryList}">
    <tr><td><a href="${pageContext.request.contextPath}/tracker/do/listArtifacts/${row.path.pathString}"><c:out value="${row.title}"/></a></td>
      <td>${row.totalOpen}</td><td>${row.totalClosed}</td>
      <td><a class="chartOpenVsClosed" href="${pageContext.request.contextPath}/tracker/do/chartOpenVsClosed/${row.path.pathString}"><bean:message key="chart.title.open_vs_closed"/></a>
        <a class="chartOpenByPriority" href="${pageContext.request.contextPath}/tracker/do/chartOpenByPriority/${row.path.pathString}"><bean:message key="chart.title.open_by_priority"/></a></td></tr>
  </c:forEach>
</table>
<c:if test="${empty trackerSummaryList}"><p><bean:message key="list_trackers.none"/></p></c:if>
<tiles:insert definition="tracker.teamSummary"/>
<tiles:insert definition="tracker.teamNav"/>
<tiles:insert definition="tracker.planningFolderSummaryTree"/>
