<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup: save the view preference (column set) of a tracker or planning folder under a name (SaveFolderPreferenceAction,
     FolderPreferenceNamePopUpForm), or of the team view (SaveTeamArtifactsViewPreferenceAction: teamId); "overwrite" when the name is taken: Overwrite saves over it. --%>
<tiles:importAttribute name="overwrite" ignore="true"/>
<!DOCTYPE html>
<html><head><title><bean:message key="save_folder_preference.pagetitle"/></title></head><body>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<c:set var="uri" value="${requestScope['javax.servlet.forward.request_uri']}"/>
<form method="post" action="<c:out value="${uri}"/>">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:if test="${not empty teamId}"><input type="hidden" name="teamId" value="<c:out value="${teamId}"/>"></c:if>
  <p><label><bean:message key="save_folder_preference.name"/> <input type="text" name="preferenceName" value="<c:out value="${folderPreferenceNamePopUpForm.preferenceName}"/>"></label></p>
  <p><label><input type="checkbox" name="defaultPreference" value="true"<c:if test="${folderPreferenceNamePopUpForm.defaultPreference}"> checked</c:if>> <bean:message key="save_folder_preference.default"/></label>
  <c:if test="${showSharedPreference}"><label><input type="checkbox" name="defaultSharedPreference" value="true"<c:if test="${folderPreferenceNamePopUpForm.defaultSharedPreference}"> checked</c:if>> <bean:message key="trackerPreferenceNamePopUp.img.project_default"/></label></c:if></p>
  <c:choose><c:when test="${overwrite == 'true'}"><p id="overwrite"><bean:message key="save_folder_preference.overwrite"/></p>
    <input type="hidden" name="overwritePreference" value="true"><input type="submit" name="sfsubmit" value="Overwrite"></c:when>
  <c:otherwise><input type="submit" name="sfsubmit" value="Save"></c:otherwise></c:choose>
</form>
</body></html>
