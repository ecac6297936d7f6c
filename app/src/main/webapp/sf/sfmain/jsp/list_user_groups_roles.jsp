<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's user groups and their roles (ListUserGroupsRolesAction: groupListPage, groupRoleMap by group id). --%>
<h1><bean:message key="list_user_groups_roles.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<p><a id="usersTab" href="${pageContext.request.contextPath}/sfmain/do/usersPermissions/${projectPath}?selectedTab=users"><bean:message key="list_users_roles.pagetitle"/></a></p>
<div><sf:pageXofY listname="groupList"/> <sf:pageNav listname="groupList"/></div>
<table border="1"><c:forEach var="row" items="${groupListPage}"><tr>
  <td><c:out value="${row.fullName}"/></td><td><c:out value="${row.description}"/></td>
  <td><c:forEach var="role" items="${groupRoleMap[row.id.guid]}"><c:out value="${role}"/> </c:forEach></td></tr></c:forEach></table>
