<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A project template (ProjectTemplateDetailAction: template, createdByFullName). --%>
<h1><c:out value="${template.title}"/></h1>
<p><c:out value="${template.description}"/></p>
<p><bean:message key="create_template.created_by"/>: <c:out value="${createdByFullName}"/></p>
<p><a href="${pageContext.request.contextPath}/sfmain/do/createProject?_listItem=<c:out value="${template.id}"/>"><bean:message key="create_project.pagetitle"/></a></p>
