<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Rename a folder (RenameFolderAction, RenameFolderForm): its new title, with the version it was read at (the form's,
     where the validator refuses the title). --%>
<h1><bean:message key="admin.rename_folder.pagetitle"/>: <c:out value="${folderData.title}"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${requestScope['javax.servlet.forward.request_uri']}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${empty folderData ? renameFolderForm.version : folderData.version}">
  <p><label><bean:message key="admin.rename_folder.title"/> <input type="text" name="title" value="<c:out value="${folderData.title}"/>"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.update"/>"></p>
</form>
