<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Two versions of a page side by side (CompareAction, DiffWikiPageAction). --%>
<h2><c:out value="${wikiPage.title}"/></h2>
<table id="comparison" border="1">
  <tr><th><bean:message key="wikiPage.version"/> ${version}</th><th><bean:message key="wikiPage.version"/> ${wikiPageNewVersion}</th></tr>
  <tr><td><pre id="firstVersion"><c:out value="${firstVersion}"/></pre></td><td><pre id="secondVersion"><c:out value="${secondVersion}"/></pre></td></tr>
</table>
<p><a href="/sf/wiki/do/viewPage/${itemPath.pathString}"><bean:message key="viewPage.title"/></a></p>
