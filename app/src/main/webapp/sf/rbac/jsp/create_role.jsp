<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A new role of the project (CreateRoleAction, CreateRoleForm). --%>
<h1><bean:message key="create_role.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/rbac/do/createRole/${projectPath.projectPathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="rbac.prompt.title"/> <input type="text" name="title" value="<c:out value="${createRoleForm.title}"/>"></label></p>
  <p><label><bean:message key="rbac.prompt.description"/> <input type="text" name="description" value="<c:out value="${createRoleForm.description}"/>"></label></p>
  <p><label><input type="checkbox" name="requestable" value="true"${createRoleForm.requestable ? ' checked' : ''}> <bean:message key="rbac.prompt.requestable"/></label>
    <label><input type="checkbox" name="autoGrant" value="true"${createRoleForm.autoGrant ? ' checked' : ''}> <bean:message key="rbac.prompt.autoGrant"/></label>
    <label><input type="checkbox" name="blockRecurse" value="true"${createRoleForm.blockRecurse ? ' checked' : ''}> <bean:message key="rbac.prompt.blockRecurse"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
