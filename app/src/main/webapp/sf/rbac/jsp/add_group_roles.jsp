<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The roles for the chosen group (AddGroupRolesAction, AddGroupRolesForm: fullName, roleList, selectedGroupId). --%>
<h1><bean:message key="add_group_roles.pagetitle"/>: <c:out value="${fullName}"/></h1>
<form method="post" action="${pageContext.request.contextPath}/rbac/do/addGroupRoles/${projectPath.projectPathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="groupId" value="<c:out value="${selectedGroupId}"/>">
  <table border="1"><c:forEach var="row" items="${roleList}"><tr>
    <td><input type="checkbox" name="_listItem" value="${row.id}"></td>
    <td><c:out value="${row.title}"/></td><td><c:out value="${row.projectTitle}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="finish"><bean:message bundle="common" key="button.submit"/></button>
    <button type="submit" name="sfsubmit" value="finishandanother"><bean:message key="add_group_roles.another"/></button></p>
</form>
