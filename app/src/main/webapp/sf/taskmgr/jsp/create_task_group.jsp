<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A task group under the folder of the URL (CreateTaskGroupAction, CreateTaskGroupForm). --%>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<c:set var="to" value="${requestScope['javax.servlet.forward.request_uri']}"/><%-- the page shown again by the validator --%>
<c:if test="${not empty createAction}"><c:set var="to" value="/sf/taskmgr/do/${createAction}/${folderPath.pathString}"/></c:if>
<form action="${to}" method="post" id="createTaskGroupForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="task_group.title"/> <input type="text" name="title"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
