<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- How the user hears of each application's changes (EditMonitoringNotificationAction, MapForm): default, mail,
     digest or none. --%>
<%@ include file="monitoring_tabs.jspf" %>
<form method="post" action="${s}/editMonitoringNotification/${projectPath.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:forEach var="a" items="${applicationNames}">
    <input type="hidden" name="originalValue(${a})" value="${monitoringNotificationForm.originalMap[a]}">
    <p><label><bean:message bundle="common" key="application_title.${a}"/> <select name="value(${a})"><c:forEach var="c" items="${preferenceChoices}"><option value="${c}" <c:if test="${c == monitoringNotificationForm.map[a]}">selected</c:if>>${c}</option></c:forEach></select></label></p>
  </c:forEach>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.update"/></button></p>
</form>
