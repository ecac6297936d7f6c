<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- My monitored objects (ListMonitoredObjectsAction): the user's subscriptions, those chosen are unmonitored through
     editMonitoredObjects. --%>
<%@ include file="monitoring_tabs.jspf" %>
<form method="post" action="${s}/editMonitoredObjects">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <% com.jalvinex.sf.server.services.core.DataList list = (com.jalvinex.sf.server.services.core.DataList) request.getAttribute("monitoringSubscriptionList");
     pageContext.setAttribute("columns", (list != null) ? list.getColumnNames() : null); %>
  <table border="1" id="monitoredObjects">
    <tr><th></th><c:forEach var="h" items="${columns}"><th><c:out value="${h}"/></th></c:forEach></tr>
    <c:forEach var="row" items="${monitoringSubscriptionList}"><tr><td><input type="checkbox" name="_listItem" value="<c:out value="${row.objectKey}"/>"></td>
      <c:forEach var="h" items="${columns}"><td><c:out value="${row[h]}"/></td></c:forEach></tr></c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="UnMonitor"><bean:message key="admin.monitoring.unmonitor"/></button></p>
</form>
