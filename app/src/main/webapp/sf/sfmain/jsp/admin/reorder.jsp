<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Reorder (ReorderAction): the page of the reorder step; the application's own reorder actions do the work. --%>
<h1><bean:message key="admin.reorder.pagetitle"/></h1>
