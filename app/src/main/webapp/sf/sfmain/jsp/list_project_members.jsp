<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A project's members (ListProjectMembersAction: listProjectMembersListPage, numPendingRequests); the project admin
     menu, whose userMembershipPermission lets members be added (addUser) and the ticked ones removed (removeProjectMembership). --%>
<tiles:insert page="/sfmain/jsp/project_admin_menu.jsp" controllerClass="com.jalvinex.sf.client.apps.sfmain.ProjectAdminMenuController"/>
<h1><bean:message key="list_project_members.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<c:if test="${userMembershipPermission}"><p><a id="addUser" href="${pageContext.request.contextPath}/sfmain/do/addUser/${projectPath}"><bean:message key="add_user.pagetitle"/></a></p></c:if>
<div><sf:pageXofY listname="listProjectMembersList"/> <sf:pageNav listname="listProjectMembersList"/></div>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/removeProjectMembership/${projectPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
<table border="1">
  <c:forEach var="row" items="${listProjectMembersListPage}"><tr>
    <c:if test="${userMembershipPermission}"><td><input type="checkbox" name="_listItem" value="<c:out value="${row.username}"/>"></td></c:if>
    <td><a href="${pageContext.request.contextPath}/global/do/viewUser/<c:out value="${row.username}"/>"><c:out value="${row.username}"/></a></td>
    <td><c:out value="${row.fullName}"/></td><td><bean:message key="membership.type.${row.membershipType}"/></td></tr></c:forEach>
</table>
<c:if test="${userMembershipPermission}"><p><button type="submit" name="sfsubmit" value="Remove"><bean:message key="list_users_admin.Remove"/></button></p></c:if>
</form>
<p><bean:message key="pending_requests.pagetitle"/>: <c:out value="${numPendingRequests}"/></p>
