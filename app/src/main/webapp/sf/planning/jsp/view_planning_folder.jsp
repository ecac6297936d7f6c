<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A planning folder (ViewPlanningFolderAction) beside the project's planning folder tree, which the sorted JSON
     list orders its folders by; its children and artifacts come from the JSON actions in list, rank or sort mode, its
     charts from the chart actions. --%>
<tiles:insert definition="planning.planningFolderNav"/>
<c:set var="fp" value="${folderPath.pathString}"/>
<h2 id="planningFolderTitle"><c:out value="${planningFolderTitle}"/></h2>
<p>mode: <span id="mode">${mode}</span></p>
<p><a id="createPlanningFolder" href="/sf/planning/do/createPlanningFolder/${fp}"><bean:message key="create_planning_folder.title"/></a>
 <a id="editPlanningFolder" href="/sf/planning/do/editPlanningFolder/${fp}"><bean:message key="edit_planning_folder.title"/></a>
 <a id="cutPlanningFolder" href="/sf/planning/do/movePlanningFolder/${fp}?moveAction=Cut"><bean:message key="planning.cut"/></a>
 <a id="pastePlanningFolder" href="/sf/planning/do/movePlanningFolder/${fp}?moveAction=Paste"><bean:message key="planning.paste"/></a>
 <a id="reorderFolders" href="/sf/planning/do/reorderFolders/${fp}"><bean:message key="reorder_planning_folder.title"/></a></p>
<p><a id="listChildren" href="/sf/planning/do/listChildrenSortedJSON/${fp}"><bean:message key="planning.children"/></a>
 <a id="artifacts" href="/sf/planning/do/viewPlanningFolderSortedJSON/${fp}"><bean:message key="planning.artifacts"/></a>
 <a id="capacity" href="/sf/planning/do/chartCapacityData/${fp}"><bean:message key="chart.capacity.title"/></a>
 <a id="burndown" href="/sf/planning/do/chartPlanningFolderBurndown/${fp}"><bean:message key="planning.burndown"/></a>
 <a id="summary" href="/sf/planning/do/chartOpenVsClosedData/${fp}"><bean:message key="chart.title.open_vs_closed"/></a></p>
<form action="/sf/planning/do/filterOnStatusPlanningFolder/${fp}" method="post" id="filterOnStatusForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <select name="statusFilter"><c:forEach var="v" items="FILTER_ACTIVE,SHOW_ALL"><option value="${v}"<c:if test="${(v == 'FILTER_ACTIVE') == filterActivePlanningFolder}"> selected</c:if>><bean:message key="planning.statusFilter.${v}"/></option></c:forEach></select>
  <input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>">
</form>
<tiles:insert definition="sf.monitorButton"/>
