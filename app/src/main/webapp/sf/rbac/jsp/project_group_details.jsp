<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A project group (ViewProjectGroupDetailsAction, RemoveProjectFromProjectGroupAction, AddProjectToProjectGroupAction):
     its projects (memberProjects), removed with "remove", and its administrators (projectGroupAdmins). --%>
<c:set var="r" value="${pageContext.request.contextPath}/rbac/do"/>
<c:set var="pp" value="${projectGroupData.path.projectPathString}"/>
<h1><c:out value="${pGroupName}"/></h1>
<p><c:out value="${projectGroupData.description}"/></p>
<tiles:insert definition="rbac.projectGroupDetailMenu"/>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${r}/viewProjectGroupDetails/${pp}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1" id="memberProjects"><c:forEach var="row" items="${memberProjects}"><tr>
    <td><input type="checkbox" name="_listItem" value="${row.id}"></td><td><c:out value="${row.title}"/></td>
    <td><c:out value="${row.projectPathString}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="remove"><bean:message key="button.remove"/></button></p>
</form>
<h2><bean:message key="project_group.admins"/></h2>
<ul><c:forEach var="u" items="${projectGroupAdmins}"><li><c:out value="${u.username}"/></li></c:forEach></ul>
