<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Update the chosen (or all listed) artifacts together (MassUpdateArtifactsAction, MassUpdateArtifactsForm: statusFieldDO,
     priorities, assignedToUserList, unchangedValue, viewedListCacheKey, selectedListCacheKey, progressCacheKey); a field
     left at unchangedValue keeps each artifact's value; the planning folder and team, chosen in the pickers, change
     where ticked (updatePlanningFolder, updateTeam; none chosen: none). --%>
<h1><bean:message key="mass_update.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<p><bean:message key="mass_update.counts" arg0="${selectedListCount}" arg1="${viewedListCount}"/></p>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/massUpdateArtifacts/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="viewedArtifactList" value="${viewedListCacheKey}">
  <input type="hidden" name="selectedArtifactList" value="${selectedListCacheKey}">
  <input type="hidden" name="progressGuid" value="${progressCacheKey}">
  <c:forEach var="name" items="group,category,customer,reportedInRelease,resolvedInRelease"><input type="hidden" name="${name}" value="${unchangedValue}"></c:forEach>
  <p><label><input type="radio" name="sourceList" value="selectedList"<c:if test="${selectedListCount != '0'}"> checked</c:if>><bean:message key="mass_update.selected"/></label>
     <label><input type="radio" name="sourceList" value="viewedList"<c:if test="${selectedListCount == '0'}"> checked</c:if>><bean:message key="mass_update.viewed"/></label></p>
  <p><label><bean:message key="list_artifacts.status"/> <select name="status"><option value="${unchangedValue}"><bean:message key="mass_update.unchanged"/></option>
    <c:forEach var="v" items="${statusFieldDO.fieldValues}"><c:if test="${not empty v.value}"><option value="<c:out value="${v.value}"/>"><c:out value="${v.value}"/></option></c:if></c:forEach>
  </select></label></p>
  <p><label><bean:message key="list_artifacts.priority"/> <select name="priority"><option value="${unchangedValue}"><bean:message key="mass_update.unchanged"/></option>
    <c:forEach var="p" items="${priorities}"><option value="${p}">${p}</option></c:forEach>
  </select></label></p>
  <p><label><bean:message key="print_artifact.assignedTo"/> <select name="assignedUser"><option value="${unchangedValue}"><bean:message key="mass_update.unchanged"/></option>
    <option value="nobody"><bean:message key="mass_update.nobody"/></option>
    <c:forEach var="u" items="${assignedToUserList}"><option value="${u.id.guid}"><c:out value="${u.fullName}"/></option></c:forEach>
  </select></label></p>
  <p><label><input type="checkbox" name="updatePlanningFolder" value="true"> <bean:message key="Artifact.planningFolder"/></label>
    <input type="text" name="_Title_planningFolder" readonly value=""><input type="hidden" name="planningFolder" value=""><input type="hidden" name="assignedPlanningFolderPath" value="">
    <a id="planningFolderPicker" href="${pageContext.request.contextPath}/tracker/do/planningFolderPopup/${folderPath}" onclick="return NewWindow(this.href, 'planningFolderPicker', 500, 500, 'yes')"><bean:message key="picker_popup.pagetitle"/></a></p>
  <p><label><input type="checkbox" name="updateTeam" value="true"> <bean:message key="Artifact.team"/></label>
    <input type="text" name="_Title_team" readonly value=""><input type="hidden" name="team" value="">
    <a id="teamPicker" href="${pageContext.request.contextPath}/tracker/do/teamSelectionPopup/${folderPath}" onclick="return NewWindow(this.href, 'teamPicker', 500, 500, 'yes')"><bean:message key="picker_popup.pagetitle"/></a></p>
  <p><label><bean:message key="view_artifact.comment"/> <textarea name="comment"></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
