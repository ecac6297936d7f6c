<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The subprojects of a project (SubprojectListAction: subprojectsPage, parent). --%>
<h1><bean:message key="subprojects.pagetitle"/>: <c:out value="${parent}"/></h1>
<div><sf:pageXofY listname="subprojects"/> <sf:pageNav listname="subprojects"/></div>
<table border="1"><c:forEach var="row" items="${subprojectsPage}"><tr>
  <td><a href="${pageContext.request.contextPath}/sfmain/do/viewProject/${row.path.pathString}"><c:out value="${row.title}"/></a></td>
  <td><c:out value="${row.description}"/></td></tr></c:forEach></table>
