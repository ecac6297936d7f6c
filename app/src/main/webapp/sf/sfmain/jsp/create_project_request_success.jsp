<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project request was sent (CreateProjectAction without the create permission). --%>
<h1><bean:message key="create_project.pagetitle"/></h1>
<p><bean:message key="create_project.request_sent"/></p>
