<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The pending account requests (PendingUsersController: userRequestListPage), approved or rejected by
     HandleUserRequestsAction. --%>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/handleUserRequests">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1"><c:forEach var="row" items="${userRequestListPage}"><tr>
    <td><input type="checkbox" name="_listItem" value="<c:out value="${row.id}"/>"></td>
    <td><c:out value="${row.username}"/></td><td><c:out value="${row.fullName}"/></td><td><c:out value="${row.email}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="Approve"><bean:message key="pending_requests.approve"/></button>
     <button type="submit" name="sfsubmit" value="Reject"><bean:message key="pending_requests.reject"/></button></p>
</form>
