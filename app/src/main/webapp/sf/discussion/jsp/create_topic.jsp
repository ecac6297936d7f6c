<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A new topic with its first post (CreateTopicAction, CreateTopicForm); the captcha where the forum asks for it. --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<h2><c:out value="${forumTitle}"/></h2>
<form action="/sf/discussion/do/createTopic/${folderPath.pathString}" method="post" enctype="multipart/form-data" id="createTopicForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="subjectprefix" value="<c:out value="${subjectprefix}"/>">
  <p><label><bean:message key="post.title"/> <input type="text" name="title" value="<c:out value="${createTopicForm.title}"/>"></label></p>
  <p><label><bean:message key="post.content"/> <textarea name="content"><c:out value="${createTopicForm.content}"/></textarea></label></p>
  <c:if test="${showCCField}"><p><label><bean:message key="post.cc"/> <input type="text" name="cc" value="<c:out value="${createTopicForm.cc}"/>"></label></p></c:if>
  <p><label><bean:message key="post.attachment"/> <input type="file" name="file[0]"></label></p>
  <%@ include file="captcha.jspf" %>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
