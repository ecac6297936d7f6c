<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A new page under the current one or at the top (CreatePageAction, PageForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/page/do/createPage/${folderPath.pathString}" method="post" id="pageForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="page.component.title.fieldname"/> <input type="text" name="title" value="${pageForm.title}"></label></p>
  <p><label><input type="radio" name="parentPage" value="current" checked> <bean:message key="create_page.parent.current"/></label>
    <label><input type="radio" name="parentPage" value="top"> <bean:message key="create_page.parent.top"/></label></p>
  <p><label><input type="radio" name="visibility" value="visible" checked> <bean:message key="page.visible"/></label>
    <label><input type="radio" name="visibility" value="hidden"> <bean:message key="page.hidden"/></label>
    <label><input type="checkbox" name="freeform" value="freeform"> <bean:message key="page.freeform"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
