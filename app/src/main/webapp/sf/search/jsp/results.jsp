<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The results of a search (ResultsAction): one link per application that has results, the rows of the selected
     application by object type (an integrated application's hits under the Pluggable application), each row linked by its
     id (/sf/go/<id>). --%>
<h1><bean:message key="search.results.pagetitle"/></h1>
<c:if test="${isSearchResultTruncated}"><p><bean:message key="warning.result.truncated"/></p></c:if>
<p><c:forEach var="app" items="${results}"><a href="${pageContext.request.contextPath}/search/do/results/${resultsKey}/${app.key}"><c:choose><c:when test="${app.key == 'Project' or app.key == 'User'}"><bean:message key="searchTypes.${app.key}"/></c:when><c:otherwise><bean:message bundle="common" key="application_title.${app.key}"/></c:otherwise></c:choose></a> </c:forEach></p>
<c:forEach var="type" items="${empty results[selectedApplicationName] ? results.Pluggable : results[selectedApplicationName]}">
  <h2><bean:message bundle="sfmain" key="ObjectTypeAlpha.${type.key.objectTypeName}"/></h2>
  <c:set var="resultsList" value="${type.value}" scope="request"/>
  <c:choose>
  <c:when test="${type.key.objectTypeName == 'DocumentFolder'}"><tiles:insert page="/docman/jsp/document_folder_search_list.jsp" controllerClass="com.jalvinex.sf.client.apps.docman.DocumentFolderListController"><tiles:put name="searchMode" value="true"/></tiles:insert></c:when>
  <c:when test="${type.key.objectTypeName == 'TaskGroup'}"><tiles:insert page="/taskmgr/jsp/task_group_search_list.jsp" controllerClass="com.jalvinex.sf.client.apps.taskmgr.TaskGroupListController"><tiles:put name="searchMode" value="true"/></tiles:insert></c:when>
  <c:when test="${type.key.objectTypeName == 'Forum'}"><tiles:insert page="/discussion/jsp/forum_search_list.jsp" controllerClass="com.jalvinex.sf.client.apps.discussion.ForumListController"><tiles:put name="searchMode" value="true"/></tiles:insert></c:when>
  <c:when test="${type.key.objectTypeName == 'Topic'}"><tiles:insert page="/discussion/jsp/topic_search_list.jsp" controllerClass="com.jalvinex.sf.client.apps.discussion.TopicListController"><tiles:put name="searchMode" value="true"/></tiles:insert></c:when>
  <c:when test="${type.key.objectTypeName == 'Post'}"><tiles:insert page="/discussion/jsp/post_search_list.jsp" controllerClass="com.jalvinex.sf.client.apps.discussion.PostListController"><tiles:put name="searchMode" value="true"/></tiles:insert></c:when>
  <c:when test="${type.key.objectTypeName == 'User'}"><tiles:insert page="/sfmain/jsp/user_search_list.jsp" controllerClass="com.jalvinex.sf.client.apps.sfmain.UserListController"><tiles:put name="searchMode" value="true"/></tiles:insert></c:when>
  <c:when test="${type.key.objectTypeName == 'Tracker'}"><tiles:insert page="/tracker/jsp/tracker_search_list.jsp" controllerClass="com.jalvinex.sf.client.apps.tracker.TrackerListController"><tiles:put name="searchMode" value="true"/></tiles:insert></c:when>
  <c:when test="${type.key.objectTypeName == 'NewsPost'}"><tiles:insert page="/news/jsp/news_post_list.jsp" controllerClass="com.jalvinex.sf.client.apps.news.NewsPostListController"><tiles:put name="searchMode" value="true"/></tiles:insert></c:when>
  <c:when test="${type.key.objectTypeName == 'ScmFile'}"><tiles:insert page="/scm/jsp/code_search_list.jsp" controllerClass="com.jalvinex.sf.client.apps.scm.CodeSearchListController"><tiles:put name="searchMode" value="true"/></tiles:insert></c:when>
  <c:when test="${type.key.objectTypeName == 'PluggableComponent'}"><c:forEach var="app" items="${type.value}"><c:set var="iaSearchList" value="${app.value}" scope="request"/><tiles:insert definition="pluggable.integratedAppSearchList"/></c:forEach></c:when>
  <c:otherwise>
  <table border="1" class="searchResults"><c:forEach var="row" items="${type.value}"><tr>
    <td><a href="${pageContext.request.contextPath}/go/${row.id}"><c:out value="${row.id}"/></a></td>
    <td><c:catch><c:out value="${row.title}"/></c:catch><c:catch><c:out value="${row.username}"/></c:catch></td>
    <td><c:catch><c:out value="${row.description}"/></c:catch><c:catch><c:out value="${row.fullName}"/></c:catch></td></tr></c:forEach>
    <c:if test="${empty type.value}"><tr><td><bean:message bundle="common" key="error.no-results-found"/></td></tr></c:if></table>
  </c:otherwise></c:choose>
</c:forEach>
