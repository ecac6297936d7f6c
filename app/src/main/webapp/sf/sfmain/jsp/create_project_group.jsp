<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Create a project group (CreateProjectGroupAction, CreateProjectGroupForm: title, description). --%>
<h1><bean:message key="create_project_group.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<html:form action="/createProjectGroup" method="post">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="create_project.title"/> <html:text property="title"/></label></p>
  <p><label><bean:message key="create_project.description"/> <html:textarea property="description"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="create_project.submit"/>"></p>
</html:form>
