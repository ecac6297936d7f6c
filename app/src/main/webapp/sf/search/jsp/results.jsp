<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The results of a search (ResultsAction): one link per application that has results, the rows of the selected
     application by object type, each row linked by its id (/sf/go/<id>). --%>
<h1><bean:message key="search.results.pagetitle"/></h1>
<c:if test="${isSearchResultTruncated}"><p><bean:message key="warning.result.truncated"/></p></c:if>
<p><c:forEach var="app" items="${results}"><a href="${pageContext.request.contextPath}/search/do/results/${resultsKey}/${app.key}"><c:out value="${app.key}"/></a> </c:forEach></p>
<c:forEach var="type" items="${results[selectedApplicationName]}">
  <h2><c:out value="${type.key.objectTypeName}"/></h2>
  <c:choose><c:when test="${type.key.objectTypeName == 'NewsPost'}"><c:set var="resultsList" scope="request" value="${type.value}"/>
    <tiles:insert definition="news.newsPostList"/></c:when><c:otherwise>
  <table border="1" class="searchResults"><c:forEach var="row" items="${type.value}"><tr>
    <td><a href="${pageContext.request.contextPath}/go/${row.id}"><c:out value="${row.id}"/></a></td>
    <td><c:catch><c:out value="${row.title}"/></c:catch><c:catch><c:out value="${row.username}"/></c:catch></td>
    <td><c:catch><c:out value="${row.description}"/></c:catch><c:catch><c:out value="${row.fullName}"/></c:catch></td></tr></c:forEach></table></c:otherwise></c:choose>
</c:forEach>
