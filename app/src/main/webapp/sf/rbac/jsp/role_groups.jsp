<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The user groups of a role (GroupRoleAssociationController: roleGroupAssociationList). --%>
<c:set var="r" value="${pageContext.request.contextPath}/rbac/do"/>
<form method="post" action="${r}/removeGroupsFromRole/${projectPath.projectPathString}?roleid=${roleid}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1" id="roleGroups"><c:forEach var="row" items="${roleGroupAssociationList}"><tr>
    <td><input type="checkbox" name="_listItem" value="${row.id}"></td>
    <td><c:out value="${row.fullName}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="Remove"><bean:message key="button.remove"/></button>
    <a href="${r}/addGroupsToRole/${projectPath.projectPathString}?roleid=${roleid}"><bean:message key="add_groups_to_role.pagetitle"/></a></p>
</form>
