<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A task (ViewTaskAction). --%>
<h2 id="taskTitle"><c:out value="${taskData.title}"/></h2>
<table id="taskProperties">
  <tr><th><bean:message key="Task.description"/></th><td><c:out value="${taskData.description}"/></td></tr>
  <tr><th><bean:message key="Task.status"/></th><td><bean:message key="${taskStatus}"/></td></tr>
  <tr><th><bean:message key="Task.startDate"/></th><td>${taskData.startDate}</td></tr>
  <tr><th><bean:message key="Task.endDate"/></th><td>${taskData.endDate}</td></tr>
  <tr><th><bean:message key="Task.estimatedHours"/></th><td>${taskData.estimatedHours}</td></tr>
</table>
<p>${taskGroupTitle} <c:if test="${editPermission}"><a id="editTask" href="/sf/taskmgr/do/editTask/${itemPath.pathString}"><bean:message key="edit_task.title"/></a></c:if></p>
<tiles:insert definition="taskmgr.dependencies"/>
