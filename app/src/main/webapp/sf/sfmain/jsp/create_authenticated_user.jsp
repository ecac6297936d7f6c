<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Own account of a user the login accepted but the site does not know (CreateAuthenticatedUserAction,
     CreateAuthenticatedUserForm: unknownUsername, validLicenseTypes, includeOrganization, requireApproval). --%>
<h1><bean:message key="create_authenticated_user.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<html:form action="/createAuthenticatedUser" method="post">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><bean:message key="sfmain.prompt.username"/>: <c:out value="${unknownUsername}"/><html:hidden property="username"/></p>
  <p><label><bean:message key="reset_password.password"/> <html:password property="password" redisplay="false"/></label></p>
  <p><label><bean:message key="create_user.email"/> <html:text property="email"/></label></p>
  <p><label><bean:message key="create_user.full_name"/> <html:text property="fullName"/></label></p>
  <c:if test="${includeOrganization}"><p><label><bean:message key="create_user.organization"/> <html:text property="companyName"/></label></p></c:if>
  <html:hidden property="localeString"/><html:hidden property="timeZone"/>
  <p><bean:message key="create_user.license_types"/> <c:forEach var="t" items="${validLicenseTypes}">
    <label><input type="radio" name="licenseType" value="<c:out value="${t}"/>"> <c:out value="${t}"/></label></c:forEach></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="create_user.submit"/>"></p>
</html:form>
