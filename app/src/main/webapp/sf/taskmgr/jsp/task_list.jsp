<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The page of the folder's tasks that TaskListController prepared (taskListPage), its browsing links and sort headers. --%>
<sf:pageXofY listname="taskList"/> <sf:pageNav listname="taskList"/>
<table id="taskList" border="1">
  <tr><th></th><th><bean:message key="Task.title"/> <sf:sort listname="taskList" name="title"/></th><th><bean:message key="Task.status"/> <sf:sort listname="taskList" name="status"/></th><th><bean:message key="Task.startDate"/> <sf:sort listname="taskList" name="startDate"/></th><th><bean:message key="Task.endDate"/> <sf:sort listname="taskList" name="endDate"/></th></tr>
  <c:forEach var="t" items="${taskListPage}">
    <tr><td><input type="checkbox" name="_listItem" value="${t.id}"></td><td><a href="/sf/taskmgr/do/viewTask/${t.itemPath.pathString}"><c:out value="${t.title}"/></a></td><td><bean:message key="Task.status.value.${t.status}"/></td><td>${t.startDate}</td><td>${t.endDate}</td></tr>
  </c:forEach>
</table>
<c:if test="${showExportButton}"><p><a id="exportTasks" href="/sf/sfmain/do/exportItems<c:if test="${!empty folderPath}">/${folderPath.pathString}</c:if>?applicationName=taskmgr&amp;dataListKey=${taskListKey}"><bean:message key="task_list.export"/></a></p></c:if>
