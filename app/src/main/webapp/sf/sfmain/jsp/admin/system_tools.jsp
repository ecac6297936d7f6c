<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The system tools (SiteAdminToolsAction): the list of the tools. --%>
<h1><bean:message key="admin.system_tools.pagetitle"/></h1>
<%@ include file="nav.jspf" %>
