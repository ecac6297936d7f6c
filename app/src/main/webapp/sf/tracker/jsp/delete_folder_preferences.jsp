<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup: the saved view preferences of a tracker or planning folder (DeleteFolderPreferencesAction) or of the project's
     team views (DeleteTeamArtifactsViewPreferencesAction: teamId): folderPreferences; the ticked ones are deleted
     (DeleteFolderPreferencesForm: folderPreferenceNames). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="delete_folder_preferences.pagetitle"/></title></head><body>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="<c:out value="${requestScope['javax.servlet.forward.request_uri']}"/>">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:if test="${not empty teamId}"><input type="hidden" name="teamId" value="<c:out value="${teamId}"/>"></c:if>
  <c:forEach var="preference" items="${folderPreferences}">
    <p><label><input type="checkbox" name="folderPreferenceNames" value="<c:out value="${preference.id}"/>"> <c:out value="${preference.name}"/></label></p>
  </c:forEach>
  <input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.delete"/>">
</form>
</body></html>
