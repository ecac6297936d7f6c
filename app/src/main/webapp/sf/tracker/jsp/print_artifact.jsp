<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The printable page of an artifact (PrintArtifactAction: artifactDO, trackerData, createdByFullName, assignedToFullName). --%>
<!DOCTYPE html>
<html><head><title><c:out value="${artifactDO.id.guid}"/></title></head>
<body onload="window.print()">
<h1><c:out value="${trackerData.title}"/> <c:out value="${artifactDO.id.guid}"/>: <c:out value="${artifactDO.title}"/></h1>
<table id="printArtifact">
  <tr><th><bean:message key="list_artifacts.status"/></th><td><c:out value="${artifactDO.status}"/></td></tr>
  <tr><th><bean:message key="list_artifacts.priority"/></th><td>${artifactDO.priority}</td></tr>
  <tr><th><bean:message key="print_artifact.createdBy"/></th><td><c:out value="${createdByFullName}"/></td></tr>
  <tr><th><bean:message key="print_artifact.assignedTo"/></th><td><c:out value="${assignedToFullName}"/></td></tr>
</table>
<div id="description"><c:out value="${artifactDO.description}"/></div>
</body></html>
