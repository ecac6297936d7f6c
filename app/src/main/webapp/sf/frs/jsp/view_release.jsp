<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A release and its files (ViewReleaseAction, FrsFilesListController). --%>
<c:set var="fp" value="${folderPath.pathString}"/>
<h2 id="releaseTitle"><c:out value="${releaseData.title}"/></h2>
<table id="releaseProperties">
  <tr><th><bean:message key="frs.description"/></th><td><c:out value="${releaseData.description}"/></td></tr>
  <tr><th><bean:message key="frs.status"/></th><td><bean:message key="Release.status.${releaseData.status}"/></td></tr>
  <tr><th><bean:message key="frs.maturity"/></th><td><c:out value="${releaseData.maturity}"/></td></tr>
  <tr><th><bean:message key="frs.downloads"/></th><td id="downloaded">${releaseData.downloaded}</td></tr>
</table>
<p><a id="editRelease" href="/sf/frs/do/editRelease/${fp}"><bean:message key="edit_release.title"/></a>
 <a id="createFrsFile" href="/sf/frs/do/createFrsFile/${fp}"><bean:message key="create_frs_file.title"/></a></p>
<tiles:insert definition="frs.fileList"/>
<tiles:insert definition="sf.monitorButton"/>
<tiles:insert definition="sf.associations"/>
