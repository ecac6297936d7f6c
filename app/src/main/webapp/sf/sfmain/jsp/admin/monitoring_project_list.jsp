<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The reloaded project list of the monitoring settings (ReloadProjectListMonitoringAction); "output" when it failed. --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<p id="output"><c:out value="${output}"/></p>
<ul><c:forEach var="p" items="${projectList}"><li><a href="${s}/myMonitoringSettings/${p.path.pathString}"><c:out value="${p.title}"/></a></li></c:forEach></ul>
