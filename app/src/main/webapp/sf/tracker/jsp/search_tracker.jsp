<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Search the tracker (SearchTrackerAction, SearchTrackerForm: searchText, inAllTextFields, the team chosen in the picker (selectedTeamId,
     teamTitle) and teamRecursion; showResults and the results, artifactList paged and sorted by DataListUtil,
     mySavedSearchList, requestId after "SaveSearch" with showSaveSearchPopUp). --%>
<h1><bean:message key="search_tracker.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/searchTracker/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="submittedDateOption" value="anyDate">
  <input type="hidden" name="lastModifiedDateOption" value="anyDate">
  <p><input type="text" name="searchText" value="<c:out value="${searchTrackerForm.searchText}"/>">
     <label><input type="checkbox" name="inAllTextFields" value="true"<c:if test="${searchTrackerForm.inAllTextFields}"> checked</c:if>> <bean:message key="search_tracker.allText"/></label>
     <button type="submit" name="sfsubmit" value="Search"><bean:message key="search_tracker.search"/></button>
     <button type="submit" name="sfsubmit" value="SaveSearch"><bean:message key="search_tracker.save"/></button></p>
  <p><label><bean:message key="search.tracker.in.assignToteam"/> <input type="text" name="_Title_team" readonly value="<c:out value="${teamTitle}"/>"></label>
     <input type="hidden" name="team" value="<c:out value="${selectedTeamId}"/>">
     <a id="teamPicker" href="${pageContext.request.contextPath}/tracker/do/searchTeamSelectionPopup/${folderPath}?teamId=<c:out value="${selectedTeamId}"/>" onclick="return NewWindow(this.href, 'teamPicker', 500, 500, 'yes')"><bean:message key="picker_popup.pagetitle"/></a>
     <label><input type="checkbox" name="teamRecursion" value="true"<c:if test="${searchTrackerForm.teamRecursion}"> checked</c:if>> <bean:message key="search.tracker.in.teamRecursion"/></label></p>
</form>
<c:if test="${showSaveSearchPopUp}">
  <p><a id="saveSearch" href="${pageContext.request.contextPath}/tracker/do/saveSearch/${folderPath}?requestId=${requestId}"><bean:message key="search_tracker.save"/></a></p>
</c:if>
<c:if test="${showResults}">
<sf:pageXofY listname="artifactList"/> <sf:pageNav listname="artifactList"/>
<table id="searchResults">
  <tr><th><bean:message key="list_artifacts.id"/> <sf:sort listname="artifactList" name="id"/></th><th><bean:message key="tracker.title"/> <sf:sort listname="artifactList" name="title"/></th><th><bean:message key="list_artifacts.status"/> <sf:sort listname="artifactList" name="status"/></th></tr>
  <c:forEach var="row" items="${artifactListPage}">
    <tr><td><a href="${pageContext.request.contextPath}/tracker/do/viewArtifact/${folderPath}/${row.id.guid}">${row.id.guid}</a></td><td><c:out value="${row.title}"/></td><td><c:out value="${row.status}"/></td></tr>
  </c:forEach>
</table>
</c:if>
<h2><bean:message key="search_tracker.saved"/></h2>
<ul id="savedSearches">
  <c:forEach var="saved" items="${mySavedSearchList}">
    <li><a href="${pageContext.request.contextPath}/tracker/do/searchTracker/${folderPath}?selectedSearchId=${saved.id.guid}"><c:out value="${saved.name}"/></a></li>
  </c:forEach>
</ul>
