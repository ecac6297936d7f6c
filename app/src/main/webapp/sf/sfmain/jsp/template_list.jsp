<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project templates (TemplateListController: templateListPage); a template starts a new project. --%>
<h2><bean:message key="create_template.list"/></h2>
<div><sf:pageXofY listname="templateList"/> <sf:pageNav listname="templateList"/></div>
<table border="1"><tr><th><bean:message key="create_template.title"/> <sf:sort listname="templateList" name="title"/></th>
  <th><bean:message key="create_project.description"/> <sf:sort listname="templateList" name="description"/></th><th></th><th></th></tr>
  <c:forEach var="row" items="${templateListPage}"><tr>
  <td><a href="${pageContext.request.contextPath}/sfmain/do/projectTemplateDetail?templateKey=<c:out value="${row.id}"/>"><c:out value="${row.title}"/></a></td>
  <td><c:out value="${row.description}"/></td><td><c:out value="${row.status}"/></td>
  <td><a href="${pageContext.request.contextPath}/sfmain/do/createProject?_listItem=<c:out value="${row.id}"/>"><bean:message key="create_project.pagetitle"/></a></td></tr></c:forEach></table>
