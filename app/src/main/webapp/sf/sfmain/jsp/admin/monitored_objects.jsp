<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- My monitored objects (ListMonitoredObjectsAction): the user's subscriptions, each object's title, last change and
     type, and its project where no project is chosen; those chosen are unmonitored through editMonitoredObjects. --%>
<%@ include file="monitoring_tabs.jspf" %>
<form method="post" action="${s}/editMonitoredObjects">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1" id="monitoredObjects">
    <tr><th></th><th><bean:message bundle="taskmgr" key="Task.title"/></th><th><bean:message bundle="tracker" key="search.tracker.lastModifiedDate"/></th>
      <th><bean:message bundle="datamart" key="project_metrics.object_type"/></th><c:if test="${empty projectPath}"><th><bean:message key="Project.title"/></th></c:if></tr>
    <c:forEach var="row" items="${monitoringSubscriptionList}"><tr><td><input type="checkbox" name="_listItem" value="<c:out value="${row.objectKey}"/>"></td>
      <td><c:out value="${row.objectTitle}"/></td><td><c:out value="${row.lastModifiedDate}"/></td><td><bean:message bundle="common" key="ObjectType.${row.objectTypeName}"/></td>
      <c:if test="${empty projectPath}"><td><c:out value="${row.projectTitle}"/></td></c:if></tr></c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="UnMonitor"><bean:message key="admin.monitoring.unmonitor"/></button></p>
</form>
