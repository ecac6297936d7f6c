<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The site-wide or global roles (ListRolesAdminAction, ListSiteWideRolesController: roleListPage, roleType). --%>
<h1><bean:message key="list_roles_admin.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<p><a href="${pageContext.request.contextPath}/sfmain/do/listRolesAdmin?selectedTab=siteWideRoles"><bean:message key="list_roles_admin.site"/></a>
 | <a href="${pageContext.request.contextPath}/sfmain/do/listRolesAdmin?selectedTab=globalRoles"><bean:message key="list_roles_admin.global"/></a>
 | <a href="${pageContext.request.contextPath}/sfmain/do/createSiteWideRole"><bean:message key="create_site_wide_role.pagetitle"/></a>
 | <a href="${pageContext.request.contextPath}/sfmain/do/createGlobalRole"><bean:message key="create_global_role.pagetitle"/></a></p>
<div><sf:pageXofY listname="roleList"/> <sf:pageNav listname="roleList"/></div>
<table border="1"><tr><th><bean:message key="create_site_wide_role.title"/> <sf:sort listname="roleList" name="title"/></th>
  <th><bean:message key="create_project.description"/> <sf:sort listname="roleList" name="description"/></th></tr>
  <c:forEach var="row" items="${roleListPage}"><tr>
  <td><c:out value="${row.title}"/></td><td><c:out value="${row.description}"/></td></tr></c:forEach></table>
