<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A project's pending membership requests (ListPendingProjectMembershipRequestsAction: addRequestListPage,
     removeRequestListPage, numPendingRequests); approved or rejected by ProcessProjectMembershipRequestAction. --%>
<h1><bean:message key="pending_requests.pagetitle"/> (<c:out value="${numPendingRequests}"/>)</h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<c:forEach var="kind" items="add,remove">
  <h2><bean:message key="pending_requests.${kind}"/></h2>
  <form method="post" action="${pageContext.request.contextPath}/sfmain/do/processProjectMembershipRequest/${projectPath.pathString}">
    <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
    <input type="hidden" name="requestType" value="${kind}">
    <div><sf:pageXofY listname="${kind}RequestList"/> <sf:pageNav listname="${kind}RequestList" multipleListsInPage="true"/></div>
    <table border="1"><c:forEach var="row" items="${requestScope[kind.concat('RequestListPage')]}"><tr>
      <td><input type="checkbox" name="_listItem" value="<c:out value="${row.createdBy}"/>"></td>
      <td><c:out value="${row.createdByFullName}"/> (<c:out value="${row.createdBy}"/>)</td>
      <td><c:out value="${row.requestComment}"/></td></tr></c:forEach></table>
    <p><label><bean:message key="membership.comment"/> <input type="text" name="comment"></label>
      <button type="submit" name="sfsubmit" value="Approve"><bean:message key="pending_requests.approve"/></button>
      <button type="submit" name="sfsubmit" value="Reject"><bean:message key="pending_requests.reject"/></button></p>
  </form>
</c:forEach>
<h2><bean:message key="my_lists.role_requests"/> (<c:out value="${roleRequestApprovalListCount}"/>)</h2>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/processRoleRequest/${projectPath.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <div><sf:pageXofY listname="roleRequestApprovalList"/> <sf:pageNav listname="roleRequestApprovalList" multipleListsInPage="true"/></div>
  <table border="1"><c:forEach var="row" items="${roleRequestApprovalListPage}"><tr>
    <td><input type="checkbox" name="_listItem" value="<c:out value="${row.id.guid}"/>"></td>
    <td><c:out value="${row.createdByFullName}"/> (<c:out value="${row.createdByUsername}"/>)</td>
    <td><c:out value="${row.roleTitle}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="Approve"><bean:message key="pending_requests.approve"/></button>
    <button type="submit" name="sfsubmit" value="Reject"><bean:message key="pending_requests.reject"/></button></p>
</form>
