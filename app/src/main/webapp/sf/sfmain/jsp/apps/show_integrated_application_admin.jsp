<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The administration page of an integrated application, at its own address (IntegratedAppAdminAction, Configure). --%>
<p><a href="${adminurl}">${PlugAppName}</a></p>
