<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Sets the password of the current user on the external (SCM) systems after checking it (ChangeExternalSystemPasswordAction). --%>
<h1><bean:message key="change_external_system_password.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<html:form action="/changeExternalSystemPassword" method="post">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="global.prompt.password"/> <input type="password" name="password"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</html:form>
