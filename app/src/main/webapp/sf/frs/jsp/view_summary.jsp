<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The packages of the project's file releases (ViewSummaryAction, PackageSummaryListController). --%>
<p><a id="createPackage" href="/sf/frs/do/createPackage/${folderPath.pathString}"><bean:message key="create_package.title"/></a></p>
<tiles:insert definition="frs.packageSummaryList"/>
