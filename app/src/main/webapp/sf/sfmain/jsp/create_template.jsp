<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Make a project template of a project (CreateTemplateAction, CreateTemplateForm: title, description, the content
     to include (contentChoices), a template to replace (templateToOverride from templateList)). --%>
<h1><bean:message key="create_template.pagetitle"/>: <c:out value="${project.title}"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/createTemplate/${project.path.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="create_template.title"/> <input type="text" name="title" value="<c:out value="${createTemplateForm.title}"/>"></label></p>
  <p><label><bean:message key="create_project.description"/> <textarea name="description"><c:out value="${createTemplateForm.description}"/></textarea></label></p>
  <p><bean:message key="create_template.content"/>:
  <c:forEach var="choice" items="1,2,3,4,6,7,8,9,10,12"><label><input type="checkbox" name="contentChoices" value="${choice}" checked> <bean:message key="create_template.content.${choice}"/></label> </c:forEach></p>
  <c:if test="${not empty templateList}"><p><label><bean:message key="create_template.replace"/> <select name="templateToOverride"><option value=""></option>
    <c:forEach var="t" items="${templateList}"><option value="<c:out value="${t.id}"/>"><c:out value="${t.title}"/></option></c:forEach></select></label></p></c:if>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="create_project.submit"/>"></p>
</form>
