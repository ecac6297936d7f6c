<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- All projects (ListProjectsAction, AllProjectsController: allProjectsPage, showCreateProjectButton, showJoinProjectButton). --%>
<h1><bean:message key="list_projects.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<c:if test="${showCreateProjectButton}"><p><a href="${pageContext.request.contextPath}/sfmain/do/createProject"><bean:message key="create_project.pagetitle"/></a></p></c:if>
<c:if test="${isLoggedIn}"><p><a id="searchCategories" href="${pageContext.request.contextPath}/sfmain/do/searchCategories"><bean:message key="search_categories.pagetitle"/></a></p></c:if>
<div><sf:pageXofY listname="allProjects"/> <sf:pageNav listname="allProjects"/></div>
<table border="1">
  <tr><th><bean:message key="create_project.title"/><sf:sort listname="allProjects" name="title"/></th><th><bean:message key="create_project.description"/><sf:sort listname="allProjects" name="description"/></th>
    <th><bean:message key="list_projects.members"/><sf:sort listname="allProjects" name="memberCount"/></th><th><bean:message key="list_projects.admins"/></th></tr>
  <c:forEach var="row" items="${allProjectsPage}"><tr>
    <td><a href="${pageContext.request.contextPath}/sfmain/do/viewProject/${row.path.pathString}"><c:out value="${row.title}"/></a></td>
    <td><c:out value="${row.description}"/></td>
    <td><c:out value="${row.memberCount}"/></td>
    <td><c:out value="${projectAdminFullNamesMap[row.id.guid]}"/></td></tr></c:forEach>
</table>
