<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- After AddCategoryAction: back to the project (project) or to the project list filtered by category. --%>
<h1><bean:message key="add_category.pagetitle"/></h1>
<shtml:messages id="m"><p><c:out value="${m}"/></p></shtml:messages>
<c:choose>
  <c:when test="${not empty project}"><p><a href="${pageContext.request.contextPath}/go/${project}?${messageKeyString}"><bean:message bundle="common" key="button.ok"/></a></p></c:when>
  <c:otherwise><p><a href="${pageContext.request.contextPath}/sfmain/do/myProjects?selectedTab=projectcategories&amp;${messageKeyString}"><bean:message bundle="common" key="button.ok"/></a></p></c:otherwise>
</c:choose>
