<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The trackers admin page (AdminTrackersAction, AdminTrackersTrackersController: adminTrackerList, createTrackerPath):
     edit the chosen tracker, delete the ticked ones (SelectTrackersAction: _listItem, _submitterURL), clone one, create
     a new one; then the units (tracker.adminTrackersUnits). --%>
<h1><bean:message key="admin_trackers.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<p><a id="createTracker" href="${pageContext.request.contextPath}/tracker/do/createTracker/${createTrackerPath.pathString}"><bean:message key="create_tracker.pagetitle"/></a>
   <a id="cloneTrackerAcrossProject" href="${pageContext.request.contextPath}/tracker/do/cloneTrackerAcrossProject/${createTrackerPath.pathString}"><bean:message key="clone_tracker.across_project"/></a></p>
<form method="post" action="">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table id="adminTrackerList">
    <tr><th></th><th></th><th><bean:message key="list_trackers.tracker"/></th><th><bean:message key="admin_trackers.description"/></th><th></th></tr>
    <c:forEach var="row" items="${adminTrackerList}">
      <tr><td><input type="radio" name="selectedTracker" value="${row.path.folderPathString}"></td>
        <td><input type="checkbox" name="_listItem" value="${row.id.guid}" form="deleteTrackers"></td>
        <td><c:out value="${row.title}"/></td><td><c:out value="${row.description}"/></td>
        <td><a href="${pageContext.request.contextPath}/tracker/do/cloneTracker/${createTrackerPath.pathString}?objid=${row.id.guid}"><bean:message key="clone_tracker.pagetitle"/></a>
          <a href="${pageContext.request.contextPath}/tracker/do/adminTracker/${row.path.pathString}"><bean:message key="admin_tracker.pagetitle"/></a></td></tr>
    </c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="edit"><bean:message key="admin_trackers.edit"/></button></p>
</form>
<form id="deleteTrackers" method="post" action="${pageContext.request.contextPath}/tracker/do/selectTrackers/${createTrackerPath.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="_submitterURL" value="/tracker/do/adminTrackers/${createTrackerPath.pathString}">
  <p><button type="submit" name="sfsubmit" value="delete"><bean:message bundle="common" key="button.delete"/></button></p>
</form>
<tiles:insert definition="tracker.adminTrackersUnits"/>
