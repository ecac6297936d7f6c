<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The open and closed artifacts of the project's top planning folders (PlanningFolderSummaryTreeController:
     planningFolderSummaryTree, baseTrackerUnit), or a folder's children (ListChildrenPlanningFoldersAction), whose rows the
     folder's + puts under its row (sf.js showChildRows; each row's id is its row id); each folder's list, tree and rank views, its burndown
     chart and its own page (children, edit, cut and paste, settings); on the trackers page, the create form of a top-level
     folder (the root planning folder's child) for those who may create one (ListTrackersAction: hasPlanningAdminPermission). --%>
<c:if test="${hasPlanningAdminPermission}"><p><a id="createPlanningFolder" href="${pageContext.request.contextPath}/planning/do/createPlanningFolder/${projectPath.projectPathString}/planning"><bean:message key="planning_folder_summary.create"/></a></p></c:if>
<table id="planningFolderSummary">
  <c:forEach var="node" items="${planningFolderSummaryTree}">
    <tr id="${node.rowId}"><td><a href="${pageContext.request.contextPath}/tracker/do/viewPlanningFolderList/${node.path}"><c:out value="${node.title}"/></a>
      <c:if test="${node.parentOfChildren}"><a class="children" href="${pageContext.request.contextPath}/tracker/do/listChildrenPlanningFolders/${node.path}?planningFolderId=${node.id}&amp;rowId=${node.rowId}" onclick="showChildRows(this, event)">+</a></c:if></td>
      <td>${node.totalOpen}</td><td>${node.totalClosed}</td><td>${node.remainingEffortSummary} <c:out value="${baseTrackerUnit}"/></td>
      <td><a class="treeView" href="${pageContext.request.contextPath}/tracker/do/viewPlanningFolderTree/${node.path}"><bean:message key="planning_folder_views.tree"/></a>
        <a class="rankView" href="${pageContext.request.contextPath}/tracker/do/viewPlanningFolderRank/${node.path}"><bean:message key="planning_folder_views.rank"/></a>
        <a class="burndown" href="${pageContext.request.contextPath}/tracker/do/chartBurndown/${node.path}"><bean:message key="chart.title.burndown"/></a>
        <a class="folderPage" href="${pageContext.request.contextPath}/planning/do/viewPlanningFolder/${node.path}"><bean:message key="planning_folder_views.page"/></a></td></tr>
  </c:forEach>
</table>
