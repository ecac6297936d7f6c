<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The code hits of a search (CodeSearchListController: codeSearchListPage, numCols): file, project, repository, the
     file's locations and its matching lines. --%>
<table border="1" id="codeSearchList"><c:forEach var="row" items="${codeSearchListPage}">
  <tr><td colspan="${numCols}"><b><c:out value="${row.fileName}"/></b>
    <a href="/sf/sfmain/do/viewProject/${row.projectPath}"><c:out value="${row.projectName}"/></a>
    <c:out value="${row.repositoryPath}"/> (<c:out value="${row.scmAdapterName}"/>)
    <c:forEach var="l" items="${row.fileLocations}"><br><c:out value="${l}"/></c:forEach>
    <pre><c:forEach var="s" items="${row.snippet}"><c:out value="${s}"/>
</c:forEach></pre></td></tr></c:forEach></table>
