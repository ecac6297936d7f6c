<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The task search of the project and its results (SearchTasksAction, SearchTasksForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/taskmgr/do/searchTasks/${folderPath.pathString}" method="post" id="searchTasksForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="search_tasks.text"/> <input type="text" name="searchText" value="<c:out value="${searchTasksForm.searchText}"/>"></label>
    <label><input type="checkbox" name="inTitle" value="true"<c:if test="${searchTasksForm.inTitle}"> checked</c:if>> <bean:message key="search_tasks.in_title"/></label>
    <label><input type="checkbox" name="inDescription" value="true"<c:if test="${searchTasksForm.inDescription}"> checked</c:if>> <bean:message key="search_tasks.in_description"/></label>
    <label><input type="checkbox" name="inProgress" value="true"<c:if test="${searchTasksForm.inProgress}"> checked</c:if>> <bean:message key="search_tasks.in_progress"/></label></p>
  <p><label><bean:message key="Task.status"/> <select name="status" multiple><c:forEach var="s" items="${statusArray}"><option value="${s}"><bean:message key="Task.status.value.${s}"/></option></c:forEach></select></label>
    <label><bean:message key="Task.startDate"/> <input type="text" name="startDateAfter" value="<c:out value="${searchTasksForm.startDateAfter}"/>"> - <input type="text" name="startDateBefore" value="<c:out value="${searchTasksForm.startDateBefore}"/>"></label>
    <label><bean:message key="Task.endDate"/> <input type="text" name="endDateAfter" value="<c:out value="${searchTasksForm.endDateAfter}"/>"> - <input type="text" name="endDateBefore" value="<c:out value="${searchTasksForm.endDateBefore}"/>"></label></p>
  <p><button type="submit" name="sfsubmit" value="Search"><bean:message bundle="common" key="button.submit"/></button></p>
</form>
<c:if test="${showResults}">
<sf:pageXofY listname="taskList"/> <sf:pageNav listname="taskList"/>
<table id="searchResults" border="1">
  <tr><th><bean:message key="Task.title"/> <sf:sort listname="taskList" name="title"/></th><th><bean:message key="Task.status"/> <sf:sort listname="taskList" name="status"/></th><th><bean:message key="Task.startDate"/> <sf:sort listname="taskList" name="startDate"/></th><th><bean:message key="Task.endDate"/> <sf:sort listname="taskList" name="endDate"/></th></tr>
  <c:forEach var="t" items="${taskListPage}">
    <tr><td><a href="/sf/taskmgr/do/viewTask/${t.itemPath.pathString}"><c:out value="${t.title}"/></a></td><td><bean:message key="Task.status.value.${t.status}"/></td><td>${t.startDate}</td><td>${t.endDate}</td></tr>
  </c:forEach>
</table>
</c:if>
