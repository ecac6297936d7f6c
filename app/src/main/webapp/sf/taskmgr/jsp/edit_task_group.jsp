<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The title and description of the task group (EditTaskGroupAction, EditTaskGroupForm). --%>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form action="/sf/taskmgr/do/editTaskGroup/${folderPath.pathString}" method="post" id="editTaskGroupForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="task_group.title"/> <input type="text" name="title" value="<c:out value="${editTaskGroupForm.title}"/>"></label></p>
  <p><label><bean:message key="Task.description"/> <textarea name="description"><c:out value="${editTaskGroupForm.description}"/></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
<form action="/sf/taskmgr/do/deleteTaskGroup/${folderPath.pathString}" method="post" id="deleteTaskGroupForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.delete"/>">
</form>
