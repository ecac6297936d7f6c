<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The title and description of an artifact and its tracker (EditArtifactAction, EditArtifactForm: artifactDO). --%>
<h1><bean:message key="edit_artifact.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/editArtifact/${folderPath}/${artifactDO.id.guid}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${artifactDO.version}">
  <input type="hidden" name="trackerType" value="${artifactDO.folderId.guid}">
  <p><label><bean:message key="tracker.title"/> <input type="text" name="title" value="<c:out value="${artifactDO.title}"/>"></label></p>
  <p><label><bean:message key="tracker.description"/> <textarea name="description"><c:out value="${artifactDO.description}"/></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
