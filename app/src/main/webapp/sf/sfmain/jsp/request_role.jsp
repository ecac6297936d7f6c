<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Request a role in the project (RequestRoleAction, MyRequestableRolesController: directRoles, requestableRoles,
     requestedRolesMap of the roles already asked for). --%>
<h1><bean:message key="request_role.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<p><bean:message key="request_role.my_roles"/>: <c:forEach var="role" items="${directRoles}"><c:out value="${role.title}"/> </c:forEach></p>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/requestRole/${projectPath.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1"><c:forEach var="role" items="${requestableRoles}"><tr>
    <td><c:choose><c:when test="${not empty requestedRolesMap[role.id.guid]}"><bean:message key="request_role.pending"/></c:when>
      <c:otherwise><input type="radio" name="_listItem" value="<c:out value="${role.id.guid}"/>"></c:otherwise></c:choose></td>
    <td><c:out value="${role.title}"/></td><td><c:out value="${role.description}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="submit_request"><bean:message key="request_role.submit"/></button></p>
</form>
