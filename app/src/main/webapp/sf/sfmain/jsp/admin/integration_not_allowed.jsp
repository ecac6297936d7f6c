<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Creating integration servers is turned off on this site (CreateSystemAction). --%>
<h1><bean:message key="admin.integration_not_allowed.pagetitle"/></h1>
