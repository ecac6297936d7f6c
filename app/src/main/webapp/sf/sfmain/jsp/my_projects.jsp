<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- My projects (MyProjectsAction, MyProjectsController: myProjectsPage, roleMap of the roles by project path). --%>
<h1><bean:message key="my_projects.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<c:if test="${showCreateProjectButton}"><p><a href="${pageContext.request.contextPath}/sfmain/do/createProject"><bean:message key="create_project.pagetitle"/></a></p></c:if>
<p><a id="listProjects" href="${pageContext.request.contextPath}/sfmain/do/listProjects"><bean:message key="list_projects.pagetitle"/></a></p>
<div><sf:pageXofY listname="myProjects"/> <sf:pageNav listname="myProjects" retainParams="true"/></div>
<table border="1"><c:forEach var="row" items="${myProjectsPage}"><tr>
  <td><a href="${pageContext.request.contextPath}/sfmain/do/viewProject/${row.path.pathString}"><c:out value="${row.title}"/></a></td>
  <td><c:forEach var="role" items="${roleMap[row.path.projectPathString]}"><c:out value="${role.title}"/> </c:forEach></td>
  <td><c:if test="${showRemoveFromProjectButton}"><a href="${pageContext.request.contextPath}/sfmain/do/leaveProject/${row.path.pathString}"><bean:message key="leave_project.pagetitle"/></a></c:if></td></tr></c:forEach></table>
<c:if test="${isProjectCategoriesEnabled}"><p><a href="${pageContext.request.contextPath}/sfmain/do/myProjects?selectedTab=projectcategories"><bean:message key="my_projects.tab.projectcategories"/></a></p>
<c:if test="${param.selectedTab == 'projectcategories'}"><tiles:insert page="/sfmain/jsp/category_list.jsp" controllerClass="com.jalvinex.sf.client.apps.sfmain.CategoryListController"/></c:if></c:if>
