<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The forced password change (ForcePasswordChangeAction, ForcePasswordChangeForm): the password rules and the
     rule failures (errorMessage) are HTML the action builds. --%>
<h1><bean:message key="force_password_change.pagetitle"/></h1>
<p><bean:message key="force_password_change.instructions"/></p>
<shtml:errors/>
<div>${errorMessage}</div>
<div>${pwdRules}</div>
<html:form action="/forcePasswordChange" method="post" styleId="forcePasswordChangeForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="force_password_change.new_password"/> <html:password property="newPassword" maxlength="${maxPasswordLength}" redisplay="false"/></label></p>
  <p><label><bean:message key="force_password_change.confirm_new_password"/> <html:password property="confirmNewPassword" maxlength="${maxPasswordLength}" redisplay="false"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.update"/>"></p>
</html:form>
