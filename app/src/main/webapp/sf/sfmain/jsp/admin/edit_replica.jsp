<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Edit a replica server (EditReplicaAction, ReplicaServerForm) and its commands (ReplicaCommandListController). --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<h1><bean:message key="admin.edit_replica.pagetitle"/>: <c:out value="${replicaName}"/> (<c:out value="${masterData.title}"/>)</h1>
<form method="post" action="${s}/editReplica">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="replicaId" value="<c:out value="${replicaId}"/>">
  <p><label><bean:message key="admin.create_system.title"/> <input type="text" name="name" value="<c:out value="${replicaName}"/>"></label></p>
  <p><label><bean:message key="admin.create_system.description"/> <input type="text" name="description" value="<c:out value="${replicaDescription}"/>"></label></p>
  <p><label><bean:message key="admin.edit_replica.poll"/> <input type="text" name="commandPollPeriod" value="${commandPollPeriod}"></label></p>
  <p><label><bean:message key="admin.edit_replica.long"/> <input type="text" name="commandConcurrencyLong" value="${commandConcurrencyLong}"></label></p>
  <p><label><bean:message key="admin.edit_replica.short"/> <input type="text" name="commandConcurrencyShort" value="${commandConcurrencyShort}"></label></p>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.update"/></button>
    <button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button></p>
</form>
<table border="1" id="replicaCommands"><c:forEach var="c" items="${replicaCommands}"><tr><td><c:out value="${c}"/></td></tr></c:forEach></table>
