<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Posts of the project's forums by text, date, forum and poster (SearchPostsAction, SearchPostsForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/discussion/do/searchPosts/${folderPath.pathString}" method="post" id="searchPostsForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="search_posts.text"/> <input type="text" name="searchText" value="<c:out value="${searchPostsForm.searchText}"/>"></label>
    <label><input type="checkbox" name="inSubject" value="true"<c:if test="${searchPostsForm.inSubject}"> checked</c:if>> <bean:message key="post.title"/></label>
    <label><input type="checkbox" name="inBody" value="true"<c:if test="${searchPostsForm.inBody}"> checked</c:if>> <bean:message key="post.content"/></label></p>
  <p><label><bean:message key="search_posts.forums"/> <select name="selectedForums" multiple><c:forEach var="f" items="${forumList}"><option value="${f.id}">${f.title}</option></c:forEach></select></label>
    <input type="hidden" name="postedDateType" value="anyDate"></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="search_posts.title"/>"></p>
</form>
<c:if test="${showResults}">
<p id="postSearchCount">${postSearchCount}</p>
<table id="searchResults" border="1">
  <c:forEach var="row" items="${postSearchList}">
    <tr><td><a href="/sf/discussion/do/viewPost/${row.itemPath.pathString}"><c:out value="${row.title}"/></a></td><td><c:out value="${row.forumTitle}"/></td><td>${row.createdByUserName}</td></tr>
  </c:forEach>
</table>
</c:if>
