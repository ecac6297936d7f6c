<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The site-wide reports (SiteWideReportsAction: reportsList, the finest of each object type); each report's chart data
     comes from reportData (request_action load, then data). --%>
<h1><bean:message key="site_wide_reports.pagetitle"/></h1>
<table border="1" id="reports"><c:forEach var="r" items="${reportsList}"><tr>
  <td><c:out value="${r.label}"/></td><td><c:out value="${r.objectType}"/></td><td><c:out value="${r.timeScale}"/></td>
  <td><c:out value="${r.description}"/></td>
  <td><a href="${pageContext.request.contextPath}/global/do/reportData?request_action=load&amp;report_id=${r.id}">JSON</a></td></tr></c:forEach></table>
