<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Projects by category (CategoryListController: category, categoryList, projectListPage; the session's categoryFilters); addRemoveCategoryFilter adds or removes a filter. --%>
<c:set var="tab" value="${pageContext.request.contextPath}/sfmain/do/myProjects?selectedTab=projectcategories"/>
<c:set var="filter" value="${pageContext.request.contextPath}/sfmain/do/addRemoveCategoryFilter?browse=${category.path.folderPathString}&category="/>
<h2><c:out value="${category.title}"/></h2>
<ul><c:forEach var="row" items="${categoryList}">
  <li><a href="${tab}&cat=${row.id}"><c:out value="${row.title}"/></a> (<c:out value="${row.pathString}"/>)
    <a href="${filter}${row.pathString}&action=add"><bean:message key="category_list.filter.add"/></a></li></c:forEach></ul>
<c:if test="${not empty sessionScope.categoryFilters}"><p><bean:message key="category_list.filters"/>
  <c:forEach var="path" items="${sessionScope.categoryFilters}"><c:out value="${path.folderPathString}"/>
    <a href="${filter}${path.folderPathString}&action=remove"><bean:message key="category_list.filter.remove"/></a> </c:forEach></p></c:if>
<div><sf:pageXofY listname="projectList"/> <sf:pageNav listname="projectList" retainParams="true"/></div>
<table border="1"><c:forEach var="row" items="${projectListPage}"><tr>
  <td><a href="${pageContext.request.contextPath}/sfmain/do/viewProject/${row.path.pathString}"><c:out value="${row.title}"/></a></td></tr></c:forEach></table>
