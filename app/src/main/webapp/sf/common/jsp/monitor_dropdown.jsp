<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Monitor or Stop monitoring the rows ticked in the list form monitorFormName, who monitors the first of them
     (MonitorDropdownController: whoMonitorsItemUrl), and, where showMonitorFolder, the folder of the page (isMonitored,
     monitorReturnTo, whoMonitorsFolderUrl). Inserted after the list form, whose rows post _listItem. --%>
<p id="monitorDropdown"><button type="submit" form="${monitorFormName}" name="sfsubmit" value="Monitor"><bean:message bundle="common" key="monitor.button.monitor"/></button>
  <button type="submit" form="${monitorFormName}" name="sfsubmit" value="UnMonitor"><bean:message bundle="common" key="monitor.button.stop"/></button>
  <button type="button" onclick="var i = document.querySelector('#${monitorFormName} input[type=checkbox]:checked'); if (i) location = '${whoMonitorsItemUrl}' + i.value;"><bean:message bundle="common" key="monitor.who"/></button></p>
<c:if test="${showMonitorFolder}"><c:set var="whoMonitors" value="${whoMonitorsFolderUrl}"/><%@ include file="monitor_form.jspf" %></c:if>
