<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The versions of the document of the URL (DocumentVersionController). --%>
<table id="documentVersions" border="1">
  <tr><th><bean:message key="document.version"/></th><th><bean:message key="document.version_comment"/></th><th><bean:message key="document.file"/></th></tr>
  <c:forEach var="v" items="${documentVersionList}">
    <tr><td><a href="/sf/docman/do/viewDocumentProperties/${itemPath.pathString}/${v.versionNumber}">${v.versionNumber}</a></td>
      <td><c:out value="${v.versionComment}"/></td>
      <td><a href="/sf/docman/do/downloadDocument/${itemPath.pathString}/${v.versionNumber}"><bean:message key="document.download"/></a></td></tr>
  </c:forEach>
</table>
