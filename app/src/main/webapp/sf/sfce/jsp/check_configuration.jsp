<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The state of the integration with the .NET edition (CheckConfigurationAction): "OK" or "Down: <reason>". --%>
<h1><bean:message key="check_configuration.pagetitle"/></h1>
<p id="configurationState"><c:out value="${isConfigurationValid}"/></p>
