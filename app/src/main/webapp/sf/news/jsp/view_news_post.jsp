<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A news post (ViewNewsPostAction: newsPostData, newPostCreatedBy) with its edit link and delete form; the post's path
     is the request's item path, also where a permalink /go/<id> leads. --%>
<c:set var="item" value="${itemPath.pathString}"/>
<h1><c:out value="${newsPostData.title}"/></h1>
<p id="newsAuthor"><c:out value="${newPostCreatedBy}"/></p>
<div id="newsBody"><c:out value="${newsPostData.body}"/></div>
<p><a href="${pageContext.request.contextPath}/news/do/editNewsPost/${item}"><bean:message key="edit_news.pagetitle"/></a>
  <a id="listNews" href="${pageContext.request.contextPath}/news/do/listNews/${projectPath.projectPathString}"><bean:message key="list_news.pagetitle"/></a></p>
<form method="post" action="${pageContext.request.contextPath}/news/do/deleteNewsPost/${item}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.delete"/>"></p>
</form>
