<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The trackers of the project with their open and closed counts (ListTrackersAction: trackerSummaryList). --%>
<h1><bean:message key="list_trackers.pagetitle"/></h1>
<table id="trackerSummaryList">
  <tr><th><bean:message key="list_trackers.tracker"/></th><th><bean:message key="list_trackers.open"/></th><th><bean:message key="list_trackers.closed"/></th></tr>
  <c:forEach var="row" items="${trackerSummaryList}">
    <tr><td><a href="${pageContext.request.contextPath}/tracker/do/listArtifacts/${row.path.pathString}"><c:out value="${row.title}"/></a></td>
      <td>${row.totalOpen}</td><td>${row.totalClosed}</td></tr>
  </c:forEach>
</table>
<c:if test="${empty trackerSummaryList}"><p><bean:message key="list_trackers.none"/></p></c:if>
<tiles:insert definition="tracker.teamSummary"/>
<tiles:insert definition="tracker.teamNav"/>
<tiles:insert definition="tracker.planningFolderSummaryTree"/>
