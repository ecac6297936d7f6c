<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A folder under the current folder (CreateDocumentFolderAction, CreateDocumentFolderForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/docman/do/createDocumentFolder/${folderPath.pathString}" method="post" id="createDocumentFolderForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="document_folder.name"/> <input type="text" name="title" value="${createDocumentFolderForm.title}"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
