<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The pages that link to this one (WikiPageBackLinksController). --%>
<h3><bean:message key="wikiPage.backLinks"/></h3>
<ul id="backLinks">
  <c:forEach var="p" items="${backLinks}"><li><a href="/sf/wiki/do/viewPage/${p.path.pathString}"><c:out value="${p.name}"/></a></li></c:forEach>
</ul>
