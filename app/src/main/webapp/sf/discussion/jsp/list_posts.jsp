<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The posts of a topic, threaded or flat (ListPostsAction, ListPostsForm). --%>
<c:set var="fp" value="${folderPath.pathString}"/>
<h2 id="topicTitle"><c:out value="${topic.title}"/></h2>
<p><a id="deleteTopic" href="/sf/discussion/do/deleteTopic/${fp}"><bean:message bundle="common" key="button.delete"/></a></p>
<form action="/sf/discussion/do/listPosts/${fp}" method="post" id="listPostsForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <label><bean:message key="list_posts.view_style"/> <select name="viewStyle"><option value="nested">nested</option><option value="flat"<c:if test="${listPostsForm.viewStyle == 'flat'}"> selected</c:if>>flat</option></select></label>
  <label><bean:message key="list_posts.page_size"/> <input type="text" name="pageSize" value="${listPostsForm.pageSize}"></label>
  <input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>">
</form>
<div><sf:pageXofY listname="postList"/> <sf:pageNav listname="postList"/></div>
<c:forEach var="row" items="${postListPage}">
  <div class="post" id="post_${row.id}">
    <h4><c:out value="${row.title}"/></h4>
    <c:choose><c:when test="${row.deleted}"><p class="deleted"><bean:message key="post.deleted"/></p></c:when><c:otherwise>
    <p>${row.createdByUserName}, ${row.createdDate}</p>
    <pre><c:out value="${row.content}"/></pre>
    <p><a href="/sf/discussion/do/createPost/${row.itemPath.pathString}"><bean:message key="post.reply"/></a>
      <a href="/sf/discussion/do/createPost/${row.itemPath.pathString}/quote"><bean:message key="post.quote"/></a>
      <a href="/sf/discussion/do/viewFullPost/${row.itemPath.pathString}"><bean:message key="post.full"/></a>
      <a href="/sf/discussion/do/viewPostContent/${row.itemPath.pathString}"><bean:message key="post.content"/></a>
      <a href="/sf/discussion/do/deletePost/${row.itemPath.pathString}"><bean:message bundle="common" key="button.delete"/></a></p>
    </c:otherwise></c:choose>
  </div>
</c:forEach>
<tiles:insert definition="sf.monitorButton"/>
