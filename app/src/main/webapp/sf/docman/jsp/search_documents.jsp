<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Documents whose title matches, under the folder of the URL (SearchDocumentsAction, SearchDocumentsForm). --%>
<form action="/sf/docman/do/searchDocuments/${folderPath.pathString}" method="post" id="searchDocumentsForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="context" value="${folderPath.pathString}">
  <input type="hidden" name="keywordQuery" value="">
  <p><label><bean:message key="document.title"/> <input type="text" name="titleQuery" value="<c:out value="${searchDocumentsForm.titleQuery}"/>"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="search_documents.title"/>"></p>
</form>
<c:if test="${showResults}">
<table id="searchResults" border="1">
  <c:forEach var="row" items="${documentSearchList}">
    <tr><td><a href="/sf/docman/do/viewDocumentProperties/${row.itemPath.pathString}"><c:out value="${row.title}"/></a></td></tr>
  </c:forEach>
</table>
</c:if>
