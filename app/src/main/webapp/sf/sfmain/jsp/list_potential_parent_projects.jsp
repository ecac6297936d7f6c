<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Choose a parent project (ListPotentialParentProjectsAction, PotentialParentProjectsController: projectDO,
     potentialParentProjectsPage); the first chosen project becomes the parent. --%>
<h1><bean:message key="edit_project.select_parent"/>: <c:out value="${projectDO.title}"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/listPotentialParentProjects/${projectDO.path.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <div><sf:pageXofY listname="potentialParentProjects"/> <sf:pageNav listname="potentialParentProjects"/></div>
  <table border="1"><tr><th></th><th><bean:message key="create_project.title"/> <sf:sort listname="potentialParentProjects" name="title"/></th>
    <th><bean:message key="create_project.project_name"/> <sf:sort listname="potentialParentProjects" name="projectPathString"/></th></tr>
    <c:forEach var="row" items="${potentialParentProjectsPage}"><tr>
    <td><input type="radio" name="_listItem" value="<c:out value="${row.id.guid}"/>"></td>
    <td><c:out value="${row.title}"/></td><td><c:out value="${row.path.pathString}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="edit"><bean:message key="edit_project.submit"/></button></p>
</form>
