<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A project's members (ListProjectMembersAction: listProjectMembersListPage, numPendingRequests). --%>
<h1><bean:message key="list_project_members.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<table border="1">
  <c:forEach var="row" items="${listProjectMembersListPage}"><tr>
    <td><a href="${pageContext.request.contextPath}/global/do/viewUser/<c:out value="${row.username}"/>"><c:out value="${row.username}"/></a></td>
    <td><c:out value="${row.fullName}"/></td><td><c:out value="${row.membershipType}"/></td></tr></c:forEach>
</table>
<p><bean:message key="pending_requests.pagetitle"/>: <c:out value="${numPendingRequests}"/></p>
