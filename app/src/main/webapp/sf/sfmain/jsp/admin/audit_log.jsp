<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The audit log of one object (AuditLogAction, AuditHistoryController): each change, who made it and when. --%>
<h1><bean:message key="admin.audit_log.pagetitle"/>: <c:out value="${auditObject}"/></h1>
<table border="1" id="auditHistory">
  <c:forEach var="r" items="${auditHistoryList}"><tr><td><c:out value="${r.dateCreated}"/></td><td><c:out value="${r.createdBy}"/></td>
    <td><c:out value="${r.operation}"/></td><td><c:out value="${r.propertyName}"/></td><td><c:out value="${r.oldValue}"/></td><td><c:out value="${r.newValue}"/></td></tr></c:forEach>
</table>
