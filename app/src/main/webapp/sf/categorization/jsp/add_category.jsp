<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Chooses a category for the project (project) or the search filter (AddCategoryAction: categoryList, addBtnDisable at the root). --%>
<c:set var="d" value="${pageContext.request.contextPath}/categorization/do/addCategory"/>
<h1><bean:message key="add_category.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<ul><c:forEach var="row" items="${categoryList}">
  <li><a href="${d}/${row.projectPathString}/${row.pathString}?project=${project}&amp;catfilter=${catfilter}"><c:out value="${row.title}"/></a></li></c:forEach></ul>
<c:if test="${addBtnDisable != 'true'}">
<form method="post" action="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}${requestScope['javax.servlet.forward.path_info']}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="project" value="<c:out value="${project}"/>"><input type="hidden" name="catfilter" value="<c:out value="${catfilter}"/>">
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.submit"/>"></p>
</form></c:if>
