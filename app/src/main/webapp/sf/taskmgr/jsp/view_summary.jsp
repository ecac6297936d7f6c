<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The task groups of the project (ViewSummaryAction). --%>
<p><a id="createRootTaskGroup" href="/sf/taskmgr/do/createRootTaskGroup/${appFolderPath.pathString}"><bean:message key="create_task_group.title"/></a>
 <a id="admin" href="/sf/taskmgr/do/adminGeneralSettings/${projectPath.projectPathString}"><bean:message key="admin.title"/></a>
 <a id="searchTasks" href="/sf/taskmgr/do/searchTasks/${appFolderPath.pathString}"><bean:message key="search_tasks.title"/></a>
 <c:if test="${editTaskGroupPermission && childFolderCount > 1}"><a id="reorderTaskGroups" href="/sf/taskmgr/do/reorderTaskGroups/${appFolderPath.pathString}"><bean:message key="reorder_task_groups.title"/></a></c:if></p>
<table id="taskGroups" border="1">
  <c:forEach var="g" items="${allTaskGroupsList}">
    <tr><td><a href="/sf/taskmgr/do/listTasks/${g.path.pathString}"><c:out value="${g.title}"/></a></td><td><c:if test="${!empty g.status}"><bean:message key="Task.status.value.${g.status}"/></c:if></td></tr>
  </c:forEach>
</table>
<tiles:insert definition="sfmain.changeApprovalRequests"/>
<h3><bean:message key="my_task_progress.title"/></h3>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/taskmgr/do/myTaskProgress/${folderPath.pathString}" method="post" id="myTaskProgressForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <sf:pageXofY listname="myTasksList"/> <sf:pageNav listname="myTasksList"/>
  <table id="myTasks" border="1">
    <tr><th><bean:message key="Task.title"/> <sf:sort listname="myTasksList" name="title"/></th><th><bean:message key="Task.status"/> <sf:sort listname="myTasksList" name="status"/></th><th><bean:message key="Task.accomplished"/></th><th><bean:message key="Task.planned"/></th><th><bean:message key="Task.issues"/></th></tr>
    <c:forEach var="t" items="${myTasksListPage}">
      <tr><td><input type="hidden" name="version_${t.id}" value="${t.version}"><a href="/sf/taskmgr/do/viewTask/${t.itemPath.pathString}"><c:out value="${t.title}"/></a></td>
        <td><select name="status_${t.id}"><c:forEach var="s" items="${statusArray}"><option value="${s}"<c:if test="${s == t.status}"> selected</c:if>><bean:message key="Task.status.value.${s}"/></option></c:forEach></select> <c:out value="${changesMap[t.id.guid]}"/></td>
        <td><input type="text" name="accomplished_${t.id}" value="<c:out value="${t.accomplished}"/>"></td>
        <td><input type="text" name="planned_${t.id}" value="<c:out value="${t.planned}"/>"></td>
        <td><input type="text" name="issues_${t.id}" value="<c:out value="${t.issues}"/>"></td></tr>
    </c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
