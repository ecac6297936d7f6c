<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The folder tree and the current folder's actions (ListDocumentsAction), then its documents (DocumentListController). --%>
<c:set var="fp" value="${folderPath.pathString}"/>
<div id="folderTree">${output}</div>
<div id="folderActions">
  <c:if test="${canCreate}"><a id="createFolder" href="/sf/docman/do/createDocumentFolder/${fp}"><bean:message key="create_document_folder.title"/></a></c:if>
  <c:if test="${canCut}"><a id="cutFolder" href="/sf/docman/do/cutDocumentFolder/${fp}?moveAction=Cut"><bean:message key="button.cut_folder"/></a></c:if>
  <c:if test="${canPaste && clipboardContainsFolder}"><a id="pasteFolder" href="/sf/docman/do/pasteDocumentFolder/${fp}?moveAction=Paste"><bean:message key="button.paste_folder"/></a></c:if>
  <c:if test="${canReorder && childFolderCount > 1}"><a id="reorderFolders" href="/sf/docman/do/reorderFolders/${fp}"><bean:message key="reorder_folder.title"/></a></c:if>
  <c:if test="${canDelete}"><a id="deleteFolder" href="/sf/docman/do/deleteDocumentFolderConfirm/${fp}"><bean:message key="delete_document_folder.title"/></a></c:if>
  <a id="adminDocument" href="/sf/docman/do/adminDocument/${fp}"><bean:message key="admin_document.title"/></a>
</div>
<tiles:insert definition="docman.documentList"/>
