<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The projects that may join the project group (AddProjectToProjectGroupAction: potentialProjects), added with "add". --%>
<h1><c:out value="${pGroupName}"/>: <bean:message key="project_group.add"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/rbac/do/addProjectToProjectGroup/${projectPath.projectPathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1" id="potentialProjects"><c:forEach var="row" items="${potentialProjects}"><tr>
    <td><input type="checkbox" name="_listItem" value="${row.id}"></td><td><c:out value="${row.title}"/></td>
    <td><c:out value="${row.projectPathString}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="add"><bean:message key="button.add"/></button></p>
</form>
