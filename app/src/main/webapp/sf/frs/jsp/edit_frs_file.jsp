<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A file replaced by a new upload (EditFrsFileAction, FrsFileForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<p id="frsFileName"><c:out value="${frsFileData.filename}"/> (${frsFileData.size})</p>
<form action="/sf/frs/do/editFrsFile/${itemPath.pathString}" method="post" enctype="multipart/form-data" id="frsFileForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${frsFileData.version}">
  <p><label><bean:message key="frs.file"/> <input type="file" name="file"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
