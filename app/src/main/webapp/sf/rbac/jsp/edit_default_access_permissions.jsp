<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's access level (EditDefaultAccessPermissionsAction, DynaActionForm Project_view_view). --%>
<h1><bean:message key="edit_default_access_permissions.pagetitle"/></h1>
<form method="post" action="${pageContext.request.contextPath}/rbac/do/editDefaultAccessPermissions/${projectPath.projectPathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><select name="Project_view_view"><c:forEach var="l" items="1,3,4"><option value="${l}"${l == defaultAccessPermissionsForm.map.Project_view_view ? ' selected' : ''}><bean:message key="accessLevel.${l}"/></option></c:forEach></select></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
