<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Update the chosen artifacts of several trackers together (MassUpdateCrossTrackerArtifactsAction,
     MassUpdateArtifactsForm: priorities, unchangedValue, selectedListCacheKey, selectedListCount, progressCacheKey): the
     fields all trackers share; a field left at unchangedValue keeps each artifact's value. --%>
<h1><bean:message key="mass_update.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<p><bean:message key="mass_update.crossTracker" arg0="${selectedListCount}"/></p>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/massUpdateCrossTrackerArtifacts/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="selectedArtifactList" value="${selectedListCacheKey}">
  <input type="hidden" name="progressGuid" value="${progressCacheKey}">
  <c:forEach var="name" items="status,group,category,customer,reportedInRelease,resolvedInRelease"><input type="hidden" name="${name}" value="${unchangedValue}"></c:forEach>
  <p><label><bean:message key="list_artifacts.priority"/> <select name="priority"><option value="${unchangedValue}"><bean:message key="mass_update.unchanged"/></option>
    <c:forEach var="p" items="${priorities}"><option value="${p}">${p}</option></c:forEach>
  </select></label></p>
  <p><label><bean:message key="print_artifact.assignedTo"/> <select name="assignedUser"><option value="${unchangedValue}"><bean:message key="mass_update.unchanged"/></option>
    <option value="nobody"><bean:message key="mass_update.nobody"/></option></select></label></p>
  <p><label><bean:message key="view_artifact.comment"/> <textarea name="comment"></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
