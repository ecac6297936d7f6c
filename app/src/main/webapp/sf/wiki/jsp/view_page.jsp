<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ page import="com.ecyrd.jspwiki.*, com.jalvinex.sf.server.services.wiki.WikiPageDO" %>
<%-- A wiki page rendered by the wiki engine, at the version asked (ViewWikiPageAction), with its attachments, versions and back-links. --%>
<c:set var="ip" value="${itemPath.pathString}"/>
<h2 id="pageTitle"><c:out value="${wikiPage.title}"/></h2>
<p><bean:message key="wikiPage.version"/> <span id="pageVersion">${wikiPage.wikiPageVersion}</span></p>
<div id="wikiContent"><%
  WikiEngine engine = WikiEngine.getInstance(config);
  String name = ((WikiPageDO) request.getAttribute("wikiPage")).getName();
  out.print(engine.textToHTML(new WikiContext(engine, new WikiPage(engine, name)),
      engine.getPureText(name, Integer.parseInt((String) request.getAttribute("version")))));
%></div>
<p><c:if test="${editPermission}"><a id="editPage" href="/sf/wiki/do/editPage/${ip}"><bean:message key="editPage.title"/></a>
  <a id="addAttachment" href="/sf/wiki/do/addAttachment/${ip}"><bean:message key="addAttachment.title"/></a></c:if>
  <a id="viewPdf" href="/sf/wiki/do/viewPdf/${ip}">PDF</a> <a id="viewHtml" href="/sf/wiki/do/viewHtml/${ip}">HTML</a>
  <a id="searchWikiPages" href="/sf/wiki/do/searchWikiPages/${projectPath.pathString}"><bean:message key="searchWikiPages.title"/></a>
  <a id="adminWiki" href="/sf/wiki/do/adminWiki/${projectPath.pathString}"><bean:message key="adminWiki.title"/></a></p>
<form action="/sf/wiki/do/createPage/${projectPath.pathString}/wiki" method="get" id="createPageForm">
  <input type="hidden" name="referrerPageName" value="<c:out value="${wikiPage.name}"/>">
  <label><bean:message key="createPage.title"/> <input type="text" name="pageName"></label>
  <button type="submit"><bean:message bundle="common" key="button.submit"/></button>
</form>
<c:if test="${deletePermission}">
<form action="/sf/wiki/do/deletePage/${ip}" method="post" id="deletePageForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button>
</form>
</c:if>
<tiles:insert definition="wiki.attachmentTable"/>
<tiles:insert definition="wiki.pageVersions"/>
<tiles:insert definition="wiki.backLinks"/>
<tiles:insert definition="sf.monitorButton"/>
<tiles:insert definition="sf.associations"/>
