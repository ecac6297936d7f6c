<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup: the name of the artifact list's filter to save (SaveFilterAction, SaveSearchOrFilterForm: requestId). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="list_artifacts.saveFilter"/></title></head><body>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/saveFilter/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="requestId" value="<c:out value="${requestId}"/>">
  <p><label><bean:message key="search_tracker.name"/> <input type="text" name="searchOrFilterName"></label></p>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
</body></html>
