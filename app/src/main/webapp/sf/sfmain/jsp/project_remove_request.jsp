<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ProjectRemoveRequestAction: the user (userData, username) asking to leave the project; the request goes to leaveProject. --%>
<h1><bean:message key="leave_project.pagetitle"/>: <c:out value="${userData.fullName}"/> (<c:out value="${username}"/>)</h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<c:if test="${userData != null}"><form method="post" action="${pageContext.request.contextPath}/sfmain/do/leaveProject/${projectPath.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="membership.comment"/> <textarea name="comment"></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="leave_project.submit"/>"></p>
</form></c:if>
