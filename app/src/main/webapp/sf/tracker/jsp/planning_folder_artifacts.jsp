<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- A planning folder's artifacts: the tree view (ArtifactsTreeViewController: artifactList, viewType, in the columns
     selectedColumns, labelled by allColumnsMap), the rank view (ArtifactsRankViewController, a tree view: artifactListRank,
     in those columns and its rank) or the list view (ViewPlanningFolderListViewController: artifactList,
     artifactListSize), each shown by the planning folder's view action (planningFolderTitle); links to the other views
     and to the planning folder's page. --%>
<c:set var="rows" value="${empty artifactListRank ? artifactList : artifactListRank}"/>
<p><a id="treeView" href="${pageContext.request.contextPath}/tracker/do/viewPlanningFolderTree/${folderPath}"><bean:message key="planning_folder_views.tree"/></a>
   <a id="rankView" href="${pageContext.request.contextPath}/tracker/do/viewPlanningFolderRank/${folderPath}"><bean:message key="planning_folder_views.rank"/></a>
   <a id="listView" href="${pageContext.request.contextPath}/tracker/do/viewPlanningFolderList/${folderPath}"><bean:message key="planning_folder_views.list"/></a>
   <a id="planningFolder" href="${pageContext.request.contextPath}/planning/do/viewPlanningFolder/${folderPath}"><c:out value="${planningFolderTitle}"/></a></p>
<p id="viewType"><c:out value="${viewType}"/></p>
<table id="planningFolderArtifacts">
<c:choose><c:when test="${not empty selectedColumns}">
  <tr><c:forEach var="col" items="${selectedColumns}"><th><%@ include file="artifact_column_label.jspf" %></th></c:forEach><c:if test="${not empty artifactListRank}"><th><bean:message key="planning_folder_views.rank"/></th></c:if></tr>
  <c:forEach var="row" items="${rows}">
    <tr><c:forEach var="col" items="${selectedColumns}"><td><%@ include file="artifact_column_value.jspf" %></td></c:forEach><c:if test="${not empty artifactListRank}"><td>${row.rank}</td></c:if></tr>
  </c:forEach>
</c:when><c:otherwise>
  <tr><th><bean:message key="list_artifacts.id"/></th><th><bean:message key="tracker.title"/></th><th><bean:message key="list_artifacts.status"/></th><th><bean:message key="list_artifacts.priority"/></th><c:if test="${not empty artifactListRank}"><th><bean:message key="planning_folder_views.rank"/></th></c:if></tr>
  <c:forEach var="row" items="${rows}">
    <tr><td><a href="${pageContext.request.contextPath}/go/${row.id.guid}">${row.id.guid}</a></td>
      <td><c:out value="${row.title}"/></td><td><c:out value="${row.status}"/></td><td>${row.priority}</td><c:if test="${not empty artifactListRank}"><td>${row.rank}</td></c:if></tr>
  </c:forEach>
</c:otherwise></c:choose>
</table>
<c:if test="${empty rows}"><p><bean:message key="list_artifacts.none"/></p></c:if>
