<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The pending account requests (PendingUsersController: userRequestListPage), approved or rejected by
     HandleUserRequestsAction, each on its own page too (global viewUserRequest). --%>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/handleUserRequests">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <div><sf:pageXofY listname="userRequestList"/> <sf:pageNav listname="userRequestList"/></div>
  <table border="1"><tr><th></th><th><bean:message key="sfmain.prompt.username"/> <sf:sort listname="userRequestList" name="username"/></th>
    <th><bean:message key="create_user.full_name"/> <sf:sort listname="userRequestList" name="fullName"/></th>
    <th><bean:message key="create_user.email"/> <sf:sort listname="userRequestList" name="email"/></th></tr>
    <c:forEach var="row" items="${userRequestListPage}"><tr>
    <td><input type="checkbox" name="_listItem" value="<c:out value="${row.id}"/>"></td>
    <td><a href="${pageContext.request.contextPath}/global/do/viewUserRequest/<c:out value="${row.id}"/>"><c:out value="${row.username}"/></a></td><td><c:out value="${row.fullName}"/></td><td><c:out value="${row.email}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="Approve"><bean:message key="pending_requests.approve"/></button>
     <button type="submit" name="sfsubmit" value="Reject"><bean:message key="pending_requests.reject"/></button></p>
</form>
