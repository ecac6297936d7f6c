<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The progress of a system's synchronization (SynchronizeSystemProgressAction). --%>
<h1><bean:message key="admin.synchronize_system_progress.pagetitle"/></h1>
<p id="progress"><c:out value="${updateProgress}"/> <c:if test="${cancel == 'true'}"><bean:message key="admin.synchronize_system_progress.cancelled"/></c:if></p>
