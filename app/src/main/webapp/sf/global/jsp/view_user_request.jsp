<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A request for a user account (ViewUserRequestAction: userRequest, validLicenseTypes, alreadyHandled), approved with a
     licence type or rejected by posting UserRequestForm back to the same page. --%>
<h1><bean:message key="view_user_request.pagetitle"/>: <c:out value="${userRequest.username}"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<table border="1">
  <tr><td><bean:message key="view_request.name"/></td><td id="requestName"><c:out value="${userRequest.fullName}"/></td></tr>
  <tr><td><bean:message key="view_request.email"/></td><td><c:out value="${userRequest.email}"/></td></tr>
  <tr><td><bean:message key="view_request.status"/></td><td id="requestStatus"><c:out value="${userRequest.requestStatus}"/></td></tr>
</table>
<c:if test="${empty alreadyHandled}">
<form method="post" action="${pageContext.request.contextPath}/global/do/viewUserRequest/<c:out value="${userRequest.id}"/>">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><input type="radio" name="selectedAction" value="approve" checked> <bean:message key="view_request.approve"/></label>
    <label><input type="radio" name="selectedAction" value="reject"> <bean:message key="view_request.reject"/></label></p>
  <p><bean:message key="view_request.licenseType"/>: <c:forEach var="t" items="${validLicenseTypes}">
    <label><input type="radio" name="licenseType" value="<c:out value="${t}"/>"> <c:out value="${t}"/></label> </c:forEach></p>
  <p><label><bean:message key="view_request.comment"/> <textarea name="comment"></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
</c:if>
