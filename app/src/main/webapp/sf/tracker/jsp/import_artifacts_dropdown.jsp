<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ImportArtifactsDropdownController: importArtifactsUrl. --%>
<a id="importArtifacts" href="<c:out value="${importArtifactsUrl}"/>"><bean:message key="import_artifacts.pagetitle"/></a>
