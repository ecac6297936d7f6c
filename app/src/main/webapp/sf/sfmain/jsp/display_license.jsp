<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The licence (DisplayLicenseAction): whether a key was entered, the seats of each licence type against the users
     holding them, the machine identifier, the expiry date. --%>
<h1><bean:message key="display_license.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<p><bean:message key="display_license.entered"/>: <c:out value="${licenseEntered}"/> <c:out value="${registeredNumUsersError}"/></p>
<p><c:out value="${registeredMachineIdentifierError}"/></p>
<table border="1">
  <tr><td>ALM</td><td><c:out value="${actualNumAlmUsers}"/> / <c:out value="${registeredNumAlmUsers}"/></td></tr>
  <tr><td>SCM</td><td><c:out value="${actualNumScmUsers}"/> / <c:out value="${registeredNumScmUsers}"/></td></tr>
  <tr><td>VC</td><td><c:out value="${actualNumVcUsers}"/> / <c:out value="${registeredNumVcUsers}"/></td></tr>
  <tr><td>DEVOPS</td><td><c:out value="${actualNumDevOpsUsers}"/> / <c:out value="${registeredNumDevOpsUsers}"/></td></tr>
  <tr><td>TRACKERS</td><td><c:out value="${actualNumTrackersUsers}"/> / <c:out value="${registeredNumTrackersUsers}"/></td></tr>
  <tr><td>COLLABORATION</td><td><c:out value="${actualNumCollabUsers}"/> / <c:out value="${registeredNumCollabUsers}"/></td></tr>
</table>
<p><bean:message key="display_license.machine"/>: <c:out value="${registeredMachineIdentifier}"/></p>
<p><bean:message key="display_license.registered_to"/>: <c:out value="${registeredTo}"/></p>
<p><bean:message key="display_license.expires"/>: <c:out value="${expDate}"/></p>
<p><a href="${pageContext.request.contextPath}/sfmain/do/enterLicense"><bean:message key="display_license.enter"/></a>
 | <a href="${pageContext.request.contextPath}/sfmain/do/checkLicense"><bean:message key="check_license.pagetitle"/></a></p>
