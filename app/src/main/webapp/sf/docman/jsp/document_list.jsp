<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ page import="com.jalvinex.sf.server.types.DocumentType, com.jalvinex.sf.server.types.DocumentFolderType" %>
<%-- The documents of the folder or of a search (DocumentListController), a page at a time (documentListPage) with the
     list's browsing links and sort headers; the ticked ones are cut, copied, pasted, deleted or monitored together
     (SelectDocumentsAction: _listItem, _submitterURL). --%>
<p><a id="searchDocuments" href="/sf/docman/do/searchDocuments/${folderPath.pathString}"><bean:message key="search_documents.title"/></a></p>
<c:if test="${showCreateButton}"><p><a id="createDocument" href="/sf/docman/do/createDocument/${folderPath.pathString}"><bean:message key="create_document.title"/></a></p></c:if>
<form id="selectDocuments" method="post" action="/sf/docman/do/selectDocuments/${folderPath.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="_submitterURL" value="/docman/do/listDocuments/${folderPath.pathString}">
<sf:pageXofY listname="documentList"/> <sf:pageNav listname="documentList"/>
<table id="documentList" border="1">
  <tr><th></th><th><bean:message key="document.title"/> <sf:sort listname="documentList" name="title"/></th><th><bean:message key="document.version"/> <sf:sort listname="documentList" name="currentVersion"/></th><th><bean:message key="document.last_modified_by"/> <sf:sort listname="documentList" name="lastModifiedBy"/></th></tr>
  <c:forEach var="row" items="${documentListPage}">
    <tr><td><input type="checkbox" name="_listItem" value="${row.name}"></td><td><a href="/sf/docman/do/viewDocumentProperties/${folderPath.pathString}/${row.name}">${row.title}</a></td><td>${row.currentVersion}</td><td>${row.lastModifiedBy}</td></tr>
  </c:forEach>
</table>
  <p><tiles:insert definition="sf.clipboardButtons"><tiles:put name="formName" value="selectDocuments"/><tiles:put name="cutOperation" value="<%= DocumentType.CATEGORY_EDIT.EDIT %>"/>
    <tiles:put name="copyOperation" value="<%= DocumentType.CATEGORY_VIEW.VIEW %>"/><tiles:put name="pasteOperation" value="<%= DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT %>"/></tiles:insert>
    <button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button></p>
</form>
<tiles:insert definition="sf.monitorDropdown"><tiles:put name="mainFormName" value="selectDocuments"/></tiles:insert>
