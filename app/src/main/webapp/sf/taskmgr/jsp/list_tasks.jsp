<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The tasks of a task group (ListTasksAction, TaskListController). --%>
<p><c:set var="fp" value="${folderPath.pathString}"/>
<c:if test="${createPermission}"><a id="createTask" href="/sf/taskmgr/do/createTask/${fp}"><bean:message key="create_task.title"/></a></c:if>
<c:if test="${createTaskGroupPermission}"><a id="createTaskGroup" href="/sf/taskmgr/do/createTaskGroup/${fp}"><bean:message key="create_task_group.title"/></a></c:if>
<c:if test="${editTaskGroupPermission}"><a id="editTaskGroup" href="/sf/taskmgr/do/editTaskGroup/${fp}"><bean:message key="edit_task_group.title"/></a></c:if>
<c:if test="${editTaskGroupPermission && childFolderCount > 1}"><a id="reorderTaskGroups" href="/sf/taskmgr/do/reorderTaskGroups/${fp}"><bean:message key="reorder_task_groups.title"/></a></c:if>
<a id="searchTasks" href="/sf/taskmgr/do/searchTasks/${fp}"><bean:message key="search_tasks.title"/></a></p>
<form action="/sf/taskmgr/do/selectTasks/${fp}" method="post" id="selectTasksForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <tiles:insert definition="taskmgr.taskList"/>
  <p><button type="submit" name="sfsubmit" value="Cut">Cut</button> <button type="submit" name="sfsubmit" value="Copy">Copy</button>
    <button type="submit" name="sfsubmit" value="Paste">Paste</button> <button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button>
    <c:if test="${showCustomPasteButton}"><a id="pasteTasks" href="${customPasteActionUrl}"><bean:message key="paste_tasks.pagetitle"/></a></c:if></p>
</form>
<tiles:insert definition="sf.monitorDropdown"><tiles:put name="mainFormName" value="selectTasksForm"/></tiles:insert>
