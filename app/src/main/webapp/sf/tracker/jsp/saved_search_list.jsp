<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- One list of saved searches (SavedSearchListController: list, from the request attribute the tile's listName names). --%>
<ul class="savedSearches">
  <c:forEach var="saved" items="${list}">
    <li><a href="${pageContext.request.contextPath}/tracker/do/searchTracker/${folderPath}?selectedSearchId=${saved.id.guid}"><c:out value="${saved.name}"/></a></li>
  </c:forEach>
</ul>
