<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's categories (ProjectCategoriesController: projectCategoryList, canManageCategorization); remove the ticked ones, add one. --%>
<h2><bean:message key="project_categories.title"/></h2>
<form method="post" action="${pageContext.request.contextPath}/categorization/do/removeCategory/${projectDO.path.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <ul><c:forEach var="row" items="${projectCategoryList}">
    <li><c:if test="${canManageCategorization}"><input type="checkbox" name="_listItem" value="${row.id}"></c:if> <c:out value="${row.title}"/> (<c:out value="${row.pathString}"/>)</li></c:forEach></ul>
  <c:if test="${canManageCategorization}"><p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.delete"/>">
    <a href="${pageContext.request.contextPath}/categorization/do/addCategory?project=${projectDO.id}"><bean:message key="add_category.pagetitle"/></a></p></c:if>
</form>
