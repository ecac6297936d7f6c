<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Renames the current category (RenameCategoryAction, RenameCategoryForm; folderData is the category's folder). --%>
<h1><bean:message key="rename_category.pagetitle"/>: <c:out value="${folderData.title}"/></h1>
<form method="post" action="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}${requestScope['javax.servlet.forward.path_info']}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${folderData.version}">
  <p><label><bean:message key="categorization.prompt.title"/> <input type="text" name="title" value="<c:out value="${folderData.title}"/>"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
