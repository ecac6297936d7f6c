<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The members of the project against its roles (UserRoleMatrixController); saved by userRoleMatrix. --%>
<form method="post" action="${pageContext.request.contextPath}/rbac/do/userRoleMatrix/${projectPath.projectPathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1">
    <tr><th></th><c:forEach var="role" items="${directRoleList}"><th><c:out value="${role.title}"/></th></c:forEach><c:forEach var="role" items="${inheritedRoleList}"><th><c:out value="${role.title}"/></th></c:forEach><c:forEach var="role" items="${globalRoleList}"><th><c:out value="${role.title}"/></th></c:forEach></tr>
    <c:forEach var="m" items="${memberPaginatedList}"><tr>
      <td><input type="hidden" name="${m.username}" value="true"><c:out value="${m.username}"/></td>
      <c:forEach var="role" items="${directRoleList}"><c:set var="on" value="${false}"/><c:forEach var="k" items="${memberRoleMap[m.username]}"><c:if test="${k == role.id}"><c:set var="on" value="${true}"/></c:if></c:forEach>
        <td><input type="checkbox" name="user_role_${m.username}_${role.id}" value="true"${on ? ' checked' : ''}></td></c:forEach>
      <c:forEach var="role" items="${inheritedRoleList}"><c:set var="on" value="${false}"/><c:forEach var="k" items="${memberRoleMap[m.username]}"><c:if test="${k == role.id}"><c:set var="on" value="${true}"/></c:if></c:forEach>
        <td><input type="checkbox" name="user_role_${m.username}_${role.id}" value="true"${on ? ' checked' : ''}></td></c:forEach>
      <c:forEach var="role" items="${globalRoleList}"><c:set var="on" value="${false}"/><c:forEach var="k" items="${memberRoleMap[m.username]}"><c:if test="${k == role.id}"><c:set var="on" value="${true}"/></c:if></c:forEach>
        <td><input type="checkbox" name="user_role_${m.username}_${role.id}" value="true"${on ? ' checked' : ''}></td></c:forEach>
    </tr></c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
