<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A task (ViewTaskAction). --%>
<h2 id="taskTitle"><c:out value="${taskData.title}"/></h2>
<table id="taskProperties">
  <tr><th><bean:message key="Task.description"/></th><td><c:out value="${taskData.description}"/></td></tr>
  <tr><th><bean:message key="Task.status"/></th><td><bean:message key="${taskStatus}"/></td></tr>
  <tr><th><bean:message key="Task.startDate"/></th><td>${taskData.startDate}</td></tr>
  <tr><th><bean:message key="Task.endDate"/></th><td>${taskData.endDate}</td></tr>
  <tr><th><bean:message key="Task.estimatedHours"/></th><td>${taskData.estimatedHours}</td></tr>
  <tr><th><bean:message key="Task.assignedUsers"/></th><td id="taskAssignee"><c:forEach var="u" items="${assignedToUsers}"><c:out value="${u.fullName}"/></c:forEach></td></tr>
</table>
<p>${taskGroupTitle} <c:if test="${editPermission}"><a id="editTask" href="/sf/taskmgr/do/editTask/${itemPath.pathString}"><bean:message key="edit_task.title"/></a></c:if></p>
<%-- the status and progress notes, saved by ViewTaskAction (viewTaskForm, the task's version) --%>
<c:if test="${editPermission}"><form method="post" action="/sf/taskmgr/do/viewTask/${itemPath.pathString}" id="taskProgressForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}"><input type="hidden" name="version" value="${taskData.version}">
  <p><label><bean:message key="Task.status"/> <select name="status"><c:forEach var="s" items="Alert,Warning,OK,NotStarted,Complete"><option value="${s}"${s == viewTaskForm.status ? ' selected' : ''}><bean:message key="Task.status.value.${s}"/></option></c:forEach></select></label>
    <c:forEach var="f" items="accomplished,planned,issues"><label><bean:message key="Task.${f}"/> <input type="text" name="${f}" value="<c:out value="${viewTaskForm[f]}"/>"></label></c:forEach>
    <button type="submit" name="sfsubmit" value="SaveAndView"><bean:message bundle="common" key="button.save"/></button></p></form></c:if>
<%-- the pending changes (pendingChanges: transaction -> property -> value; pendingTrxCreators), approved or rejected by
     TaskApprovalAction for a user with the task's administerChange permission --%>
<c:forEach var="trx" items="${pendingChanges}"><form method="post" action="/sf/taskmgr/do/taskApproval/${itemPath.pathString}" class="pendingChange">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}"><input type="hidden" name="transactionId" value="${trx.key.id.guid}">
  <p><bean:message key="notice.pending_change"/> <c:out value="${pendingTrxCreators[trx.key.id].fullName}"/>:
    <c:forEach var="change" items="${trx.value}"><c:out value="${change.key}"/>: <c:out value="${change.value}"/> </c:forEach></p>
  <c:if test="${changeApprovalPermission == 'true'}"><p><input type="text" name="comment">
    <button type="submit" name="sfsubmit" value="approve"><bean:message bundle="common" key="button.approve"/></button>
    <button type="submit" name="sfsubmit" value="reject"><bean:message bundle="common" key="button.reject"/></button></p></c:if>
</form></c:forEach>
<tiles:insert definition="taskmgr.dependencies"/>
<tiles:insert definition="sf.monitorButton"/>
<tiles:insert definition="sf.associations"/>
<tiles:insert definition="sf.auditTrail"/>
