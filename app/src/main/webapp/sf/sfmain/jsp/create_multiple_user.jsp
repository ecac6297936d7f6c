<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Create several users at once (CreateMultipleUserAction, CreateMultipleUserForm: users, one a line:
     username e-mail "Full name" [organization|Restricted]; the licence types ngLicenseTypes). --%>
<h1><bean:message key="create_multi_user.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<%-- errorMessage is HTML the action builds (the lines encoded) --%>
<div>${errorMessage}</div>
<p><c:out value="${errorMinimumUsernameLength}"/> <c:out value="${errorMaximumFullnameLength}"/> <c:out value="${errorLicense}"/> <c:out value="${successCountMessage}"/></p>
<html:form action="/createMultipleUser" method="post">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="create_multi_user.users"/><br><textarea name="users" rows="8" cols="80"><c:out value="${createMultipleUserForm.users}"/></textarea></label></p>
  <% com.jalvinex.sf.client.apps.sfmain.CreateUserAction.putAvailableLicensesIntoRequest(request); %>
  <p><bean:message key="create_user.license_types"/>
  <c:forEach var="licenseType" items="${validLicenseTypes}">
    <label><input type="checkbox" name="ngLicenseTypes" value="<c:out value="${licenseType}"/>"> <c:out value="${licenseType}"/></label>
  </c:forEach></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="create_user.submit"/>"></p>
</html:form>
