<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- How far a mass update has come (MassUpdateArtifactsProgressAction: updateProgress, messageKey once it has ended). --%>
<h1><bean:message key="mass_update.pagetitle"/></h1>
<p id="progress"><bean:message key="mass_update.progress" arg0="${updateProgress.percentComplete}" arg1="${updateProgress.completed}" arg2="${updateProgress.failed}"/></p>
<c:if test="${not empty messageKey}"><p id="done"><bean:message key="mass_update.done"/></p></c:if>
<c:forEach var="failure" items="${updateProgress.failureMap}"><p class="error"><c:out value="${failure.key}"/>: <c:out value="${failure.value}"/></p></c:forEach>
