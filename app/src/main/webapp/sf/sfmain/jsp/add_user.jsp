<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- AddUserAction: search the site's users (searchString, showMember), tick users (userNames) and roles (globalRoleList,
     roleList, inheritedRoleList), add them to the project; userListPage, memberMap. --%>
<h1><bean:message key="add_user.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<c:if test="${showInitialMessage == 'true'}"><p><bean:message key="add_user.searchDescription"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/addUser/${projectPath.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><input type="text" name="searchString" value="<c:out value="${searchString}"/>">
    <select name="showMember"><option>All Site Users</option><option>Non Members</option></select>
    <button type="submit" name="sfsubmit" value="search"><bean:message key="add_user.search"/></button></p>
  <div><sf:pageXofY listname="userList"/> <sf:pageNav listname="userList"/></div>
  <table border="1"><c:forEach var="row" items="${userListPage}"><tr>
    <td><c:if test="${memberMap[row.username] == null}"><input type="checkbox" name="userNames" value="<c:out value="${row.username}"/>"></c:if></td>
    <td><c:out value="${row.username}"/></td><td><c:out value="${row.fullName}"/></td><td><c:out value="${row.status}"/></td></tr></c:forEach></table>
  <p><c:forEach var="role" items="${roleList}"><label><input type="checkbox" name="roles" value="${role.id.guid}"> <c:out value="${role.title}"/></label> </c:forEach>
    <c:forEach var="role" items="${globalRoleList}"><label><input type="checkbox" name="globalRoles" value="${role.id.guid}"> <c:out value="${role.title}"/></label> </c:forEach>
    <c:forEach var="role" items="${inheritedRoleList}"><label><input type="checkbox" name="inheritedRoles" value="${role.id.guid}"> <c:out value="${role.title}"/></label> </c:forEach></p>
  <p><button type="submit" name="sfsubmit" value="finish"><bean:message key="add_user.finish"/></button>
    <button type="submit" name="sfsubmit" value="finishandanother"><bean:message key="add_user.finishandanother"/></button>
    <button type="submit" name="sfsubmit" value="cancel"><bean:message key="button.cancel" bundle="common"/></button></p>
</form>
