<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup, the end of saving a search (SaveSearchAction: selectedSearchId, searchName; parentURL when the permission
     was lost): on to the search it reloads. --%>
<!DOCTYPE html>
<html><head><title><bean:message key="search_tracker.save"/></title></head><body>
<p><a id="savedSearch" href="${empty parentURL ? pageContext.request.contextPath.concat('/tracker/do/searchTracker/').concat(folderPath).concat('?selectedSearchId=').concat(selectedSearchId.guid) : parentURL}"><c:out value="${searchName}"/></a></p>
</body></html>
