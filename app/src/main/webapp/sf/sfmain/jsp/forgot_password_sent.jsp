<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The reset mail is sent (ForgotPasswordAction, ForgotAdminPasswordAction): the mailed code is entered on
     resetPassword, which takes username and hashcode and then asks for the new password. --%>
<h1><bean:message key="forgot_password.pagetitle"/></h1>
<p><bean:message key="forgot_password.sent"/></p>
<form method="get" action="${pageContext.request.contextPath}/sfmain/do/resetPassword" id="resetPasswordCodeForm">
  <p><label><bean:message key="sfmain.prompt.username"/> <input type="text" name="username" value="<c:out value="${usernameForm.username}"/>"></label></p>
  <p><label><bean:message key="forgot_password.code"/> <input type="text" name="hashcode"></label></p>
  <p><input type="submit" value="<bean:message bundle="common" key="button.next"/>"></p>
</form>
<p><a href="${pageContext.request.contextPath}/sfmain/do/login"><bean:message key="sfmain.login"/></a></p>
