<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The saved searches reloaded after a delete, save, update, show-all or sort (ReloadSavedSearchesAction via
     SavedSearchUtil: mySavedSearchList, sharedSearchList). --%>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<h2><bean:message key="search_tracker.saved"/></h2>
<tiles:insert definition="tracker.savedSearchList"><tiles:put name="listName" value="mySavedSearchList"/></tiles:insert>
<h2><bean:message key="search_tracker.shared"/></h2>
<tiles:insert definition="tracker.savedSearchList"><tiles:put name="listName" value="sharedSearchList"/></tiles:insert>
