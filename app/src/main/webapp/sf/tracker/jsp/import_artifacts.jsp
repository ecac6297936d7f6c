<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup: import artifacts from an xls, xlsx or csv file (ImportArtifactsAction, ImportArtifactsForm: file;
     trackerTitle, exportTemplateUrl). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="import_artifacts.pagetitle"/></title></head><body>
<h1><c:out value="${trackerTitle}"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<p><a id="template" href="${exportTemplateUrl}?exportType=csv"><bean:message key="import_artifacts.template"/></a></p>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/tracker/do/importArtifacts/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><input type="file" name="file"></p>
  <p><input type="submit" name="sfsubmit" value="Import"></p>
</form>
</body></html>
