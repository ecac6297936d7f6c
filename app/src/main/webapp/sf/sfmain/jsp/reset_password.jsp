<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Password reset (ResetPasswordAction, ResetPasswordForm): the link of the reset mail carries username and hashcode;
     the password rule failures (errorMessage) are HTML the action builds. --%>
<h1><bean:message key="reset_password.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<div>${errorMessage}</div>
<div>${pwdRules}</div>
<html:form action="/resetPassword" method="post" styleId="resetPasswordForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="username" value="<c:out value="${username}"/>">
  <input type="hidden" name="hashCode" value="<c:out value="${hashCode}"/>">
  <p><bean:message key="sfmain.prompt.username"/> <c:out value="${username}"/></p>
  <p><label><bean:message key="reset_password.password"/> <html:password property="password" redisplay="false"/></label></p>
  <p><label><bean:message key="reset_password.password_retype"/> <html:password property="passwordRetype" redisplay="false"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.update"/>"></p>
</html:form>
