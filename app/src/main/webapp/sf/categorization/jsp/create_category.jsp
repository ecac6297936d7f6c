<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A new category under the current one (CreateCategoryAction, CreateCategoryForm). --%>
<h1><bean:message key="create_category.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}${requestScope['javax.servlet.forward.path_info']}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="categorization.prompt.title"/> <input type="text" name="title" value="<c:out value="${createCategoryForm.title}"/>"></label></p>
  <p><label><bean:message key="categorization.prompt.description"/> <input type="text" name="description" value="<c:out value="${createCategoryForm.description}"/>"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
