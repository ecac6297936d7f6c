<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The printable page of an artifact (PrintArtifactAction: artifactDO, trackerData, createdByFullName, assignedToFullName; the custom
     fields of fieldLayout, by name in fieldsMap, with the artifact's values and the full names of its users, selectedUserDetails). --%>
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
<table id="customFields"><c:forEach var="s" items="${fieldLayout.sections}"><c:if test="${s.labeled}"><tr><th colspan="2"><c:out value="${s.label}"/></th></tr></c:if>
  <c:forEach var="col" items="${s.columns}"><c:forEach var="l" items="${col.fieldOrRowSeparator}"><c:set var="f" value="${fieldsMap[l.name]}"/>
  <c:if test="${not empty f.memberName && !f.isDisabled}"><c:set var="type" value="${f.fieldDisplayType.value}"/>
  <tr><th><c:out value="${f.name}"/></th><td><c:choose><c:when test="${type == 'USER'}"><c:forEach var="u" items="${selectedUserDetails[f.name]}" varStatus="i">${i.first ? '' : ', '}<c:out value="${u.fullName}"/></c:forEach></c:when>
    <c:otherwise><c:forEach var="v" items="${artifactDO.flexFields[f.name]}" varStatus="i">${i.first ? '' : ', '}<c:choose><c:when test="${type == 'DATE'}"><sf:dateFromLong dateAsLong="${v.time}" applyTimeZone="false"/></c:when><c:otherwise><c:out value="${v}"/></c:otherwise></c:choose></c:forEach></c:otherwise></c:choose></td></tr></c:if>
  </c:forEach></c:forEach></c:forEach></table>
<div id="description"><c:out value="${artifactDO.description}"/></div>
<tiles:insert definition="sf.auditTrail"/>
</body></html>
