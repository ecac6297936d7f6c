<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A planning folder (ViewPlanningFolderAction) beside the project's planning folder tree, which the sorted JSON
     list orders its folders by; its child folders come from the trackers' summary rows, its artifacts from the JSON actions in list, rank or sort mode
     and from the tracker's tree and rank views, its charts from the chart actions; the mode switches between rank and
     sort (ViewPlanningFolderRankAction, ViewPlanningFolderSortAction), the columns of the views are chosen in the popup of
     the mode; the planning admin page for those who may (hasPlanningAdminPermission); Paste where the clipboard holds a
     folder to paste here (clipboardContainsFolder, which the navigation's PlanningFolderNavController sets through
     ClipboardUtil.isClipboardValid). --%>
<tiles:insert definition="planning.planningFolderNav"/>
<c:set var="fp" value="${folderPath.pathString}"/>
<h2 id="planningFolderTitle"><c:out value="${planningFolderTitle}"/></h2>
<p>mode: <span id="mode">${mode}</span>
 <c:choose><c:when test="${mode == 'rank'}"><a id="sortMode" href="/sf/planning/do/viewPlanningFolderSort/${fp}"><bean:message bundle="tracker" key="list.artifacts.sortmode.button"/></a></c:when>
 <c:otherwise><a id="rankMode" href="/sf/planning/do/viewPlanningFolderRank/${fp}"><bean:message bundle="tracker" key="list.artifacts.rankmode.button"/></a></c:otherwise></c:choose>
 <a id="selectColumns" href="/sf/tracker/do/${mode == 'rank' ? 'selectRankPlanningColumns' : 'selectPlanningColumns'}/${fp}"><bean:message bundle="tracker" key="select_columns.pagetitle"/></a>
 <c:if test="${hasPlanningAdminPermission}"><a id="adminPlanningFolders" href="/sf/planning/do/adminPlanningFolders/${projectPath.projectPathString}"><bean:message key="admin_planning_folders.title"/></a></c:if></p>
<p><a id="createPlanningFolder" href="/sf/planning/do/createPlanningFolder/${fp}"><bean:message key="create_planning_folder.title"/></a>
 <a id="editPlanningFolder" href="/sf/planning/do/editPlanningFolder/${fp}"><bean:message key="edit_planning_folder.title"/></a>
 <a id="cutPlanningFolder" href="/sf/planning/do/movePlanningFolder/${fp}?moveAction=Cut"><bean:message key="planning.cut"/></a>
 <c:if test="${clipboardContainsFolder}"><a id="pastePlanningFolder" href="/sf/planning/do/movePlanningFolder/${fp}?moveAction=Paste"><bean:message key="planning.paste"/></a></c:if>
 <a id="reorderFolders" href="/sf/planning/do/reorderFolders/${fp}"><bean:message key="reorder_planning_folder.title"/></a></p>
<p><a id="listChildren" href="/sf/tracker/do/listChildrenPlanningFolders/${fp}?planningFolderId=${planningFolderId.guid}&amp;rowId=${planningFolderId.guid}"><bean:message key="planning.children"/></a>
 <a id="artifacts" href="/sf/planning/do/viewPlanningFolderSortedJSON/${fp}"><bean:message key="planning.artifacts"/></a>
 <a id="treeView" href="/sf/tracker/do/viewPlanningFolderTree/${fp}"><bean:message bundle="tracker" key="planning_folder_views.tree"/></a>
 <a id="rankView" href="/sf/tracker/do/viewPlanningFolderRank/${fp}"><bean:message bundle="tracker" key="planning_folder_views.rank"/></a>
 <a id="capacity" href="/sf/planning/do/chartCapacityData/${fp}"><bean:message key="chart.capacity.title"/></a>
 <a id="burndown" href="/sf/planning/do/chartPlanningFolderBurndown/${fp}"><bean:message key="planning.burndown"/></a>
 <a id="summary" href="/sf/planning/do/chartOpenVsClosedData/${fp}"><bean:message key="chart.title.open_vs_closed"/></a></p>
<form action="/sf/planning/do/filterOnStatusPlanningFolder/${fp}" method="post" id="filterOnStatusForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <select name="statusFilter"><c:forEach var="v" items="FILTER_ACTIVE,SHOW_ALL"><option value="${v}"<c:if test="${(v == 'FILTER_ACTIVE') == filterActivePlanningFolder}"> selected</c:if>><bean:message key="planning.statusFilter.${v}"/></option></c:forEach></select>
  <input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>">
</form>
<tiles:insert definition="sf.monitorButton"/>
