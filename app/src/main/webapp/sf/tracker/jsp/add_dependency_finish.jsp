<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup, the end: back to the artifact, which shows the session messages of the new dependencies. --%>
<!DOCTYPE html>
<html><head><title><bean:message key="artifact_dependencies.add"/></title></head><body>
<p><a id="dependencyResult" href="${pageContext.request.contextPath}/tracker/do/viewArtifact/${itemPath}"><bean:message key="view_artifact.pagetitle"/></a></p>
</body></html>
