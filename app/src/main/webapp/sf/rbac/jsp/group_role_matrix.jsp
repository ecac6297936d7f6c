<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The groups of the project against its roles (GroupRoleMatrixController); saved by groupRoleMatrix. --%>
<form method="post" action="${pageContext.request.contextPath}/rbac/do/groupRoleMatrix/${projectPath.projectPathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1">
    <tr><th></th><c:forEach var="role" items="${directRoleList}"><th><c:out value="${role.title}"/></th></c:forEach><c:forEach var="role" items="${inheritedRoleList}"><th><c:out value="${role.title}"/></th></c:forEach><c:forEach var="role" items="${globalRoleList}"><th><c:out value="${role.title}"/></th></c:forEach></tr>
    <c:forEach var="m" items="${groupPaginatedList}"><tr>
      <td><c:out value="${m.fullName}"/></td>
      <c:forEach var="role" items="${directRoleList}"><c:set var="on" value="${false}"/><c:forEach var="k" items="${groupRoleMap[m.id.guid]}"><c:if test="${k == role.id}"><c:set var="on" value="${true}"/></c:if></c:forEach>
        <td><input type="checkbox" name="group_role_${m.id}_${role.id}" value="true"${on ? ' checked' : ''}></td></c:forEach>
      <c:forEach var="role" items="${inheritedRoleList}"><c:set var="on" value="${false}"/><c:forEach var="k" items="${groupRoleMap[m.id.guid]}"><c:if test="${k == role.id}"><c:set var="on" value="${true}"/></c:if></c:forEach>
        <td><input type="checkbox" name="group_role_${m.id}_${role.id}" value="true"${on ? ' checked' : ''}></td></c:forEach>
      <c:forEach var="role" items="${globalRoleList}"><c:set var="on" value="${false}"/><c:forEach var="k" items="${groupRoleMap[m.id.guid]}"><c:if test="${k == role.id}"><c:set var="on" value="${true}"/></c:if></c:forEach>
        <td><input type="checkbox" name="group_role_${m.id}_${role.id}" value="true"${on ? ' checked' : ''}></td></c:forEach>
    </tr></c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
