<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup: the saved filters of the tracker to delete (DeleteFilterAction, DeleteSearchOrFilterForm; the session's
     savedFilterListValues). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="list_artifacts.deleteFilter"/></title></head><body>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/deleteFilter/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:forEach var="filter" items="${sessionScope.savedFilterListValues}">
    <p><label><input type="checkbox" name="deleteSearchOrFilterList" value="${filter.id.guid}"> <c:out value="${filter.name}"/></label></p>
  </c:forEach>
  <p><button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button></p>
</form>
</body></html>
