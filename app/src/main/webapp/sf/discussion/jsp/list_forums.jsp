<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The forums of the project (ListForumsAction). --%>
<c:set var="dp" value="${projectPath.projectPathString}/discussion"/>
<p><a id="createForum" href="/sf/discussion/do/createForum/${dp}"><bean:message key="create_forum.title"/></a>
 <a id="searchPosts" href="/sf/discussion/do/searchPosts/${dp}"><bean:message key="search_posts.title"/></a>
 <a id="adminDiscussion" href="/sf/discussion/do/adminDiscussion/${dp}"><bean:message key="admin_discussion.title"/></a></p>
<form action="/sf/discussion/do/selectForums/${dp}" method="post" id="forumList">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}"><input type="hidden" name="_submitterURL" value="/discussion/do/listForums/${dp}">
  <table border="1">
    <tr><th></th><th><bean:message key="forum.title"/></th><th><bean:message key="forum.topics"/></th><th><bean:message key="forum.posts"/></th><th><bean:message key="forum.pending"/></th></tr>
    <c:forEach var="row" items="${forumSummaryList}">
      <tr><td><input type="checkbox" name="_listItem" value="${row.id}"></td>
        <td><a href="/sf/discussion/do/listTopics/${row.projectPathString}/${row.folderName}"><c:out value="${row.title}"/></a></td>
        <td>${row.topicCount}</td><td>${row.postCount}</td><td>${row.pendingPostCount}</td></tr>
    </c:forEach>
  </table>
  <input type="submit" name="sfsubmit" value="Edit"> <input type="submit" name="sfsubmit" value="Delete">
</form>
<%-- skipMonitorFolder: the page's folder is the discussion application, whose monitoring users the code does not list
     (MonitoringHelperBean reads a discussion folder as a forum); the application is monitored from My monitoring settings. --%>
<tiles:insert definition="sf.monitorDropdown"><tiles:put name="mainFormName" value="forumList"/><tiles:put name="skipMonitorFolder" value="true"/></tiles:insert>
