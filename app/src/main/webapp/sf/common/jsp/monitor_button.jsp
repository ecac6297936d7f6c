<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Monitor or Stop monitoring the item or folder of the page (MonitorObjectButtonController: isMonitored, monitorReturnTo,
     whoMonitorsUrl; only for a signed-in user). --%>
<c:if test="${not empty monitorReturnTo}"><c:set var="whoMonitors" value="${whoMonitorsUrl}"/><%@ include file="monitor_form.jspf" %></c:if>
