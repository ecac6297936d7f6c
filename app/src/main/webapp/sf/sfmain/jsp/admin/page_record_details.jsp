<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- One recent page or SOAP call (RecentActivityAction): its profile as XML. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.page_record_details.pagetitle"/></h1>
<p>${profileObject.id}: ${profileObject.duration} ms</p>
<pre id="profile"><c:out value="${profileObject.xmlRepresentation}"/></pre>
