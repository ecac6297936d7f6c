<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project groups (ListProjectGroupsAdminAction, ProjectGroupsAdminController: projectGroupListPage); the
     group's page, where projects are added, is rbac's viewProjectGroupDetails. --%>
<h1><bean:message key="project_groups.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<p><a href="${pageContext.request.contextPath}/sfmain/do/createProjectGroup"><bean:message key="create_project_group.pagetitle"/></a></p>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/listProjectGroupsAdmin">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <div><sf:pageXofY listname="projectGroupList"/> <sf:pageNav listname="projectGroupList"/></div>
  <table border="1"><tr><th></th><th><bean:message key="create_project.title"/> <sf:sort listname="projectGroupList" name="title"/></th>
    <th><bean:message key="create_project.description"/> <sf:sort listname="projectGroupList" name="description"/></th></tr>
    <c:forEach var="row" items="${projectGroupListPage}"><tr>
    <td><c:if test="${isSelectable}"><input type="checkbox" name="_listItem" value="<c:out value="${row.id}"/>"></c:if></td>
    <td><a href="${pageContext.request.contextPath}/rbac/do/viewProjectGroupDetails/${row.path.pathString}"><c:out value="${row.title}"/></a></td>
    <td><c:out value="${row.description}"/></td></tr></c:forEach></table>
  <c:if test="${isSelectable}"><p><button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button></p></c:if>
</form>
