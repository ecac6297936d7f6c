<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The capacity of a planning folder against its open and closed work (ChartCapacityDataAction). --%>
<h2 id="capacityTitle"><c:out value="${summary.title}"/></h2>
<table id="capacity" border="1">
  <tr><th><bean:message key="planning.capacity"/></th><td>${summary.capacity}</td></tr>
  <tr><th><bean:message key="planning.points_capacity"/></th><td>${summary.pointsCapacity}</td></tr>
  <tr><th><bean:message key="chart.open_vs_closed.open"/></th><td id="totalOpen">${summary.totalOpen}</td></tr>
  <tr><th><bean:message key="chart.open_vs_closed.closed"/></th><td id="totalClosed">${summary.totalClosed}</td></tr>
  <tr><th><bean:message key="planning.open_remaining_effort"/></th><td>${summary.openRemainingEffort}</td></tr>
  <tr><th><bean:message key="planning.open_points"/></th><td>${summary.openPoints}</td></tr>
</table>
<p><c:out value="${projectTitle}"/>, ${timestamp}</p>
