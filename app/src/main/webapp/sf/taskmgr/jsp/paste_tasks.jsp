<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup: paste the clipboard's tasks into this task group (PasteTasksAction, PasteInterProjectForm:
     invalidAssignees and memberList when some assignees may not work here; pasteComplete and messageKeyParam at the end). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="paste_tasks.pagetitle"/></title></head><body>
<c:choose>
<c:when test="${pasteComplete}">
  <p><a id="pasteResult" href="${pageContext.request.contextPath}/taskmgr/do/listTasks/${folderPath}?${messageKeyParam}"><bean:message key="list_tasks.title"/></a></p>
</c:when>
<c:otherwise>
<form method="post" action="${pageContext.request.contextPath}/taskmgr/do/pasteTasks/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:if test="${invalidAssignees > 0}">
    <p><bean:message key="paste_tasks.reassign" arg0="${invalidAssignees}"/></p>
    <p><label><input type="radio" name="reassignTo" value="reassignToMyself" checked> <bean:message key="paste_tasks.myself"/></label>
       <label><input type="radio" name="reassignTo" value="reassignToNewUser"> <select name="reassignedUser">
         <c:forEach var="u" items="${memberList}"><option value="${u.id.guid}"><c:out value="${u.fullName}"/></option></c:forEach></select></label></p>
    <p><button type="submit" name="sfsubmit" value="confirmBeforePaste"><bean:message bundle="common" key="button.next"/></button></p>
  </c:if>
  <c:if test="${not (invalidAssignees > 0)}"><p><button type="submit" name="sfsubmit" value="Paste"><bean:message key="paste_tasks.pagetitle"/></button></p></c:if>
</form>
</c:otherwise>
</c:choose>
</body></html>
