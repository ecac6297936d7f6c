<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Forgot the password of admin (ForgotAdminPasswordAction): the reset mail goes to admin's address. --%>
<h1><bean:message key="forgot_password.pagetitle"/></h1>
<p><bean:message key="forgot_admin_password.instructions"/></p>
<form action="${pageContext.request.contextPath}/sfmain/do/forgotAdminPassword" method="post" id="forgotAdminPasswordForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><input type="submit" name="sfsubmit" value="<bean:message key="forgot_password.submit"/>"></p>
</form>
