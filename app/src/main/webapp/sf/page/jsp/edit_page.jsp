<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The title, visibility and free form of the current page (EditPageAction). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/page/do/editPage/${folderPath.pathString}" method="post" id="pageForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="page.component.title.fieldname"/> <input type="text" name="title" value="${param.title}"></label></p>
  <p><label><input type="radio" name="visibility" value="visible" checked> <bean:message key="page.visible"/></label>
    <label><input type="radio" name="visibility" value="hidden"> <bean:message key="page.hidden"/></label>
    <label><input type="checkbox" name="freeform" value="freeform"> <bean:message key="page.freeform"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
