<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A replica request (ViewReplicaRequestAction: req), approved or rejected through HandleReplicaRequestAction (RequestForm). --%>
<h1><bean:message key="view_replica_request.pagetitle"/>: <c:out value="${req.name}"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<table border="1">
  <tr><td><bean:message key="view_request.name"/></td><td id="requestName"><c:out value="${req.name}"/></td></tr>
  <tr><td><bean:message key="view_request.description"/></td><td><c:out value="${req.description}"/></td></tr>
  <tr><td><bean:message key="view_request.system"/></td><td><c:out value="${req.systemTitle}"/></td></tr>
  <tr><td><bean:message key="view_request.host"/></td><td><c:out value="${req.host}"/></td></tr>
  <tr><td><bean:message key="view_request.requestedBy"/></td><td><c:out value="${req.createdByFullName}"/></td></tr>
</table>
<form method="post" action="${pageContext.request.contextPath}/global/do/handleReplicaRequest">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="requestId" value="<c:out value="${req.id}"/>">
  <p><label><input type="radio" name="selectedAction" value="Approve" checked> <bean:message key="view_request.approve"/></label>
    <label><input type="radio" name="selectedAction" value="Reject"> <bean:message key="view_request.reject"/></label></p>
  <p><label><bean:message key="view_request.comment"/> <textarea name="comment"></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
