<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- AddUserRolesAction: add the chosen users (selectedUsernames, fullNames) to the project with the ticked roles (roleList). --%>
<h1><bean:message key="add_user_roles.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/addUserRoles/${projectPath.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><c:forEach var="username" items="${selectedUsernames}" varStatus="s"><input type="hidden" name="usernames" value="<c:out value="${username}"/>"><c:out value="${fullNames[s.index]}"/> </c:forEach></p>
  <p><c:forEach var="role" items="${roleList}"><label><input type="checkbox" name="roles" value="${role.id.guid}"> <c:out value="${role.title}"/></label> </c:forEach></p>
  <p><button type="submit" name="sfsubmit" value="finish"><bean:message key="add_user.finish"/></button>
    <button type="submit" name="sfsubmit" value="finishandanother"><bean:message key="add_user.finishandanother"/></button></p>
</form>
