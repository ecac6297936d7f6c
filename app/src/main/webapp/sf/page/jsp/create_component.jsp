<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A component of the current page: create (CreateComponentAction) or edit (EditComponentAction), by formAction. --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/page/do/${formAction}/${folderPath.pathString}" method="post" id="pageComponentForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="componentId" value="${componentId}">
  <p><label><bean:message key="page.component.title.fieldname"/> <input type="text" name="title" value="${pageComponentForm.title}"></label></p>
  <p><label><bean:message key="page.component.type"/> <select name="type">
    <c:forEach var="t" items="${componentTypes}"><option value="${t}" <c:if test="${t == componentType}">selected</c:if>>${t}</option></c:forEach>
  </select></label></p>
  <p><label><bean:message key="page.component.contents"/><br><textarea name="contents" rows="10" cols="80">${pageComponentForm.contents}</textarea></label></p>
  <p><label><input type="checkbox" name="location" value="true"> <bean:message key="page.component.location"/></label>
    <input type="hidden" name="defaultVisibility" value="${pageComponentForm.defaultVisibility}"></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
<c:if test="${not empty searchList}"><tiles:insert page="/tracker/jsp/saved_search_list.jsp" controllerClass="com.jalvinex.sf.client.apps.tracker.SavedSearchListController"><tiles:put name="listName" value="searchList"/></tiles:insert></c:if>
