<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<h1><bean:message key="forgot_password.pagetitle"/></h1>
<p><bean:message key="forgot_password.sent"/></p>
<p><a href="${pageContext.request.contextPath}/sfmain/do/login"><bean:message key="sfmain.login"/></a></p>
