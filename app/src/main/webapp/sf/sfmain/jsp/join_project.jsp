<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Ask to join a project (JoinProjectAction, ProjectMembershipRequestForm: the comment; projectDO). --%>
<h1><bean:message key="join_project.pagetitle"/>: <c:out value="${projectDO.title}"/></h1>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/joinProject/${projectDO.path.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="membership.comment"/> <textarea name="comment"></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="join_project.submit"/>"></p>
</form>
