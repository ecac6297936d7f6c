<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<h1><bean:message key="confirm_email.pagetitle"/></h1>
<p><bean:message key="confirm_email.failed"/></p>
