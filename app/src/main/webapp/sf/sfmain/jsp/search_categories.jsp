<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Projects and categories matching a text (SearchCategoriesAction: projectListPage, query); each category adds to or leaves the project filter. --%>
<h1><bean:message key="search_categories.pagetitle"/></h1>
<form method="get" action="${pageContext.request.contextPath}/sfmain/do/searchCategories">
  <p><input type="text" name="query" value="<c:out value="${query}"/>"> <input type="submit" value="<bean:message bundle="common" key="button.submit"/>"></p>
</form>
<div><sf:pageXofY listname="projectList"/> <sf:pageNav listname="projectList" retainParams="true"/></div>
<ul><c:forEach var="row" items="${projectListPage}"><li><a href="${pageContext.request.contextPath}/go/${row.id}"><c:out value="${row.title}"/></a></li></c:forEach></ul>
