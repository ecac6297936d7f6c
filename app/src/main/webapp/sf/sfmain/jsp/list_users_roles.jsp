<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's members and their roles (ListUsersRolesAction: projectUserListPage, memberRoleMap by username). --%>
<h1><bean:message key="list_users_roles.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<table border="1"><c:forEach var="row" items="${projectUserListPage}"><tr>
  <td><c:out value="${row.username}"/></td><td><c:out value="${row.fullName}"/></td>
  <td><c:forEach var="role" items="${memberRoleMap[row.username]}"><c:out value="${role}"/> </c:forEach></td></tr></c:forEach></table>
