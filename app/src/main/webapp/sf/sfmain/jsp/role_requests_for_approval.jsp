<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The role requests I may approve (ViewAllMyRoleRequestsForApprovalAction: roleRequestApprovalList, the requests by
     project, each with its requester's username and the role's id, the data the requests carry), approved or rejected
     by ProcessRoleRequestAction in their project. --%>
<h1><bean:message key="my_lists.role_requests"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<c:forEach var="project" items="${roleRequestApprovalList}">
  <form method="post" action="${pageContext.request.contextPath}/sfmain/do/processRoleRequest/${project.value[0].projectPathString}">
    <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
    <h2><c:out value="${project.value[0].projectTitle}"/></h2>
    <table border="1"><c:forEach var="request" items="${project.value}"><tr>
      <td><input type="checkbox" name="_listItem" value="<c:out value="${request.id}"/>"></td>
      <td><c:out value="${request.createdByUsername}"/></td><td><c:out value="${request.roleId}"/></td></tr></c:forEach></table>
    <p><button type="submit" name="sfsubmit" value="Approve"><bean:message key="pending_requests.approve"/></button>
       <button type="submit" name="sfsubmit" value="Reject"><bean:message key="pending_requests.reject"/></button></p>
  </form>
</c:forEach>
