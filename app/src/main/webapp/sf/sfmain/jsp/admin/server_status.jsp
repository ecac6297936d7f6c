<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Server status (ServerStatusAction): search, mail, SOAP, ETL, code search and each SCM server's status. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.server_status.pagetitle"/></h1>
<table border="1">
  <tr><td><bean:message key="admin.server_status.search"/></td><td id="searchServerStatus"><c:out value="${searchServerStatus}"/></td></tr>
  <tr><td><bean:message key="admin.server_status.email"/></td><td id="emailServerStatus"><c:out value="${emailServerStatus}"/></td></tr>
  <tr><td><bean:message key="admin.server_status.soap"/></td><td id="soapServerStatus"><c:out value="${soapServerStatus}"/></td></tr>
  <tr><td><bean:message key="admin.server_status.etl"/></td><td id="etlServerStatus"><c:out value="${etlServerStatus}"/></td></tr>
  <c:if test="${codeSearchEnabled}"><tr><td><bean:message key="admin.server_status.codesearch"/></td><td id="codeSearchServerStatus"><c:out value="${codeSearchServerStatus}"/></td></tr></c:if>
  <c:forEach var="row" items="${scmServers}"><tr><td><c:out value="${row.title}"/> (<c:out value="${row.adapterName}"/>)</td><td><c:out value="${row.status}"/></td></tr></c:forEach>
</table>
