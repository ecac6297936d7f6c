<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The saved searches reloaded after a delete, save, update, show-all or sort (ReloadSavedSearchesAction via
     SavedSearchUtil: mySavedSearchList, sharedSearchList). --%>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<c:forEach var="kind" items="mySavedSearchList,sharedSearchList">
<h2><bean:message key="search_tracker.${kind == 'mySavedSearchList' ? 'saved' : 'shared'}"/></h2>
<ul class="savedSearches">
  <c:forEach var="saved" items="${requestScope[kind]}">
    <li><a href="${pageContext.request.contextPath}/tracker/do/searchTracker/${folderPath}?selectedSearchId=${saved.id.guid}"><c:out value="${saved.name}"/></a></li>
  </c:forEach>
</ul>
</c:forEach>
