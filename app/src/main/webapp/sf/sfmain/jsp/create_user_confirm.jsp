<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<h1><bean:message key="create_user.pagetitle"/></h1>
<p><bean:message key="create_user.confirm_mail" arg0="${userData.email}"/></p>
