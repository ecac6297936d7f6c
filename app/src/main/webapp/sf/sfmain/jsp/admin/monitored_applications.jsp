<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's applications the user monitors (EditMonitoredApplicationsAction, EditMonitoredApplicationsForm). --%>
<%@ include file="monitoring_tabs.jspf" %>
<form method="post" action="${s}/editMonitoredApplications/${projectPath.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:forEach var="a" items="${applicationNames}">
    <input type="hidden" name="originalApplicationMonitored(${a})" value="${editMonitoredApplicationsForm.originalApplicationMonitoringStateMap[a]}">
    <p><label><input type="checkbox" name="applicationMonitored(${a})" value="true" <c:if test="${editMonitoredApplicationsForm.applicationMonitoringStateMap[a]}">checked</c:if>> <bean:message bundle="common" key="application_title.${a}"/></label></p>
  </c:forEach>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.update"/></button></p>
</form>
