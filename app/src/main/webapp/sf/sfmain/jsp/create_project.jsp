<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Create a project (CreateProjectAction, CreateProjectForm), from one of the active templates (templateList) or
     none; without the create permission (hasCreatePermission) the submit becomes a project request. --%>
<h1><bean:message key="create_project.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<html:form action="/createProject" method="post" styleId="createProjectForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="create_project.title"/> <html:text property="title"/></label></p>
  <p><label><bean:message key="create_project.project_name"/> <html:text property="projectName"/></label></p>
  <p><label><bean:message key="create_project.description"/> <html:textarea property="description"/></label></p>
  <p><label><bean:message key="create_project.template"/> <select name="templateId"><option value=""><bean:message key="create_project.no_template"/></option>
    <c:forEach var="template" items="${templateList}"><option value="<c:out value="${template.id}"/>"<c:if test="${template.id.guid == createProjectForm.templateId}"> selected</c:if>><c:out value="${template.title}"/></option></c:forEach>
  </select></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="create_project.submit"/>"></p>
</html:form>
