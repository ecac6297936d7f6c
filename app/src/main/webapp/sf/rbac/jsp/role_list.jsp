<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's direct, inherited or global roles (ListRolesController: roleList, displayList), edited or deleted through selectRoles. --%>
<c:set var="r" value="${pageContext.request.contextPath}/rbac/do"/>
<p><c:forEach var="d" items="direct,inherited,global"><a href="${r}/permissionAdmin/${projectPath.projectPathString}?displayList=${d}">${d}</a> </c:forEach></p>
<form method="post" action="${r}/${selectAction}/${projectPath.projectPathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="displayList" value="${displayList}">
  <input type="hidden" name="_submitterURL" value="/rbac/do/permissionAdmin/${projectPath.projectPathString}">
  <table border="1"><c:forEach var="row" items="${roleList}"><tr>
    <td><input type="radio" name="_listItem" value="${row.id}"></td>
    <td><a href="${r}/editRole/${projectPath.projectPathString}?roleid=${row.id}"><c:out value="${row.title}"/></a></td>
    <td><c:out value="${row.description}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="edit"><bean:message key="button.edit"/></button>
    <button type="submit" name="sfsubmit" value="delete"><bean:message bundle="common" key="button.delete"/></button></p>
</form>
