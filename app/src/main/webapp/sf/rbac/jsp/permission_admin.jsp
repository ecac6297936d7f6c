<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A project's roles and permissions (PermissionAdminAction): the tab named by selectedTab, the role list by default. --%>
<c:set var="r" value="${pageContext.request.contextPath}/rbac/do"/>
<c:set var="pp" value="${projectPath.projectPathString}"/>
<h1><bean:message key="permission_admin.pagetitle"/></h1>
<p><c:forEach var="t" items="roles,userRoleMatrix,groupRoleMatrix,defaultAccessPermissions"><a href="${r}/permissionAdmin/${pp}?selectedTab=${t}"><bean:message key="permission_admin.tab.${t}"/></a> </c:forEach>
  <a href="${r}/createRole/${pp}"><bean:message key="create_role.pagetitle"/></a>
  <a href="${r}/addGroup/${pp}"><bean:message key="add_group.pagetitle"/></a></p>
<c:choose>
  <c:when test="${param.selectedTab == 'userRoleMatrix'}"><tiles:insert definition="rbac.userRoleMatrix"/></c:when>
  <c:when test="${param.selectedTab == 'groupRoleMatrix'}"><tiles:insert definition="rbac.groupRoleMatrix"/></c:when>
  <c:when test="${param.selectedTab == 'defaultAccessPermissions'}"><tiles:insert definition="rbac.defaultAccessPermissions"/></c:when>
  <c:otherwise><tiles:insert definition="rbac.roleList"/></c:otherwise>
</c:choose>
