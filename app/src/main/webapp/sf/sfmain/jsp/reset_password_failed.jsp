<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<h1><bean:message key="reset_password.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<p><bean:message key="reset_password.failed"/></p>
<p><a href="${pageContext.request.contextPath}/sfmain/do/forgotPassword"><bean:message key="login.forgot_password"/></a></p>
