<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The login page (LoginAction, DirectLoginAction; LoginController sets the links). Keys come from the sfmain bundle. --%>
<h1><bean:message key="login.pagetitle"/></h1>
<shtml:errors/>
<html:form action="/${inputAction}" method="post" styleId="localLogin">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <html:hidden property="returnToUrl" value="${empty globalLoginReturnToURL ? param.returnToUrl : globalLoginReturnToURL}"/>
  <p><label><bean:message key="sfmain.prompt.username"/> <html:text property="username" value="${username}"/></label></p>
  <p><label><bean:message key="sfmain.prompt.password"/> <html:password property="password" redisplay="false"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="sfmain.login"/>"></p>
</html:form>
<c:if test="${showSendHashLink}"><p><a href="${pageContext.request.contextPath}/sfmain/do/resendHash?username=<sf:encode value="${username}" type="urlParam"/>"><bean:message key="login.resend_hash"/></a></p></c:if>
<c:if test="${!empty forgotPasswordLink}"><p><a href="${pageContext.request.contextPath}/sfmain${forgotPasswordLink}"><bean:message key="login.forgot_password"/></a></p></c:if>
<c:if test="${!empty createAccountLink}"><p><a href="${pageContext.request.contextPath}/sfmain${createAccountLink}"><bean:message key="login.create_account"/></a></p></c:if>
