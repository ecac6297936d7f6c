<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The topics of a forum, a page of them at a time and sorted by their headers, and, for its moderators, the posts
     awaiting approval (ListTopicsAction). --%>
<c:set var="fp" value="${folderPath.pathString}"/>
<h2 id="forumTitle"><c:out value="${forumDO.title}"/></h2>
<p><c:out value="${forumDO.description}"/></p>
<p><a id="createTopic" href="/sf/discussion/do/createTopic/${fp}"><bean:message key="create_topic.title"/></a>
 <a id="editForum" href="/sf/discussion/do/editForum/${fp}"><bean:message key="edit_forum.title"/></a>
 <a id="searchPosts" href="/sf/discussion/do/searchPosts/${projectPath.projectPathString}/discussion?forumId=${forumDO.id}"><bean:message key="search_posts.title"/></a></p>
<form action="/sf/discussion/do/selectTopics/${fp}" method="post" id="topicList">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}"><input type="hidden" name="_submitterURL" value="/discussion/do/listTopics/${fp}">
  <sf:pageXofY listname="topicList"/> <sf:pageNav listname="topicList"/>
  <table border="1">
    <tr><th></th><th><bean:message key="post.title"/> <sf:sort listname="topicList" name="title"/></th><th><bean:message key="post.created_by"/> <sf:sort listname="topicList" name="createdByUsername"/></th><th><bean:message key="forum.posts"/> <sf:sort listname="topicList" name="postCount"/></th></tr>
    <c:forEach var="row" items="${topicListPage}">
      <tr><td><input type="checkbox" name="_listItem" value="${row.id}"></td>
        <td><a href="/sf/discussion/do/listPosts/${row.path.pathString}"><c:out value="${row.title}"/></a></td>
        <td>${row.createdByUsername}</td><td>${row.postCount}</td>
        <td><c:if test="${perm['Discussion.Topic.delete.delete'] || perm['Discussion.Topic.delete.deletePrivateTopic']}"><a href="/sf/discussion/do/deleteTopic/${row.path.pathString}"><bean:message bundle="common" key="button.delete"/></a></c:if></td></tr>
    </c:forEach>
  </table>
  <input type="submit" name="sfsubmit" value="Delete">
</form>
<tiles:insert definition="sf.monitorDropdown"><tiles:put name="mainFormName" value="topicList"/></tiles:insert>
<c:if test="${isModerator == 'true'}">
<h3><bean:message key="list_topics.awaiting_approval"/> (${mailApprovalCount})</h3>
<table border="1" id="mailApprovalList">
  <c:forEach var="row" items="${mailApprovalList}">
    <tr><td><a href="/sf/discussion/do/viewDetailedPost/${row.itemPath.pathString}"><c:out value="${row.title}"/></a></td><td>${row.createdByUserName}</td>
      <td><a href="/sf/discussion/do/approvePost/${row.itemPath.pathString}"><bean:message key="post.approve"/></a>
        <a href="/sf/discussion/do/rejectPost/${row.itemPath.pathString}"><bean:message key="post.reject"/></a>
        <a href="/sf/discussion/do/rejectComment/${row.itemPath.pathString}?reject=${row.id}"><bean:message key="reject_comment.title"/></a></td></tr>
  </c:forEach>
</table>
</c:if>
