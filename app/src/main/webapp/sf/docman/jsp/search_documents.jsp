<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Documents whose title or text matches, under the folder of the URL (SearchDocumentsAction, SearchDocumentsForm):
     the text query goes to the search index server in the scopes checked. --%>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form action="/sf/docman/do/searchDocuments/${folderPath.pathString}" method="post" id="searchDocumentsForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="context" value="${folderPath.pathString}">
  <p><label><bean:message key="document.title"/> <input type="text" name="titleQuery" value="<c:out value="${searchDocumentsForm.titleQuery}"/>"></label></p>
  <p><label><bean:message key="search_documents.keyword"/> <input type="text" name="keywordQuery" value="<c:out value="${searchDocumentsForm.keywordQuery}"/>"></label>
    <label><input type="checkbox" name="documentScope" value="true"<c:if test="${not empty searchDocumentsForm.documentScope}"> checked</c:if>> <bean:message key="search_documents.documentScope"/></label>
    <label><input type="checkbox" name="metaDataScope" value="true"<c:if test="${not empty searchDocumentsForm.metaDataScope}"> checked</c:if>> <bean:message key="search_documents.metaDataScope"/></label>
    <label><input type="checkbox" name="allTextFieldScope" value="true"<c:if test="${not empty searchDocumentsForm.allTextFieldScope}"> checked</c:if>> <bean:message key="search_documents.allTextFieldScope"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="search_documents.title"/>"></p>
</form>
<c:if test="${showResults}">
<table id="searchResults" border="1">
  <c:forEach var="row" items="${documentSearchList}">
    <tr><td><a href="/sf/docman/do/viewDocumentProperties/${row.itemPath.pathString}"><c:out value="${row.title}"/></a></td></tr>
  </c:forEach>
</table>
</c:if>
