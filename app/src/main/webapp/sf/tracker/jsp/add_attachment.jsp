<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup: attach a file with a comment to the artifact (AddAttachmentAction, AddAttachmentForm: file[0], comment;
     isComplete once saved). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="add_attachment.pagetitle"/></title></head><body>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<c:choose>
<c:when test="${isComplete}">
  <p><a id="attachmentResult" href="${pageContext.request.contextPath}/tracker/do/viewArtifact/${itemPath}"><bean:message key="view_artifact.pagetitle"/></a></p>
</c:when>
<c:otherwise>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/tracker/do/addAttachment/${itemPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><input type="file" name="file[0]"></p>
  <p><label><bean:message key="view_artifact.comment"/> <textarea name="comment"></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
</c:otherwise>
</c:choose>
</body></html>
