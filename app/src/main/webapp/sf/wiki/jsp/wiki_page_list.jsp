<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The pages found (WikiPageListController). --%>
<table id="wikiPageList" border="1">
  <tr><th><bean:message key="wikiPage.name"/></th><th><bean:message key="wikiPage.version"/></th></tr>
  <c:forEach var="p" items="${wikiPageSearchList}">
    <tr><td><a href="/sf/wiki/do/viewPage/${p.path.pathString}"><c:out value="${p.name}"/></a></td><td>${p.versionNumber}</td></tr>
  </c:forEach>
</table>
