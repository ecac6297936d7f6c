<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A reply to a post (CreatePostAction, CreatePostForm); the captcha where the forum asks for it. --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<div id="replyTo"><h4><c:out value="${replyToPost.title}"/></h4><pre><c:out value="${replyToPost.content}"/></pre></div>
<form action="/sf/discussion/do/createPost/${itemPath.pathString}" method="post" enctype="multipart/form-data" id="createPostForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="replyToId" value="${replyToPost.id}">
  <p><label><bean:message key="post.title"/> <input type="text" name="title" value="<c:out value="${replyToPostTitle}"/>"></label></p>
  <p><label><bean:message key="post.content"/> <textarea name="content"><c:out value="${replyToPostContent}"/></textarea></label></p>
  <c:if test="${showCCField}"><p><label><bean:message key="post.cc"/> <input type="text" name="cc" value="<c:out value="${replyToPostCc}"/>"></label></p></c:if>
  <p><label><bean:message key="post.attachment"/> <input type="file" name="file[0]"></label></p>
  <%@ include file="captcha.jspf" %>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
