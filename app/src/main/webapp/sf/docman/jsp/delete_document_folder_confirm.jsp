<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Asks before DeleteDocumentFolderAction deletes the folder of the URL. --%>
<p><bean:message key="delete_document_folder.confirm" arg0="${folderPath.pathString}"/></p>
<form action="/sf/docman/do/deleteDocumentFolder/${folderPath.pathString}" method="post" id="deleteDocumentFolderForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.delete"/>">
  <a href="/sf/docman/do/listDocuments/${folderPath.pathString}"><bean:message bundle="common" key="button.cancel"/></a>
</form>
