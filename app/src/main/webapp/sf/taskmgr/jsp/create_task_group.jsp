<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A task group under the folder of the URL (CreateTaskGroupAction, CreateTaskGroupForm). --%>
<form action="/sf/taskmgr/do/${createAction}/${folderPath.pathString}" method="post" id="createTaskGroupForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="task_group.title"/> <input type="text" name="title"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
