<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Third-party software (AboutThirdPartyAction): one row per section of thirdparty_tools.conf. --%>
<h1><bean:message key="admin.about_third_party.pagetitle" bundle="sfmain"/></h1>
<table border="1" id="thirdParty"><c:forEach var="a" items="${thirdPartyAppInfo}"><tr class="${a.styleClass}"><td><c:out value="${a.appName}"/></td>
  <td><c:forEach var="e" items="${a}"><c:if test="${e.key != 'appName' && e.key != 'styleClass'}"><c:out value="${e.key}"/>: <c:out value="${e.value}"/><br></c:if></c:forEach></td></tr></c:forEach></table>
