<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A file uploaded into the release (CreateFrsFileAction, FrsFileForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/frs/do/createFrsFile/${folderPath.pathString}" method="post" enctype="multipart/form-data" id="frsFileForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="frs.file"/> <input type="file" name="file"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
