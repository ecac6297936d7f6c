<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- the fields of the login form (LoginForm) posted to /sfmain/do/login; returnToUrl is the page asked for --%>
<form name="localLogin" id="localLogin" method="post" action="${pageContext.request.contextPath}/sfmain/do/login">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="returnToUrl" value="<sf:encode value="${_returnUrl}"/>">
  <label><bean:message bundle="sfmain" key="sfmain.prompt.username"/> <input type="text" name="username"></label>
  <label><bean:message bundle="sfmain" key="sfmain.prompt.password"/> <input type="password" name="password" autocomplete="off"></label>
  <input type="submit" name="sfsubmit" value="<bean:message bundle="sfmain" key="sfmain.login"/>">
</form>
