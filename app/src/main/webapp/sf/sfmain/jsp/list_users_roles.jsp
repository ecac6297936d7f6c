<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's members and their roles (ListUsersRolesAction: projectUserListPage, memberRoleMap by username). --%>
<h1><bean:message key="list_users_roles.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<p><a id="userGroupsTab" href="${pageContext.request.contextPath}/sfmain/do/usersPermissions/${projectPath}?selectedTab=userGroups"><bean:message key="list_user_groups_roles.pagetitle"/></a></p>
<div><sf:pageXofY listname="projectUserList"/> <sf:pageNav listname="projectUserList"/></div>
<table border="1"><c:forEach var="row" items="${projectUserListPage}"><tr>
  <td><c:out value="${row.username}"/></td><td><c:out value="${row.fullName}"/></td>
  <td><c:forEach var="role" items="${memberRoleMap[row.username]}"><c:out value="${role}"/> </c:forEach></td></tr></c:forEach></table>
