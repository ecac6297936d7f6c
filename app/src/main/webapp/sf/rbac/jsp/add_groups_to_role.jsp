<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Finds user groups by name and gives them the role (AddGroupsToRoleAction: groupList, groupRoleMap). --%>
<c:set var="u" value="${pageContext.request.contextPath}/rbac/do/addGroupsToRole/${projectPath.projectPathString}?roleid=${roleid}"/>
<h1><bean:message key="add_groups_to_role.pagetitle"/>: <c:out value="${roleTitle}"/></h1>
<form method="post" action="${u}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><input type="text" name="searchString" value="<c:out value="${param.searchString}"/>">
    <button type="submit" name="sfsubmit" value="search"><bean:message key="button.search"/></button></p>
</form>
<form method="post" action="${u}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="searchString" value="<c:out value="${param.searchString}"/>">
  <table border="1"><c:forEach var="row" items="${groupList}"><tr>
    <td><c:if test="${empty groupRoleMap[row.id]}"><input type="checkbox" name="_listItem" value="${row.id}"></c:if></td>
    <td><c:out value="${row.fullName}"/></td><td><c:out value="${row.description}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="groups"><bean:message key="button.add"/></button></p>
</form>
