<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The site's audit log (AuditLogListAction): the administration and framework changes, a page at a time; each
     object's own change history (auditLog). --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.audit_log_list.pagetitle"/></h1>
<div><sf:pageXofY listname="auditLogList"/> <sf:pageNav listname="auditLogList"/></div>
<table border="1" id="auditLogList">
  <tr><th><bean:message bundle="tracker" key="reports.view.grid.date"/></th><th><bean:message key="admin.session_activity.user"/></th><th><bean:message key="admin.audit_log.object"/></th>
    <th><bean:message key="admin.audit_log.operation"/></th><th><bean:message key="admin.audit_log.property"/></th><th><bean:message key="admin.audit_log.old_value"/></th><th><bean:message key="admin.audit_log.new_value"/></th></tr>
  <c:forEach var="r" items="${auditLogList}"><tr><td><c:out value="${r.dateCreated}"/></td><td><c:out value="${r.createdBy}"/></td>
    <td><a href="${s}/auditLog/<c:out value="${r.objectId}"/>"><c:out value="${r.objectId}"/></a></td><td><c:out value="${r.operation}"/></td><td><c:out value="${r.propertyName}"/></td><td><c:out value="${r.oldValue}"/></td><td><c:out value="${r.newValue}"/></td></tr></c:forEach>
</table>
