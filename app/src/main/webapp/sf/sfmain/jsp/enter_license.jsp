<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Enter a licence key (EnterLicenseAction, EnterLicenseForm: license); LicenseUtil checks it. --%>
<h1><bean:message key="display_license.enter"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<c:if test="${completed}"><p><bean:message key="display_license.message.enter_success"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/enterLicense">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><textarea name="license" rows="8" cols="80"><c:out value="${licenseKey}"/></textarea></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="edit_project.submit"/>"></p>
</form>
