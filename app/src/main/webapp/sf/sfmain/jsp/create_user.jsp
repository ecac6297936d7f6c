<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Create a user (CreateUserAction, CreateUserForm): self-registration, or by a user with Users-Create; the licence
     types (ngLicenseTypes) are picked from validLicenseTypes, by a visitor too unless sign-ups need approval
     (requireApproval: the action sets his licenseType); errorMessage is HTML the action builds. --%>
<h1><bean:message key="create_user.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<div>${errorMessage}</div>
<div>${pwdRules}</div>
<html:form action="/createUser" method="post" styleId="createUserForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="sfmain.prompt.username"/> <html:text property="username"/></label></p>
  <p><label><bean:message key="create_user.email"/> <html:text property="email"/></label></p>
  <p><label><bean:message key="create_user.full_name"/> <html:text property="fullName"/></label></p>
  <c:if test="${includeOrganization}"><p><label><bean:message key="create_user.organization"/> <html:text property="companyName"/></label></p></c:if>
  <p><label><bean:message key="reset_password.password"/> <html:password property="password" redisplay="false"/></label></p>
  <p><label><bean:message key="reset_password.password_retype"/> <html:password property="confirmPassword" redisplay="false"/></label></p>
  <input type="hidden" name="localeString" value="en">
  <c:if test="${hasUserCreatePermission || !requireApproval}">
      <% com.jalvinex.sf.client.apps.sfmain.CreateUserAction.putAvailableLicensesIntoRequest(request); %>
      <p><bean:message key="create_user.license_types"/>
      <c:forEach var="licenseType" items="${validLicenseTypes}">
        <label><input type="checkbox" name="ngLicenseTypes" value="<c:out value="${licenseType}"/>"> <c:out value="${licenseType}"/></label>
      </c:forEach></p>
  </c:if>
  <c:choose>
    <c:when test="${hasUserCreatePermission}">
      <p><label><shtml:checkbox property="superUser"/> <bean:message key="create_user.super_user"/></label>
         <label><shtml:checkbox property="restrictedUser"/> <bean:message key="create_user.restricted"/></label>
         <label><shtml:checkbox property="sendWelcome"/> <bean:message key="create_user.send_welcome"/></label></p>
    </c:when>
    <c:when test="${requireApproval}"><html:hidden property="licenseType"/></c:when>
  </c:choose>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="create_user.submit"/>"></p>
</html:form>
