<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The export is ready (ExportItemsAction): its download link through global's download. --%>
<h1><bean:message key="admin.export_items.pagetitle"/></h1>
<p><a id="downloadLink" href="<c:out value="${downloadLink}"/>"><c:out value="${fileName}"/></a></p>
