<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The properties of a document version and its versions (ViewDocumentPropertiesAction, DocumentVersionController). --%>
<c:set var="ip" value="${itemPath.pathString}"/>
<h2 id="documentTitle"><c:out value="${documentData.title}"/></h2>
<table id="documentProperties">
  <tr><th><bean:message key="document.description"/></th><td><c:out value="${documentData.description}"/></td></tr>
  <tr><th><bean:message key="document.status"/></th><td>${documentData.status}</td></tr>
  <tr><th><bean:message key="document.version"/></th><td id="documentVersion">${documentData.documentVersion} / ${documentData.latestVersion}</td></tr>
  <tr><th><bean:message key="document.file"/></th><td><c:out value="${documentData.fileName}"/> (${documentData.fileSize})</td></tr>
  <tr><th><bean:message key="document.last_modified_by"/></th><td>${versionCreatedBy.username}</td></tr>
</table>
<p><a id="editDocument" href="/sf/docman/do/editDocument/${ip}"><bean:message key="edit_document.title"/></a>
<c:if test="${canDownload}"> <a id="downloadDocument" href="/sf/docman/do/downloadDocument/${ip}/${documentData.documentVersion}"><bean:message key="document.download"/></a></c:if>
 <a id="listUsersWithViewPermission" href="/sf/sfmain/do/listUsersWithViewPermission/${ip}"><bean:message bundle="sfmain" key="list_users_with_view_permission.pagetitle"/></a></p>
<%@ include file="field_layout.jspf" %>
<tiles:insert definition="docman.documentVersions"/>
<tiles:insert definition="docman.documentReviews"/>
<tiles:insert definition="sf.monitorButton"/>
<tiles:insert definition="sf.associations"/>
<tiles:insert definition="sf.auditTrail"/>
