<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The site's users (ListUsersAdminAction, AllUsersController: userDataListPage, statusNames/Values,
     licenseTypeValues); their status (EditUsersStatusAction) and licence types (MassUpdateUserLicenseTypeAction);
     the pending account requests (selectedTab=pendingUsers, PendingUsersController). --%>
<h1><bean:message key="list_users_admin.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<p><a href="${pageContext.request.contextPath}/sfmain/do/createUser"><bean:message key="create_user.pagetitle"/></a>
 | <a href="${pageContext.request.contextPath}/sfmain/do/createMultipleUser"><bean:message key="create_multi_user.pagetitle"/></a>
 | <a href="${pageContext.request.contextPath}/sfmain/do/searchUsers"><bean:message key="search_users.pagetitle"/></a>
 <c:if test="${hasUserActivatePermission}">| <a href="${pageContext.request.contextPath}/sfmain/do/listUsersAdmin?selectedTab=pendingUsers"><bean:message key="list_users_admin.pending"/> (<c:out value="${pendingUsersCountString}"/>)</a></c:if></p>
<c:choose>
<c:when test="${param.selectedTab == 'pendingUsers'}"><tiles:insert definition="sfmain.pendingUsers" flush="false"/></c:when>
<c:otherwise>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/editUsersStatus">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <div><sf:pageXofY listname="userDataList" listType="user"/> <sf:pageNav listname="userDataList"/></div>
  <table border="1"><tr><th></th><th><bean:message key="sfmain.prompt.username"/> <sf:sort listname="userDataList" name="username"/></th>
    <th><bean:message key="create_user.full_name"/> <sf:sort listname="userDataList" name="fullName"/></th>
    <th><bean:message key="create_user.email"/> <sf:sort listname="userDataList" name="email"/></th>
    <th><bean:message bundle="global" key="view_request.status"/> <sf:sort listname="userDataList" name="status"/></th>
    <th><bean:message key="create_user.license_types"/></th></tr>
    <c:forEach var="row" items="${userDataListPage}"><tr>
    <td><input type="checkbox" name="_listItem" value="<c:out value="${row.username}"/>"></td>
    <td><a href="${pageContext.request.contextPath}/global/do/viewUser/<c:out value="${row.username}"/>"><c:out value="${row.username}"/></a></td>
    <td><c:out value="${row.fullName}"/></td><td><c:out value="${row.email}"/></td><td><c:out value="${row.status}"/></td>
    <td><c:forEach var="type" items="${row.licenseType}"><c:out value="${type}"/> </c:forEach></td></tr></c:forEach></table>
  <p><c:forEach var="op" items="Activate,Deactivate,Remove"><button type="submit" name="sfsubmit" value="${op}"><bean:message key="list_users_admin.${op}"/></button> </c:forEach></p>
</form>
<form method="get" action="${pageContext.request.contextPath}/sfmain/do/massUpdateUserLicenseType">
  <p><bean:message key="list_users_admin.mass_update"/>: <bean:message key="sfmain.prompt.username"/> <input type="text" name="userList">
  <c:forEach var="type" items="${licenseTypeValues}"><label><input type="checkbox" name="licenseType" value="<c:out value="${type}"/>"> <c:out value="${type}"/></label> </c:forEach>
  <input type="submit" value="<bean:message key="list_users_admin.check"/>"></p>
</form>
</c:otherwise>
</c:choose>
