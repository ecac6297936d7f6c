<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The tasks of a task group (ListTasksAction, TaskListController). --%>
<p><c:set var="fp" value="${folderPath.pathString}"/>
<c:if test="${createPermission}"><a id="createTask" href="/sf/taskmgr/do/createTask/${fp}"><bean:message key="create_task.title"/></a></c:if>
<c:if test="${createTaskGroupPermission}"><a id="createTaskGroup" href="/sf/taskmgr/do/createTaskGroup/${fp}"><bean:message key="create_task_group.title"/></a></c:if>
<c:if test="${editTaskGroupPermission}"><a id="editTaskGroup" href="/sf/taskmgr/do/editTaskGroup/${fp}"><bean:message key="edit_task_group.title"/></a></c:if></p>
<tiles:insert definition="taskmgr.taskList"/>
