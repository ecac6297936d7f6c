<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The users of a role (AssignedProjectMembersController: assignedProjectMembersList; projectMemberList, the project's
     members that can be added by id). --%>
<c:set var="r" value="${pageContext.request.contextPath}/rbac/do"/>
<form method="post" action="${r}/removeUsersFromRole/${projectPath.projectPathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="roleid" value="${roleid}">
  <table border="1" id="roleMembers"><c:forEach var="row" items="${assignedProjectMembersList}"><tr>
    <td><input type="checkbox" name="_listItem" value="${row.username}"></td>
    <td><a href="${pageContext.request.contextPath}/global/do/viewUser/${row.username}"><c:out value="${row.fullName}"/></a></td>
    <td><c:out value="${row.username}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="Remove"><bean:message key="button.remove"/></button></p>
</form>
<form method="post" action="${r}/addUsersToRole/${projectPath.projectPathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="roleid" value="${roleid}">
  <p><select name="usernames"><c:forEach var="row" items="${projectMemberList}"><option value="${row.id}"><c:out value="${row.username}"/></option></c:forEach></select>
    <button type="submit" name="sfsubmit" value="Add"><bean:message key="button.add"/></button></p>
</form>
