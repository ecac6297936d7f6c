<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Licence and trial banner for signed-in users (LicenseExpirationController: isLoggedIn, licenseExpired, readWriteStatus, isEnterpriseLicense, daysRemaining or currentDay, purchaseUrl, purchaseEmail). --%>
<c:if test="${isLoggedIn}"><p><c:choose>
  <c:when test="${licenseExpired}"><bean:message bundle="common" key="license.banner.expired.${readWriteStatus}"/>
    <a href="<c:out value="${purchaseUrl}"/>"><c:out value="${purchaseEmail}"/></a></c:when>
  <c:when test="${isEnterpriseLicense}"><bean:message bundle="common" key="license.banner.days_remaining" arg0="${daysRemaining}"/></c:when>
  <c:otherwise><bean:message bundle="common" key="license.banner.trial_day" arg0="${currentDay}"/></c:otherwise>
</c:choose></p></c:if>
