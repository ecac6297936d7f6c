<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The documents of the folder or of a search (DocumentListController). --%>
<p><a id="searchDocuments" href="/sf/docman/do/searchDocuments/${folderPath.pathString}"><bean:message key="search_documents.title"/></a></p>
<c:if test="${showCreateButton}"><p><a id="createDocument" href="/sf/docman/do/createDocument/${folderPath.pathString}"><bean:message key="create_document.title"/></a></p></c:if>
<table id="documentList" border="1">
  <tr><th><bean:message key="document.title"/></th><th><bean:message key="document.version"/></th><th><bean:message key="document.last_modified_by"/></th></tr>
  <c:forEach var="row" items="${documentList}">
    <tr><td><a href="/sf/docman/do/viewDocumentProperties/${folderPath.pathString}/${row.name}">${row.title}</a></td><td>${row.currentVersion}</td><td>${row.lastModifiedBy}</td></tr>
  </c:forEach>
</table>
