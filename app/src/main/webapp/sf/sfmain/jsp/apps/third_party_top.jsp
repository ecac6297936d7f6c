<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The top frame over a third-party page (ThirdPartyTopAction): the site's name, help and the way back. --%>
<html><head><title><bean:message bundle="common" key="sourceforge.name"/></title></head>
<body><p><a href="/sf/sfmain/do/home" target="_top"><bean:message bundle="common" key="sourceforge.name"/></a>
<c:if test="${not empty globalLoginReturnToURL}"> | <a href="${globalLoginReturnToURL}" target="_top">&larr;</a></c:if></p></body></html>
