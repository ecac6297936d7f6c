<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The users who may view the object in the URL (ListUsersWithViewPermissionAction: userList). --%>
<h1><bean:message key="list_users_with_view_permission.pagetitle"/></h1>
<table border="1"><c:forEach var="row" items="${userList}"><tr>
  <td><c:out value="${row.username}"/></td><td><c:out value="${row.fullName}"/></td></tr></c:forEach></table>
