<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The title, description and administrators of a project group (EditProjectGroupAction, EditProjectGroupForm). --%>
<h1><bean:message key="project_group.edit"/>: <c:out value="${pGroupName}"/></h1>
<form method="post" action="${pageContext.request.contextPath}/rbac/do/editProjectGroup/${projectPath.projectPathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="rbac.prompt.title"/> <input type="text" name="title" value="<c:out value="${editProjectGroupForm.title}"/>"></label></p>
  <p><label><bean:message key="rbac.prompt.description"/> <input type="text" name="description" value="<c:out value="${editProjectGroupForm.description}"/>"></label></p>
  <p><label><bean:message key="project_group.admins"/> <input type="text" name="projectGroupAdmins" value="${pgAdminIds}"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
