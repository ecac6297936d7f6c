<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The versions of the page (WikiPageVersionsController); two of them are compared. --%>
<form action="/sf/wiki/do/compare/${itemPath.pathString}" method="get" id="compareForm">
<table id="pageVersions" border="1">
  <tr><th><bean:message key="wikiPage.version"/></th><th><bean:message key="wikiPage.versionComment"/></th><th><bean:message key="wikiPage.versionCreatedBy"/></th><th><bean:message key="comparePage.title"/></th></tr>
  <c:forEach var="v" items="${wikiPageVersions}">
    <tr><td><a href="/sf/wiki/do/viewPage/${itemPath.pathString}?version=${v.versionNumber}">${v.versionNumber}</a></td>
      <td><c:out value="${v.versionComment}"/></td><td><c:out value="${v.versionCreatedBy}"/></td>
      <td><input type="radio" name="version" value="${v.versionNumber}"> <input type="radio" name="wikiPageNewVersion" value="${v.versionNumber}"></td></tr>
  </c:forEach>
</table>
<button type="submit"><bean:message key="comparePage.title"/></button>
</form>
