<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Change password (ChangePasswordAction, ChangePasswordForm); errorMessage is HTML the action builds. --%>
<h1><bean:message key="change_password.pagetitle"/></h1>
<div>${errorMessage}</div>
<div>${pwdRules}</div>
<html:form action="/changePassword" method="post" styleId="changePasswordForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="change_password.old_password"/> <html:password property="oldPassword" redisplay="false"/></label></p>
  <p><label><bean:message key="force_password_change.new_password"/> <html:password property="newPassword" redisplay="false"/></label></p>
  <p><label><bean:message key="force_password_change.confirm_new_password"/> <html:password property="confirmNewPassword" redisplay="false"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.update"/>"></p>
</html:form>
