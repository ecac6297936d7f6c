<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The title and description of an artifact and its tracker (EditArtifactAction, EditArtifactForm: artifactDO; shown
     again with the form's values where the validator refuses them). --%>
<h1><bean:message key="edit_artifact.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${requestScope['javax.servlet.forward.request_uri']}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${empty artifactDO ? editArtifactForm.version : artifactDO.version}">
  <input type="hidden" name="trackerType" value="${empty artifactDO ? editArtifactForm.trackerType : artifactDO.folderId.guid}">
  <p><label><bean:message key="tracker.title"/> <input type="text" name="title" value="<c:out value="${artifactDO.title}"/>"></label></p>
  <p><label><bean:message key="tracker.description"/> <textarea name="description"><c:out value="${empty artifactDO ? editArtifactForm.description : artifactDO.description}"/></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
