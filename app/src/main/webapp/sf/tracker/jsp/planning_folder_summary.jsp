<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The open and closed artifacts of the project's top planning folders (PlanningFolderSummaryTreeController:
     planningFolderSummaryTree, baseTrackerUnit), or a folder's children (ListChildrenPlanningFoldersAction). --%>
<table id="planningFolderSummary">
  <c:forEach var="node" items="${planningFolderSummaryTree}">
    <tr><td><a href="${pageContext.request.contextPath}/tracker/do/viewPlanningFolderList/${node.path}"><c:out value="${node.title}"/></a>
      <c:if test="${node.parentOfChildren}"><a class="children" href="${pageContext.request.contextPath}/tracker/do/listChildrenPlanningFolders/${node.path}?planningFolderId=${node.id}&amp;rowId=${node.rowId}">+</a></c:if></td>
      <td>${node.totalOpen}</td><td>${node.totalClosed}</td><td>${node.remainingEffortSummary} <c:out value="${baseTrackerUnit}"/></td></tr>
  </c:forEach>
</table>
