<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The category tree (AdminCategoriesAction, AdminCategoryMapController): the current category, all categories, and the forms on the current one. --%>
<c:set var="d" value="${pageContext.request.contextPath}/categorization/do"/>
<c:set var="here" value="${category.path.projectPath.pathString}/${category.path.folderPathString}"/>
<h1><c:out value="${category.title}"/></h1>
<p><c:out value="${category.description}"/></p>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<ul><c:forEach var="row" items="${categoryList}">
  <li><a href="${d}/adminCategories/${row.projectPathString}/${row.pathString}"><c:out value="${row.title}"/></a> (<c:out value="${row.pathString}"/>)</li></c:forEach></ul>
<p><a href="${d}/createCategory/${here}"><bean:message key="create_category.pagetitle"/></a>
<c:if test="${!isRoot}"> | <a href="${d}/renameCategory/${here}"><bean:message key="rename_category.pagetitle"/></a></c:if></p>
<c:if test="${!isRoot}">
<form method="post" action="${d}/moveCategory/${here}"><input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="_listItem" value="${category.id}">
  <button type="submit" name="moveAction" value="Cut"><bean:message key="admin_categories.cut"/></button></form>
<form method="post" action="${d}/deleteCategory/${here}"><input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.delete"/>"></form>
</c:if>
<form method="post" action="${d}/moveCategory/${here}"><input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <button type="submit" name="moveAction" value="Paste"><bean:message key="admin_categories.paste"/></button></form>
