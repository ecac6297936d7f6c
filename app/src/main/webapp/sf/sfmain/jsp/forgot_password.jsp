<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Forgot password (ForgotPasswordAction, UsernameForm): the reset mail goes to the user's address. --%>
<h1><bean:message key="forgot_password.pagetitle"/></h1>
<p><bean:message key="forgot_password.instructions"/></p>
<html:form action="/forgotPassword" method="post" styleId="forgotPasswordForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="sfmain.prompt.username"/> <html:text property="username"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="forgot_password.submit"/>"></p>
</html:form>
