<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup: the name of the search to save (SaveSearchAction, SaveSearchOrFilterForm: requestId, searchOrFilterId when a
     search of that name exists and may be overwritten with "Update"). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="search_tracker.save"/></title></head><body>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/saveSearch/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="requestId" value="<c:out value="${requestId}"/>">
  <input type="hidden" name="searchOrFilterId" value="<c:out value="${searchOrFilterId}"/>">
  <p><label><bean:message key="search_tracker.name"/> <input type="text" name="searchOrFilterName" value="<c:out value="${searchName}"/>"></label></p>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button>
     <c:if test="${not empty searchOrFilterId}"><button type="submit" name="sfsubmit" value="Update"><bean:message key="search_tracker.overwrite"/></button></c:if></p>
</form>
</body></html>
