<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The task groups of the project (ViewSummaryAction). --%>
<p><a id="createRootTaskGroup" href="/sf/taskmgr/do/createRootTaskGroup/${appFolderPath.pathString}"><bean:message key="create_task_group.title"/></a>
 <a id="admin" href="/sf/taskmgr/do/adminGeneralSettings/${projectPath.projectPathString}"><bean:message key="admin.title"/></a></p>
<table id="taskGroups" border="1">
  <c:forEach var="g" items="${allTaskGroupsList}">
    <tr><td><a href="/sf/taskmgr/do/listTasks/${g.path.pathString}"><c:out value="${g.title}"/></a></td><td>${g.status}</td></tr>
  </c:forEach>
</table>
