<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Finds user groups by name and picks one for the project's roles (AddGroupAction: groupList, groupRoleProjectMap). --%>
<c:set var="u" value="${pageContext.request.contextPath}/rbac/do/addGroup/${projectPath.projectPathString}"/>
<h1><bean:message key="add_group.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${u}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><input type="text" name="searchString" value="<c:out value="${param.searchString}"/>">
    <button type="submit" name="sfsubmit" value="search"><bean:message key="button.search"/></button></p>
</form>
<form method="post" action="${u}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="searchString" value="<c:out value="${param.searchString}"/>">
  <table border="1"><c:forEach var="row" items="${groupList}"><tr>
    <td><input type="radio" name="_listItem" value="${row.id}"></td>
    <td><c:out value="${row.fullName}"/></td><td><c:out value="${row.description}"/></td><td><c:out value="${groupRoleProjectMap[row.id]}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="roles"><bean:message bundle="common" key="button.next"/></button></p>
</form>
