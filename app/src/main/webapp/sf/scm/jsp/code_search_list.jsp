<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The code hits of a search (CodeSearchListController: codeSearchListPage, numCols): file, project, repository, the
     file's locations and its matching lines (the search server's html-encoded excerpts, the word in <em>); none: the
     common "no results" row. --%>
<table border="1" id="codeSearchList"><c:forEach var="row" items="${codeSearchListPage}">
  <tr><td colspan="${numCols}"><b><c:out value="${row.fileName}"/></b>
    <a href="/sf/sfmain/do/viewProject/${row.projectPath}"><c:out value="${row.projectName}"/></a>
    <c:out value="${row.repositoryPath}"/> (<c:out value="${row.scmAdapterName}"/>)
    <c:forEach var="l" items="${row.fileLocations}"><br><c:out value="${l}"/></c:forEach>
    <pre><c:forEach var="s" items="${row.snippet}">${s}
</c:forEach></pre></td></tr></c:forEach>
  <c:if test="${empty codeSearchListPage}"><tr><td colspan="${numCols}"><bean:message bundle="common" key="error.no-results-found"/></td></tr></c:if></table>
<sf:pageXofY listname="codeSearchList"/> <sf:pageNav listname="codeSearchList" retainParams="true"/>
