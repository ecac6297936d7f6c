<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ page import="com.ecyrd.jspwiki.*, com.jalvinex.sf.server.services.wiki.WikiPageDO" %>
<%-- The text being written (or the page's own) rendered by the wiki engine (CreateWikiPageAction, EditWikiPageAction, PreviewWikiPageAction). --%>
<div id="wikiPreview"><%
  WikiEngine engine = WikiEngine.getInstance(config);
  WikiPageDO wikiPage = (WikiPageDO) request.getAttribute("wikiPage");
  String name = wikiPage != null ? wikiPage.getName() : (String) request.getAttribute("pageName");
  String text = (String) request.getAttribute("_editedtext");
  out.print(engine.textToHTML(new WikiContext(engine, new WikiPage(engine, name)),
      text != null ? text : engine.getPureText(name, -1)));
%></div>
<c:if test="${wikiPage == null}">
<form action="/sf/wiki/do/createPage/${folderPath.pathString}" method="post" id="createPageForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="referrerPageName" value="<c:out value="${parentPageName}"/>">
  <input type="hidden" name="pageName" value="<c:out value="${pageName}"/>">
  <p><textarea name="_editedtext" rows="20" cols="80"><c:out value="${_editedtext}"/></textarea></p>
  <p><label><bean:message key="wikiPage.versionComment"/> <input type="text" name="changenote"></label></p>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
</c:if>
<c:if test="${wikiPage != null}"><p><a href="/sf/wiki/do/editPage/${itemPath.pathString}"><bean:message key="editPage.title"/></a></p></c:if>
